/*
 * Compares the schema version recorded in the database_version table with REQUIRED_VERSION and,
 * when the database is older, upgrades it one version at a time. getCurrentDbVersion reads the
 * highest stored number, or UNVERSIONED when the table is absent; isUpToDate and
 * isSilentUpgradePossible build on it, and performUpgrade calls both before it starts looping.
 * Each step either runs a DDL script named after the two version numbers or delegates to a
 * dedicated UpgradeXToY class, then inserts a version row. dbInstace.commit is called only after
 * every step succeeded, and rollback otherwise. The nested Version enum defines the ordered chain
 * of versions and per-version silent and generic flags.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DatabaseVersionCheck {
    
    private static final Logger log = Logger.getLogger(DatabaseVersionCheck.class);
    
    /**
     * Version this build expects; moving it to a newer constant makes performUpgrade run every
     * step from the stored version up to that constant.
     */
    public static final Version REQUIRED_VERSION = Version.VERSION_51;
    
    /**
     * Used only for the metadata lookup in hasVersionTable; queries, commit and rollback go
     * through dbInstace.
     */
    private final Connection con;
    
    private final CadmsDB dbInstace;

    /**
     * Upper-cased into the catalog name when looking for the version table, and used in log
     * messages.
     */
    private final String dbName;
    
    public DatabaseVersionCheck(CadmsDB dbInstace, Connection con, String dbName) {
        this.con = con;
        this.dbInstace = dbInstace;
        this.dbName = dbName;
    }
    
    /**
     * Returns true only when the stored version equals REQUIRED_VERSION and false when it is
     * lower. A null version or a higher one throws, so this software never goes on against a newer
     * schema; for example a stored 52 matches no constant, getCurrentDbVersion yields null and
     * this throws.
     */
    public boolean isUpToDate() throws SQLException {
        Version currentVersion = getCurrentDbVersion();
        if (currentVersion == null || currentVersion.isHigherThan(REQUIRED_VERSION)) {
            throw new RuntimeException("old software " + REQUIRED_VERSION + " cannot access new database " + currentVersion);
        }
        return currentVersion == REQUIRED_VERSION;
    }
    
    /**
     * Walks from the stored version up to, but not including, REQUIRED_VERSION and checks the
     * silent flag of each version on the way; once one is false the result stays false. An
     * up-to-date database returns true, and isUpToDate may throw first for unknown or newer
     * versions.
     */
    public boolean isSilentUpgradePossible() throws SQLException {
        boolean upgradeSilent = true;
        if (!isUpToDate()) {
            Version dbVersion = getCurrentDbVersion();
            while (dbVersion != null && dbVersion.isLowerThan(REQUIRED_VERSION)) {
                if (!(upgradeSilent && dbVersion.isUpgradeToThisVersionSilent())) {
                    upgradeSilent = false;
                }
                dbVersion = dbVersion.next();
            }
        }
        return upgradeSilent;
    }
    
    /**
     * Throws before touching anything unless the database is older than REQUIRED_VERSION and the
     * path is silent. Steps run in version order and the loop ends after the first failed step;
     * commit is called once after all steps succeeded, while any failure leads to rollback.
     * Example: stored 49 with required 51 runs 49 to 50, then 50 to 51, both through generic DDL
     * scripts.
     */
    public boolean performUpgrade() throws SQLException {
        if (isUpToDate()) {
            throw new IllegalStateException("database is already up-to-date");
        }
        if (!isSilentUpgradePossible()) {
            throw new RuntimeException("non-silent upgrade not supported yet");
        }
        
        Version dbVersion = getCurrentDbVersion();
        boolean upgradeSuccess = true;
        
        String upgradeLogMessage = "database '" + dbName + "' from " + dbVersion + " to " + REQUIRED_VERSION;
        log.info("start upgrading " + upgradeLogMessage);
        
        while (upgradeSuccess && dbVersion != null && dbVersion.isLowerThan(REQUIRED_VERSION)) {
            boolean upgradeOneVersionSuccess = upgradeToNextVersion(dbVersion);
            
            if (!(upgradeSuccess && upgradeOneVersionSuccess)) {
                upgradeSuccess = false;
            }
            
            if (!upgradeOneVersionSuccess) {
                String errorMessage = "could not upgrade from " + dbVersion + " to next version, ";
                        errorMessage += "stop upgrading process and rollback";
                log.error(errorMessage);
            }
            // Advancing after a failure does no harm because upgradeSuccess is already false and
            // ends the loop.
            dbVersion = dbVersion.next();
        }
        
        if (upgradeSuccess) {
            dbVersion = getCurrentDbVersion();
            dbInstace.commit();
            log.info("successfully upgraded " + upgradeLogMessage);
        } else {
            dbInstace.rollback();
            log.info("upgrading not successful, performed rollback on partial upgrade");
        }
        return upgradeSuccess;
    }
    
    /**
     * Chooses how to reach actualVersion.next(): targets flagged generic run a DDL script, and for
     * the others the switch keys on the source version, so each non-generic target (6, 28, 32, 34,
     * 35, 38) needs a case for its predecessor here. A non-generic target without a case throws
     * IllegalArgumentException instead of returning false.
     */
    private boolean upgradeToNextVersion(Version actualVersion) {
        Version nextVersion = actualVersion.next();
        
        boolean versionSuccess;
        if (nextVersion.isUpgradeToThisVersionGeneric()) {
            versionSuccess = upgradeGeneric(actualVersion, nextVersion);
        } else {
            switch (actualVersion) {
                case VERSION_5: versionSuccess = upgradeFrom5To6(); break;
                case VERSION_27: versionSuccess = upgradeFrom27To28(); break;
                case VERSION_31: versionSuccess = upgradeFrom31To32(); break;
                case VERSION_33: versionSuccess = upgradeFrom33To34(); break;
                case VERSION_34: versionSuccess = upgradeFrom34To35(); break;
                case VERSION_37: versionSuccess = upgradeFrom37To38(); break;

                default: throw new IllegalArgumentException("unknown (future?) database version: " + actualVersion);
            }
        }
        return versionSuccess;
    }
    
    /**
     * Each applied step adds one row, so ORDER BY version DESC puts the latest first and only that
     * row is read. Returns UNVERSIONED when the table does not exist and null when the stored
     * number matches no enum constant.
     */
    public Version getCurrentDbVersion() throws SQLException {
        Version dbVersion = Version.UNVERSIONED;
        if (hasVersionTable()) {
            ResultSet rs = null;
            PreparedStatement stm = null;
            try {
                stm = dbInstace.prepareStatement("SELECT version FROM database_version ORDER BY version DESC");
                rs = stm.executeQuery();
                rs.next();
                int versionNumber = rs.getInt("version");
                if (Version.isValidVersionNumber(versionNumber)) {
                    dbVersion = Version.fromVersionNumber(versionNumber);
                } else {
                    String errorMessage = "invalid version number (" + versionNumber + ") ";
                            errorMessage += "found in database, probably database modified with newer software version than this one";
                    log.warn(errorMessage);
                    dbVersion = null;
                }
            } finally {
                dbInstace.closeQueryAndResult(rs, stm);
            }
        }
        return dbVersion;
    }
    
    /**
     * Uses JDBC metadata rather than a query, so a missing table yields false instead of an SQL
     * error; true means at least one table DATABASE_VERSION was found in schema PUBLIC of the
     * upper-cased catalog.
     */
    private boolean hasVersionTable() throws SQLException {
        ResultSet rs = null;
        try {
            rs = con.getMetaData().getTables(dbName.toUpperCase(), "PUBLIC", "DATABASE_VERSION", new String[] {"TABLE"});
            
            return rs.next();
        } finally {
            dbInstace.closeQueryAndResult(rs, null);
        }
    }
    
    // {{{ upgrade methods
    
    private boolean upgradeFrom5To6() {
        // Each dedicated step follows the same pattern: log, run the upgrade class against
        // dbInstace, and only on success record the target version and log it; a failed step adds
        // no version row, so the source version stays the latest recorded.
        logStartUpgrade(Version.VERSION_5, Version.VERSION_6);
        Upgrade5To6 upgrade = new Upgrade5To6(dbInstace);
        boolean upgrade5To6 = upgrade.upgrade();
        
        if (upgrade5To6) {
            addVersionEntry(Version.VERSION_6, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_6);
        }
        
        return upgrade5To6;
    }
    
    private boolean upgradeFrom27To28() {
        logStartUpgrade(Version.VERSION_27, Version.VERSION_28);
        Upgrade27To28 upgrade = new Upgrade27To28(dbInstace);
        boolean upgraded = upgrade.upgrade();
        
        if (upgraded) {
            addVersionEntry(Version.VERSION_28, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_28);
        }
        
        return upgraded;
    }

    private boolean upgradeFrom31To32() {
        logStartUpgrade(Version.VERSION_31, Version.VERSION_32);
        Upgrade31To32 upgrade = new Upgrade31To32(dbInstace);
        boolean upgraded = upgrade.upgrade();

        if (upgraded) {
            addVersionEntry(Version.VERSION_32, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_32);
        }

        return upgraded;
    }

    private boolean upgradeFrom33To34() {
        logStartUpgrade(Version.VERSION_33, Version.VERSION_34);
        Upgrade33To34 upgrade = new Upgrade33To34(dbInstace);
        boolean upgraded = upgrade.upgrade();

        if (upgraded) {
            addVersionEntry(Version.VERSION_34, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_34);
        }

        return upgraded;
    }

    private boolean upgradeFrom34To35() {
        logStartUpgrade(Version.VERSION_34, Version.VERSION_35);
        Upgrade34To35 upgrade = new Upgrade34To35(dbInstace);
        boolean upgraded = upgrade.upgrade();

        if (upgraded) {
            addVersionEntry(Version.VERSION_35, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_35);
        }

        return upgraded;
    }

    private boolean upgradeFrom37To38() {
        logStartUpgrade(Version.VERSION_37, Version.VERSION_38);
        Upgrade37To38 upgrade = new Upgrade37To38(dbInstace);
        boolean upgraded = upgrade.upgrade();

        if (upgraded) {
            addVersionEntry(Version.VERSION_38, dbInstace.getMyIdentifier());
            logSuccessfulUpgrade(Version.VERSION_38);
        }

        return upgraded;
    }
    
    /**
     * Loads the script from the resource named by getCurrentUpgradeFilename, runs it, and only
     * then records nextVersion. A missing resource (IOException) or a failing statement
     * (SQLException) is logged and reported as false, which makes performUpgrade roll back.
     */
    private boolean upgradeGeneric(Version oldVersion, Version nextVersion) {
        boolean upgradeSuccess = false;
        
        try {
            logStartUpgrade(oldVersion, nextVersion);
            String ddlFile = getCurrentUpgradeFilename(oldVersion, nextVersion);
            String ddl = dbInstace.readDdlFromResource(ddlFile);
            dbInstace.runDdlScript(ddl, true);
            
            addVersionEntry(nextVersion, dbInstace.getMyIdentifier());
            upgradeSuccess = true;
            logSuccessfulUpgrade(nextVersion);
        } catch (IOException e) {
            log.error("could not load DDL file", e);
        } catch (SQLException e) {
            log.error("error when running DDL script", e);
        }
        
        return upgradeSuccess;
    }
    
    private boolean addVersionEntry(Version newVersion, UUID myIdentifier) {
        return addVersionEntry(dbInstace, newVersion, myIdentifier);
    }

    /**
     * Inserts one history row with the version number, the current time and the identifier of the
     * upgrading instance; returns true only when exactly one row was inserted. SQL errors are
     * logged and yield false instead of propagating. Being public and static, it accepts any
     * CadmsDB, not only this instance's.
     */
    public static boolean addVersionEntry(CadmsDB db, Version newVersion, UUID myIdentifier) {
        boolean newVersionAdded = false;
        PreparedStatement stm = null;
        try {
            stm = db.prepareStatement("INSERT INTO database_version (version, upgraded, upgraded_from) values (?,?,?)");
            stm.setInt(1, newVersion.versionNumber);
            stm.setTimestamp(2, CadmsDB.dateToSqlTimestamp(new Date()));
            stm.setString(3, myIdentifier.toString());
            int rows = stm.executeUpdate();
            if (rows == 1) {
                newVersionAdded = true;
            }
        } catch (SQLException e) {
            log.error("error when inserting new database version", e);
        } finally {
            db.closeQueryAndResult(null, stm);
        }
        return newVersionAdded;
    }
    
    private static void logSuccessfulUpgrade(Version version) {
        log.info("upgrade successful, upgraded version: " + version);
    }
    
    private static void logStartUpgrade(Version oldVersion, Version nextVersion) {
        log.info("start upgrade from " + oldVersion + " to " + nextVersion);
    }
    
    /**
     * Example: versions 49 and 50 give ddl_upgrade_v49_to_v50.sql.
     */
    private String getCurrentUpgradeFilename(Version oldVersion, Version nextVersion) {
        return "ddl_upgrade_v" + oldVersion.versionNumber + "_to_v" + nextVersion.versionNumber + ".sql";
    }
    // }}}
    
    // {{{ Version enum
    /*
     * Versions whose genericUpdate flag is false are reached through a
     * dedicated upgrade class instead of a generic DDL script.
     */
    public static enum Version {
        /**
         * next() finds only the constant numbered exactly versionNumber + 1, so the numbers must
         * keep rising by one for the upgrade loops to step through every version.
         */
        UNVERSIONED(0, true, true), 
        VERSION_1(1, true, true), 
        VERSION_2(2, true, true), 
        VERSION_3(3, true, true), 
        VERSION_4(4, true, true),
        VERSION_5(5, true, true), 
        VERSION_6(6, true, false),
        VERSION_7(7, true, true), 
        VERSION_8(8, true, true), 
        VERSION_9(9, true, true),
        VERSION_10(10, true, true), 
        VERSION_11(11, true, true),
        VERSION_12(12, true, true), 
        VERSION_13(13, true, true),
        VERSION_14(14, true, true), 
        VERSION_15(15, true, true), 
        VERSION_16(16, true, true),
        VERSION_17(17, true, true), 
        VERSION_18(18, true, true),
        VERSION_19(19, true, true), 
        VERSION_20(20, true, true),
        VERSION_21(21, true, true), 
        VERSION_22(22, true, true),
        VERSION_23(23, true, true), 
        VERSION_24(24, true, true),
        VERSION_25(25, true, true), 
        VERSION_26(26, true, true),
        VERSION_27(27, true, true), 
        VERSION_28(28, true, false), // alphabetical category sorting converted to order rank sorting
        VERSION_29(29, true, true),
        VERSION_30(30, true, true), 
        VERSION_31(31, true, true), 
        VERSION_32(32, true, false),
        VERSION_33(33, true, true),
        VERSION_34(34, true, false),
        VERSION_35(35, true, false),
        VERSION_36(36, true, true),
        VERSION_37(37, true, true),
        VERSION_38(38, true, false),
        VERSION_39(39, true, true),
        VERSION_40(40, true, true),
        VERSION_41(41, true, true),
        VERSION_42(42, true, true),
        VERSION_43(43, true, true),
        VERSION_44(44, true, true),
        VERSION_45(45, true, true),
        VERSION_46(46, true, true),
        VERSION_47(47, true, true),
        VERSION_48(48, true, true),
        VERSION_49(49, true, true),
        VERSION_50(50, true, true),
        VERSION_51(51, true, true);
        
        /**
         * Stored in database_version and used for every ordering comparison and script name.
         */
        public final int versionNumber;
        /**
         * Read by isSilentUpgradePossible; true for every constant listed here.
         */
        private final boolean silentUpdate;
        private final boolean genericUpdate;
        
        Version(int versionNumber, boolean silentUpdate, boolean genericUpdate) {
            this.versionNumber = versionNumber;
            this.silentUpdate = silentUpdate;
            this.genericUpdate = genericUpdate;
        }
        
        public boolean isUpgradeToThisVersionSilent() {
            return silentUpdate;
        }
        
        public boolean isUpgradeToThisVersionGeneric() {
            return genericUpdate;
        }
        
        /**
         * Returns the constant numbered one higher, or null for the highest. Each pass drops
         * constants below the wanted number from set and stops on an exact match; for VERSION_51
         * every constant is below 52, the set empties and the loop ends with null. Example:
         * VERSION_5.next() yields VERSION_6.
         */
        public Version next() {
            EnumSet<Version> set = EnumSet.allOf(Version.class);
            int nextVersionNumber = versionNumber + 1;
            Version next = null;
            
            while (set.size() > 0 && next == null) {
                // Iterates over a copy so that set can shrink during the pass.
                EnumSet<Version> set2 = EnumSet.copyOf(set);
                for (Version version : set2) {
                    if (version.versionNumber < nextVersionNumber) {
                        set.remove(version);
                        continue;
                    }
                    if (version.versionNumber == nextVersionNumber) {
                        next = version;
                        break;
                    }
                }
            }
            
            return next;
        }
        
        public boolean isHigherThan(Version version) {
            return this.versionNumber > version.versionNumber;
        }
        
        public boolean isLowerThan(Version version) {
            return this.versionNumber < version.versionNumber;
        }
        
        /**
         * Linear search; unknown numbers throw, so getCurrentDbVersion checks isValidVersionNumber
         * first.
         */
        public static Version fromVersionNumber(int number) {
            for (Version v : Version.values()) {
                if (number == v.versionNumber) {
                    return v;
                }
            }
            throw new IllegalArgumentException("unknown version number: " + number);
        }
        
        public static boolean isValidVersionNumber(int number) {
            for (Version v : Version.values()) {
                if (number == v.versionNumber) {
                    return true;
                }
            }
            return false;
        }
    }
    // }}}
}
