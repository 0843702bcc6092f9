/*
 * Moves the app's legacy data out of a company-name/system-install-name tree on external shared
 * storage and into its new locations, and shows a blocking dialog while this runs. A caller first
 * runs init, which sets legacyRootDir from the General preferences. deleteLogFiles, moveDatabases
 * and moveDataStore then each work on one fixed subfolder of that root (Log, Db or DataStore) and
 * report success as a boolean. Both move methods first move the legacy folder to a temporary
 * sibling of the target, then reconcile it with any data already at the target before the final
 * rename or copy. The static skipMigration and setSkipMigration read and write one preference
 * flag, and logPermissions adds read/write/execute details to failure logs.
 */
package com.beltavio.android.backend.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import at.ixdavan.bauinf.io.FileUtil;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.permission.PermissionRequestUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Implements the basic functionality to move data stored on the external shared storage.
 */
@SuppressWarnings("WeakerAccess")
public class ScopedStorageMigration {

    /**
     * Public and shared with the nested AlertDialogWrapper, so every log line of the migration
     * carries the same tag.
     */
    public static final String TAG = "ScopedStorageMigration";

    /**
     * Stays null until init finds both preference names. legacyDataExists, getLegacyRoot and the
     * delete/move methods build their paths from it, so they need a prior init that got that far.
     */
    private File legacyRootDir = null;

