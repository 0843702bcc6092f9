package at.ixdavan.bauinf.db.sanity;

import at.ixdavan.bauinf.db.CadmsDB;

import org.apache.log4j.Logger;

/**
 * <p>
 * Provides simple methods to verify and repair the database's consistency.
 */
public class SanityCheck {

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(SanityCheck.class);

    /** the {@link CadmsDB} instance to check */
    private final CadmsDB dbInstance;

    /**
     * Constructor.
     *
     * @param dbInstance    initial database instance whose contents to process
     */
    public SanityCheck(final CadmsDB dbInstance) {
        // The instance is kept, though neither check method reads it.
        this.dbInstance = dbInstance;
    }

    /**
     * Checks whether the database is valid. Currently no checks are performed, so the database is always
     * classified as OK.
     *
     * @return                     whether the database's data has been classified as OK
     */
    public boolean isDatabaseOk() {
        // Callers that repair only on a false result will never trigger a repair.
        return true;
    }

    /**
     * Tries to repair the database. Currently no repair is attempted.
     *
     * @return       whether database problems could be fixed
     */
    public boolean repairDatabase() {
        // False means "not fixed", so a caller cannot treat this as success.
        return false;
    }
}