    /**
     * Determines the legacy root directory from the general preferences.
     * @param activity Used for isPermissionGranted check.
     * @return True, if the legacy root could be determined and the read permission is granted.
     *         False, if company name or system install name is null.
     */
    public boolean init (Activity activity) {
        // The legacy root is <external storage>/<company_name>/<system_install_name>; with names A
        // and B it becomes <external>/A/B.
        File externalStorage = Environment.getExternalStorageDirectory();
        Prefs general = PrefsRepository.getPrefs("General");
        String companyName = general.get("company_name", null);
        String systemInstallName = general.get("system_install_name", null);
        boolean isPermissionGranted = false;
        // The read permission is checked only when both names are present. Otherwise the method
        // returns false and leaves legacyRootDir unchanged.
        if (companyName != null && systemInstallName != null) {
            File companyRoot = new File(externalStorage, companyName);
            File legacyRoot = new File(companyRoot, systemInstallName);
            legacyRootDir = legacyRoot;
            isPermissionGranted = PermissionRequestUtil.isPermissionGranted(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return isPermissionGranted;
    }

    /**
     * @param activity context or activity (used to access shared preferences)
     * @param setFlagOnFreshInstall if this param is true and this is a fresh installation, set the
     *                              SKIP_SCOPED_STORAGE_MIGRATION preference, see {@link #setSkipMigration()}
     * @return True, if the migration should be skipped
     */
    public static boolean skipMigration(Context activity, boolean setFlagOnFreshInstall) {
        // Skips when this is the first install or when the stored flag is true; a missing key is
        // read as false. With setFlagOnFreshInstall the flag is persisted on a first install, so
        // later calls return true from the flag whatever isFirstInstall reports then.
        Preferences prefs = AndroidTaskProvider.getPreferences();
        boolean isFirstInstall = AndroidTaskProvider.isFirstInstall(activity);
        boolean skipStorageFlag = prefs.getBoolean(Preferences.Keys.SKIP_SCOPED_STORAGE_MIGRATION, false);
        boolean skipMigration = isFirstInstall || skipStorageFlag;
        String debugInfo;
        // The debug text tells a missing key apart from a stored false, since both give
        // skipStorageFlag=false.
        if (prefs.containsKey(Preferences.Keys.SKIP_SCOPED_STORAGE_MIGRATION))
            debugInfo = "skipStorageFlag=" + skipStorageFlag;
        else
            debugInfo = " no SKIP_SCOPED_STORAGE_MIGRATION flag in preferences";
        Log.d(TAG, "skipMigration=" + skipMigration + " for isFirstInstall="
                + isFirstInstall + ", " + debugInfo);

        if (isFirstInstall && setFlagOnFreshInstall) {
            Log.i(TAG, "fresh installation, set preference " +
                    "SKIP_SCOPED_STORAGE_MIGRATION=true");
            prefs.setBoolean(Preferences.Keys.SKIP_SCOPED_STORAGE_MIGRATION, true);
        }

        return skipMigration;
    }
    /**
     * Persists the skip flag, so later skipMigration calls return true as long as the flag stays
     * set.
     */
    public static void setSkipMigration() {
        AndroidTaskProvider.getPreferences()
                .setBoolean(Preferences.Keys.SKIP_SCOPED_STORAGE_MIGRATION, true);
    }

    /**
     * Needs init to have set legacyRootDir; true only for an existing directory, not a plain file.
     */
    public boolean legacyDataExists() {
        return legacyRootDir.exists() && legacyRootDir.isDirectory();
    }
    public File getLegacyRoot() { return legacyRootDir; }

    /**
     * Recursively sums the sizes of regular files only, so a tree made only of empty folders
     * counts as 0 bytes; callers treat 0 as "no data". Example: files of 10 and 0 bytes in nested
     * folders give 10.
     */
    public static long getByteCount(File dbDir) {
        long sumBytes = 0;

        Collection<File> allFiles = FileUtils.listFiles(dbDir, null, true);
        for (File file : allFiles) {
            if (file.isFile())
                sumBytes += file.length();
        }
        return sumBytes;
    }

    /**
     * Returns false only when deleting the Log folder throws. A missing Log folder, or one that is
     * a plain file, is logged and counts as success.
     */
    public boolean deleteLogFiles() {
        File oldLogDir = new File(legacyRootDir, "Log");
        boolean oldLogDirExists = oldLogDir.exists();
        boolean oldLogDirIsDirectory = oldLogDir.isDirectory();
        if (oldLogDirExists && oldLogDirIsDirectory) {

            // This shouldn't contain much, just delete the folder or file.
            try {
                // deleteDirectory removes the folder and everything under it.
                FileUtils.deleteDirectory(oldLogDir);
                Log.i(TAG, "successfully deleted legacy Log directory: " + oldLogDir);
            } catch (IOException ex) {
                logPermissions(Log.ERROR, oldLogDir);
                Log.w(TAG, "could not delete legacy Log directory " + oldLogDir, ex);
                return false;
            }
        } else {
            Log.i(TAG, "no legacy Log directory deleted, " +
                    "legacyLogFolderExists=" + oldLogDirExists +
                    " legacyLogFolderIsDirectory=" + oldLogDirIsDirectory);
        }
        return true;
    }

    /**
     * Moves the legacy Db folder to the external Db folder in stages: delete incomplete downloads,
     * delete an empty legacy tree, otherwise move it to a temporary folder, merge or remove any
     * existing target data, then rename or copy it into place. Returns false when a step leaves
     * data behind that could still be needed.
     */
    public boolean moveDatabases() {
        File oldDbDir = new File(legacyRootDir, "Db");
        boolean oldDbDirExists = oldDbDir.exists();
        boolean oldDbDirIsDirectory = oldDbDir.isDirectory();
        if (oldDbDirExists && oldDbDirIsDirectory) {

            // Partial downloads are removed before counting, so they are neither counted as data
            // nor moved. A failed delete is only logged, and they then travel with the rest.
            File incompleteDownloadDir = new File(oldDbDir, "incomplete_downloads");
            try {
                FileUtils.deleteDirectory(incompleteDownloadDir);
                Log.i(TAG, "incomplete_downloads directory successfully deleted: " +
                        incompleteDownloadDir);
            } catch (IOException ex) {
                logPermissions(Log.ERROR, incompleteDownloadDir);
                Log.e(TAG, "could not delete incomplete_downloads subdirectory: " +
                        incompleteDownloadDir, ex);
            }

            // After the cleanup, 0 bytes means only empty folders remain.
            long legacyDbDataBytes = getByteCount(oldDbDir);
            Log.i(TAG, "legacy Db data amount: " + legacyDbDataBytes + " bytes.");

            // No existing Db content, just delete the directory.
            if (legacyDbDataBytes <= 0){
                try {
                    // Failure here is only logged, and the method still ends with true.
                    FileUtils.deleteDirectory(oldDbDir);
                    Log.i(TAG, "legacy Db did not contain data and has been deleted " +
                            oldDbDir);
                } catch (IOException ex) {
                    logPermissions(Log.ERROR, oldDbDir);
                    Log.e(TAG, "could not delete legacy Db (without data): " +
                            oldDbDir, ex);
                }
                // Actual Db content, move the directory.
            } else {

                File dbFolder = BELTAVIOBackend.getExternalDbFolder(false);
                Log.d(TAG, "db_external_dir: " + dbFolder);
                // A plain file at the target path would block creating the directory, so it is
                // deleted first.
                if (dbFolder.exists() && dbFolder.isFile()) {
                    // Ok, this blocks new direcotry creation, just delete the file.
                    if (dbFolder.delete())
                        Log.i(TAG, "deleted file to make room for Db directory: " +
                                dbFolder);
                    else {
                        logPermissions(Log.ERROR, dbFolder);
                        Log.e(TAG, "could not delete file blocking creation of new " +
                                "Db directory: " + dbFolder);
                    }
                }

                // Create the moving destination folder.
                File dbParentFolder = dbFolder.getParentFile();
                // The parent must exist for both the temporary folder and the later moves. A
                // failure is only logged, and the move below then throws and returns false.
                if (!dbParentFolder.exists() && !dbParentFolder.mkdirs()) {
                    logPermissions(Log.WARN, dbParentFolder.getParentFile());
                    Log.w(TAG, "could not create new Db parent directory " + dbFolder);
                }
                // The legacy data goes to a separate folder named from the prefix movedLegacyDb,
                // not straight onto the target, so existing target data can be dealt with first.
                File tempDBFolder = FileUtil.createUniqueDatedFile(dbParentFolder, "movedLegacyDb", "");

                boolean legacyDBMoved = false;
                try {
                    long startTime = System.currentTimeMillis();
                    // Moving first takes the data off shared storage before any reconciliation,
                    // and timing the move puts its duration in the log.
                    FileUtils.moveDirectory(oldDbDir, tempDBFolder);
                    legacyDBMoved = true;
                    Log.i(TAG, "moved legacy Db in " + (System.currentTimeMillis() - startTime)
                            + "ms " + oldDbDir + " to " + tempDBFolder);
                } catch (IOException ex) {
                    logPermissions(Log.ERROR, oldDbDir);
                    logPermissions(Log.ERROR, tempDBFolder.getParentFile());
                    Log.e(TAG, "could not move legacy Db directory " + oldDbDir +
                            " to " + tempDBFolder, ex);
                }

                // If the legacy folder could not be moved, nothing else is touched and false tells
                // the caller to keep the legacy data.
                if (!legacyDBMoved)
                    return false;

                // The target already exists. Non-empty target files are moved into the temporary
                // legacy copy, replacing same-named legacy files, so newer data wins. The target
                // is then deleted.
                if (dbFolder.exists()) {  // make sure to not lose newer data on new location
                    Log.i(TAG, "new Db location " + dbFolder + " already exists, " +
                            "start special procedures...");

                    // Merge files of the new location into existing legacy data.
                    if (dbFolder.isDirectory()) {
                        // Example: a target holding 2048 bytes triggers the merge. If the merge
                        // moves every file, the recount is 0 and the target can be deleted. Any
                        // bytes left make the method return false and keep both folders.
                        long bytes = getByteCount(dbFolder);
                        if (bytes > 0) {
                            Log.w(TAG, "found non-empty files on new Db location (" +
                                    bytes + " bytes). Merge necessary.");
                            mergeDatabaseDirectories(dbFolder, tempDBFolder);
                            if (getByteCount(dbFolder) > 0) {
                                Log.e(TAG, "merge left data on new Db location " + dbFolder +
                                        ", keeping it and temporary legacy Db " + tempDBFolder);
                                return false;
                            }
                        }
                    }

                    try {
                        // Deleting the now-empty target lets the temporary folder be renamed into
                        // place below.
                        FileUtils.deleteDirectory(dbFolder);
                        Log.i(TAG, "deleted new Db location: " + dbFolder);
                    } catch (IOException ex) {
                        logPermissions(Log.ERROR, dbFolder);
                        Log.e(TAG, "could not delete new Db directory already merged " +
                                "into temporary legacy Db " + dbFolder, ex);
                    }
                }

                // The target survived deletion, so the temporary data is copied over it.
                // copyDirectory overwrites same-named files with the legacy version, which the log
                // warns about. Once the copy succeeds the result is true even if deleting the
                // temporary folder then fails.
                if (dbFolder.exists()) { // deletion failed, merge instead
                    Log.e(TAG, "new Db " + dbFolder + " still exists after attempt to " +
                            "merge and delete -> old data might overwrite new data");

                    boolean moveSucceeded = false;
                    try {
                        Log.i(TAG, "start copying temporary legacy Db (" + tempDBFolder +
                                ") into existing new Db: " + dbFolder);
                        FileUtils.copyDirectory(tempDBFolder, dbFolder);
                        moveSucceeded = true;
                        Log.i(TAG, "successfully copied temporary legacy Db into existing new Db.");

                        FileUtils.deleteDirectory(tempDBFolder);
                        Log.i(TAG, "successfully deleted temporary legacy Db folder " + tempDBFolder);

                    } catch (IOException e) {
                        logPermissions(Log.ERROR, tempDBFolder);
                        logPermissions(Log.ERROR, dbFolder);
                        Log.e(TAG, "could not merge moved legacy Db folder " + tempDBFolder
                                + " into new Db folder " + dbFolder + " or delete legacy Db " +
                                "after merge", e);
                    }
                    return moveSucceeded; // finish
                }

                // New, non-existing location -> Move whole directory.
                boolean stateSafelyMoved = false;
                try {
                    // The target does not exist, so the temporary folder is renamed to it, and the
                    // result is just whether that move succeeded.
                    FileUtils.moveDirectory(tempDBFolder, dbFolder);
                    stateSafelyMoved = true;
                    Log.i(TAG, "moved temporary legacy Db to new Db " + tempDBFolder +
                            " to " + dbFolder);
                } catch (IOException ex) {
                    logPermissions(Log.ERROR, tempDBFolder);
                    logPermissions(Log.ERROR, dbFolder.getParentFile());
                    Log.e(TAG, "could not move temporary legacy Db folder " + tempDBFolder +
                            " to final location " + dbFolder, ex);
                }
                return stateSafelyMoved; // finish move procedure
            }
        } else {
            Log.i(TAG, "no legacy Db directory, no database to move, " +
                    "legacyLogFolderExists=" + oldDbDirExists +
                    " legacyLogFolderIsDirectory=" + oldDbDirIsDirectory);
        }

        // Reached when there was no legacy Db folder or it held no data, including when deleting
        // an empty one failed.
        return true;
    }

    /**
     * Recursively moves every regular file from srcFolder into dstFolder, replacing same-named
     * files, and recreates subfolders as needed. Files leave the source, so a full merge leaves
     * only empty folders, which getByteCount reports as 0. Per-file failures are logged and the
     * loop goes on; the caller finds leftovers by recounting bytes.
     */
    private void mergeDatabaseDirectories(File srcFolder, File dstFolder) {
        File[] filesInSource = srcFolder.listFiles();
        for (File legacySourceFile : filesInSource) {
            File fileInDstFolder = new File(dstFolder, legacySourceFile.getName());

            // Move files individually, replace existing files
            if (legacySourceFile.isFile()) {
                // The existing destination file is deleted first because FileUtils.moveFile does
                // not overwrite an existing destination; if the delete fails, the move below fails
                // and the file stays in the source.
                if (fileInDstFolder.exists() && fileInDstFolder.isFile()) {
                    if (fileInDstFolder.delete()) {
                        Log.i(TAG, "deleted existing file in dst folder: " + fileInDstFolder);
                    } else {
                        logPermissions(Log.WARN, fileInDstFolder);
                        Log.w(TAG, "could not delete existing file in dst folder for " +
                                "merging data from src: " + fileInDstFolder);
                    }
                }

                try {
                    // Moving rather than copying empties the source, which is what the caller's
                    // byte recount relies on.
                    FileUtils.moveFile(legacySourceFile, fileInDstFolder);
                    Log.i(TAG, "moved file from src to dst folder: "
                            + legacySourceFile + " to " + fileInDstFolder);
                } catch (IOException ex) {
                    logPermissions(Log.ERROR, legacySourceFile);
                    logPermissions(Log.ERROR, fileInDstFolder);
                    Log.e(TAG, "could not move/merge existing file to dst folder: " +
                            fileInDstFolder, ex);
                }
                // Enter subfolders recursively
            } else if (legacySourceFile.isDirectory()) {
                // Remove existing files and prepare for subdirectory creation
                if (fileInDstFolder.exists() && fileInDstFolder.isFile()) {
                    if (fileInDstFolder.delete()) {
                        Log.i(TAG, "deleted existing file in dst folder: " + fileInDstFolder);
                    }else {
                        logPermissions(Log.WARN, fileInDstFolder);
                        Log.w(TAG, "could not delete existing file in dst folder for " +
                                "merging data from src: " + fileInDstFolder);
                    }
                }

                // Create new subfolder
                if (!fileInDstFolder.exists()) {
                    // mkdir, not mkdirs, is enough because the destination parent already exists
                    // at each level of the recursion.
                    if (fileInDstFolder.mkdir()) {
                        Log.i(TAG, "created Db subdirectory: " + fileInDstFolder);
                    } else {
                        logPermissions(Log.WARN, fileInDstFolder.getParentFile());
                        Log.w(TAG, "failed to create subdirectory: " + fileInDstFolder);
                    }
                }

                // The recursion runs only into a ready directory. Otherwise that subtree's files
                // stay in the source, and the caller's recount then returns false.
                if (fileInDstFolder.exists() && fileInDstFolder.isDirectory())
                    mergeDatabaseDirectories(legacySourceFile, fileInDstFolder);
                else {
                    Log.e(TAG, "failed to prepare Db subdirectory for merge of " +
                            "legacy and new data: " + fileInDstFolder);
                }
            }
        }
    }

    /**
     * Moves the legacy DataStore folder to the data_store_dir from the General preferences, using
     * the same temporary-folder scheme as moveDatabases. The difference is that existing target
     * data is copied into the temporary folder rather than moved. A missing or empty legacy folder
     * counts as success.
     */
    public boolean moveDataStore() {
        File oldDataStoreDir = new File(legacyRootDir, "DataStore");
        boolean fullyMoved;
        if (oldDataStoreDir.exists()) {
            // Only existence is checked before counting, so a plain file named DataStore is
            // counted by its size too.
            long legacyDataStoreByteCount = getByteCount(oldDataStoreDir);
            Log.i(TAG, "legacy DataStore data amount: " + legacyDataStoreByteCount + " bytes.");
            if (legacyDataStoreByteCount > 0) {
                Prefs generalPrefs = PrefsRepository.getPrefs("General");
                File dataStoreDir = generalPrefs.getFile("data_store_dir", null);

                Log.d(TAG, "data_store_dir: " + dataStoreDir);
                // A plain file at the target path would block creating the directory, so it is
                // deleted first.
                if (dataStoreDir.exists() && dataStoreDir.isFile()) {
                    // Ok, this blocks new direcotry creation, just delete the file.
                    if (dataStoreDir.delete()) {
                        Log.i(TAG, "deleted file to make room for " +
                                "DataStore directory: " + dataStoreDir);
                    } else {
                        logPermissions(Log.ERROR, dataStoreDir);
                        Log.e(TAG, "could not delete file blocking creation of new " +
                                "DataStore directory: " + dataStoreDir);
                    }
                }

                // this folder is required to move the directory with files there
                File dataStoreBaseDir = dataStoreDir.getParentFile();
                // The parent must exist for the temporary folder and the later move. A failure is
                // only logged and surfaces as a failed move.
                if (!dataStoreBaseDir.exists() && !dataStoreBaseDir.mkdirs()) {
                    logPermissions(Log.WARN, dataStoreBaseDir.getParentFile());
                    Log.w(TAG, "could not create new DataStore parent directory " + dataStoreBaseDir);
                }
                // The temporary folder keeps the moved legacy data apart until existing target
                // data has been dealt with.
                File tempDataStoreDir = FileUtil.createUniqueDatedFile(dataStoreBaseDir,
                        "movedLegacyDataStore", "");
                boolean migrationFullySuccessful = false;
                try {
                    long startTime = System.currentTimeMillis();
                    FileUtils.moveDirectory(oldDataStoreDir, tempDataStoreDir);
                    migrationFullySuccessful = true;
                    Log.i(TAG, "moved legacy DataStore in " +
                            (System.currentTimeMillis() - startTime) + "ms " +
                            oldDataStoreDir + " to " + tempDataStoreDir);
                } catch (IOException e) {
                    logPermissions(Log.ERROR, dataStoreDir);
                    logPermissions(Log.ERROR, tempDataStoreDir.getParentFile());
                    Log.e(TAG, "could not move legacy DataStore " + oldDataStoreDir + " to " +
                            tempDataStoreDir, e);
                }

                // Handle duplicate locations after the move
                if (migrationFullySuccessful) {

                    // Make sure not to lose newer data on new location by copying it first
                    if (dataStoreDir.exists() && dataStoreDir.isDirectory()) {
                        // Only a target holding bytes is merged; a target of empty folders is
                        // simply deleted next.
                        long bytes = getByteCount(dataStoreDir);
                        if (bytes > 0) {
                            Log.w(TAG, "found non-empty files (" + bytes + " bytes)" +
                                    " on new DataStore location " + dataStoreDir +
                                    ". Merge necessary.");
                            try {
                                // copyDirectory overwrites same-named files, so newer target files
                                // replace legacy ones in the temp folder. A failed copy ends the
                                // migration and keeps both folders.
                                FileUtils.copyDirectory(dataStoreDir, tempDataStoreDir);
                                Log.i(TAG, "copied/merged new DataStore data to temporary " +
                                        "legacy DataStore " + dataStoreDir + " to " + tempDataStoreDir);
                            } catch (IOException e) {
                                logPermissions(Log.ERROR, dataStoreDir);
                                logPermissions(Log.ERROR, tempDataStoreDir);
                                Log.e(TAG, "could not merge existing new DataStore to moved " +
                                        "legacy DataStore, " + dataStoreDir + " to " +
                                        tempDataStoreDir, e);
                                // Returns before touching either folder, so both the target and
                                // the temporary legacy copy stay on disk.
                                return false;
                            }
                        }
                    }

                    // Delete the new location, either its data has been merged into the
                    // temporary legacy DataStore or the folder is empty.
                    if (dataStoreDir.exists()) {
                        try {
                            // A failed delete leaves the folder in place, and the next check then
                            // copies over it instead.
                            FileUtils.deleteDirectory(dataStoreDir);
                            Log.i(TAG, "deleted new DataStore location: " + dataStoreDir);
                        } catch (IOException e) {
                            logPermissions(Log.ERROR, dataStoreDir);
                            Log.e(TAG, "could not delete new DataStore already merged " +
                                    "into temporary legacy DataStore " + dataStoreDir, e);
                            // Continue with merge when deletion failed
                        }
                    }

                    //noinspection ConstantConditions
                    if (dataStoreDir.exists()) {
                        // The target could not be removed, so the temporary data is copied over
                        // it, and legacy files replace same-named target files. The flag is
                        // cleared before the copy and set after it, so a failed cleanup of the
                        // temporary folder still counts as success.
                        Log.e(TAG, "new DataStore still exists after attempt to merge and " +
                                "delete -> old data might overwrite new data");
                        migrationFullySuccessful = false;

                        try {
                            FileUtils.copyDirectory(tempDataStoreDir, dataStoreDir);
                            migrationFullySuccessful = true;
                            Log.i(TAG, "copied temporary legacy DataStore into existing new " +
                                    "DataStore " + tempDataStoreDir +
                                    " to " + dataStoreDir);

                            FileUtils.deleteDirectory(tempDataStoreDir);
                            Log.i(TAG, "successfully temporary legacy DataStore folder " +
                                        tempDataStoreDir);
                        } catch (IOException e) {
                            logPermissions(Log.ERROR, tempDataStoreDir);
                            logPermissions(Log.ERROR, dataStoreDir);
                            Log.e(TAG, "could not merge legacy DataStore (" + tempDataStoreDir + ")" +
                                    " into new DataStore " + dataStoreDir + " or delete " +
                                    "legacy after merge", e);
                        }
                    } else {
                        // Normal path: the target is gone, and the temporary folder is renamed to
                        // it.
                        migrationFullySuccessful = false;
                        try {
                            FileUtils.moveDirectory(tempDataStoreDir, dataStoreDir);
                            migrationFullySuccessful = true;
                            Log.i(TAG, "moved temporary legacy DataStore to new DataStore " +
                                    tempDataStoreDir + " to " + dataStoreDir);
                        } catch (IOException ex) {
                            logPermissions(Log.ERROR, tempDataStoreDir);
                            logPermissions(Log.ERROR, dataStoreDir);
                            Log.e(TAG, "could not move temporary legacy DataStore to final" +
                                    " location: " + tempDataStoreDir + " to " + dataStoreDir, ex);
                        }
                    }
                } else {
                    Log.w(TAG, "failed to (fully/partially?) move legacy store folder: " +
                            oldDataStoreDir + " to " + tempDataStoreDir);
                    fullyMoved = false;
                }
                // In the move branch the result is whatever the final copy or move reported.
                fullyMoved = migrationFullySuccessful;
            } else { // legacy data store folder contains no data, just delete it
                // An empty legacy store counts as migrated whether or not deleting it works; a
                // failed delete is only logged as a warning.
                fullyMoved = true;

                try{
                    FileUtils.deleteDirectory(oldDataStoreDir);
                    Log.i(TAG, "legacy DataStore did not contain data and has been deleted " +
                            oldDataStoreDir);
                } catch (IOException ex) {
                    logPermissions(Log.WARN, oldDataStoreDir);
                    Log.w(TAG, "could not delete legacy DataStore (without data): " + oldDataStoreDir);
                }
            }
        } else { // no legacy data store folder
            fullyMoved = true;
            Log.i(TAG, "no legacy DataStore, nothing to move.");
        }
        return fullyMoved;
    }

    /**
     * The key names must match the ones createLogString reads back, or that text shows null.
     */
    private static Map<String, Boolean> getReadWriteExecuteFlags (File f) {
        Map<String, Boolean> rwxFlags = new HashMap<>();
        rwxFlags.put("canRead", f.canRead());
        rwxFlags.put("canWrite", f.canWrite());
        rwxFlags.put("canExecute", f.canExecute());

        return rwxFlags;
    }
    /**
     * Example result: "canRead=true,canWrite=false,canExecute=true".
     */
    private static String createLogString(Map<String, Boolean> flagMap) {
        return "canRead=" + flagMap.get("canRead") + ","
                + "canWrite=" + flagMap.get("canWrite") + ","
                + "canExecute=" + flagMap.get("canExecute");
    }
    /**
     * Writes at the priority the caller passes (Log.WARN or Log.ERROR here). For a missing path it
     * logs that the file does not exist instead of its flags.
     */
    private static void logPermissions (int priority, File f) {
        String logMsg;
        if (f.exists()) {
            Map<String, Boolean> permissions = ScopedStorageMigration.getReadWriteExecuteFlags(f);
            logMsg = f + " " + createLogString(permissions);
        } else {
            logMsg = "file does not exist: " + f;
        }
        Log.println(priority, TAG, logMsg);
    }


    /**
     * Shows one non-cancelable migration dialog per instance and lets a worker thread show and
     * dismiss it. The UI work is posted through AndroidTaskProvider.runOnUiThread, and the
     * wrapper's own monitor guards dialogRef and dismissRequested.
     */
    public static class AlertDialogWrapper {
        private final Context context;
        private AlertDialog dialogRef;
        private boolean dismissRequested;

        public AlertDialogWrapper(Context context) {
            this.context = context;
        }

        /**
         * The guard only sees a dialog that is already shown, since dialogRef is set later inside
         * the posted runnable. The size is formatted with Formatter.formatFileSize for the current
         * locale.
         */
        public synchronized void showDialog (final long maxBytesToMove) {
            if (dialogRef != null){
                Log.e(TAG, "AlertDialogWrapper.showDialog(..) cannot be called more than once per instance");
                return;
            }

            AndroidTaskProvider.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String formattedFileSize = Formatter.formatFileSize(context, maxBytesToMove);
                    String dialogMsgArg =
                            AndroidTaskProvider.getString(R.string.data_migration_message, formattedFileSize);
                    AlertDialog.Builder messageDialogBuilder =
                            new AlertDialog.Builder(context);
                    messageDialogBuilder.setTitle(R.string.data_migration_title);
                    messageDialogBuilder.setMessage(dialogMsgArg);
                    AlertDialog dialog = messageDialogBuilder.create();
                    // With both cancel options off, neither back nor an outside tap closes the
                    // dialog; only dismissDialog does.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    // Checking dismissRequested and setting dialogRef under the wrapper lock means
                    // a dismiss that arrived before this runnable stops the dialog from ever
                    // showing.
                    synchronized (AlertDialogWrapper.this) {
                        if (dismissRequested)
                            return;
                        dialog.show();
                        dialogRef = dialog;
                    }
                }
            });
        }

        /**
         * Sets dismissRequested first so a pending show is dropped. If a dialog is showing, it
         * posts the dismissal and blocks the caller until the UI runnable clears dialogRef. wait
         * releases the monitor so that runnable can enter it, and it wakes on notifyAll or every
         * 200 ms. An interrupt is logged and the waiting goes on.
         */
        public synchronized void dismissDialog() {
            dismissRequested = true;
            if (dialogRef != null) {
                // The barrier is this wrapper, the same monitor the loop below waits on.
                final Object waitBarrier = this;
                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogRef.dismiss();
                        dialogRef = null;
                        synchronized (waitBarrier) {
                            waitBarrier.notifyAll();
                        }
                    }
                });
                while (dialogRef != null) {
                    try {
                        this.wait(200);
                    } catch (InterruptedException ex) {
                        Log.i(TAG, "still waiting for dialog to be dismissed", ex);
                    }
                }
            }
        }
    }

}
