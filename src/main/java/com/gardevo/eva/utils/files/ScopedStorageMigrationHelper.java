package com.gardevo.eva.utils.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.utils.EVAUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class for migrating files from the old external storage folders
 * to app-specific storage using Context.getExternalFilesDir()
 */
public abstract class ScopedStorageMigrationHelper {

    /**
     * Renaming this file or its keys makes installed apps run the migration again.
     */
    private static final String PREFS_MIGRATION = "migration_prefs";
    private static final String KEY_MIGRATION_COMPLETE = "scoped_storage_migration_complete";
    /**
     * This class writes the started flag but never reads it.
     */
    private static final String KEY_MIGRATION_STARTED = "scoped_storage_migration_started";

    /**
     * Starts the migration process if not already completed.
     * 
     * @param context Application context
     * @return true if migration was successful or already completed, false if migration failed
     */
    public static boolean migrateToScopedStorage(Context context) {
        // A null context falls back to the application instance.
        if (context == null) {
            context = EVApplication.mInstance;
        }

        // Check if migration is already complete
        if (isMigrationComplete(context)) {
            return true;
        }

        // Only perform migration on Android 10+ (API 29+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }

        setMigrationStarted(context);
        
        try {
            // Each call comes before "&& success", so all three steps run even after an earlier
            // one fails.
            boolean success = true;
            
            // Migrate maps folder
            success = migrateMapsFolder(context) && success;
            
            // Migrate files folder
            success = migrateFilesFolder(context) && success;
            
            // Migrate old root folder if it exists
            success = migrateOldMapsFolder(context) && success;
            
            // The complete flag is set only when every step succeeds, so a partial run repeats on
            // the next call. Repeated copies overwrite existing files.
            if (success) {
                setMigrationComplete(context);
            } else {
                Log.w("ScopedStorageMigration", "Migration completed with some errors");
            }
            
            return success;
            
        } catch (Exception e) {
            Log.e("ScopedStorageMigration", "Error during migration", e);
            return false;
        }
    }

    /**
     * Migrates maps from old external storage location to new app-specific location
     */
    public static boolean migrateMapsFolder(Context context) {
        try {
            String oldMapsPath = EVAUtils.NEW_ROOT_FOLDER;
            File oldMapsFolder = new File(oldMapsPath);
            
            // A missing source counts as success.
            if (!oldMapsFolder.exists()) {
                // Nothing to migrate
                return true;
            }

            // New location: context.getExternalFilesDir("Maps")
            File newMapsFolder = context.getExternalFilesDir("Maps");
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (newMapsFolder == null) {
                Log.e("ScopedStorageMigration", "Cannot access external files directory");
                return false;
            }

            // Migrate content
            return copyDirectory(oldMapsFolder, newMapsFolder);
            
        } catch (Exception e) {
            Log.e("ScopedStorageMigration", "Error migrating maps folder", e);
            return false;
        }
    }

    /**
     * Migrates files from old external storage files location to new app-specific location
     */
    public static boolean migrateFilesFolder(Context context) {
        try {
            String oldFilesPath = EVAUtils.FILES_ROOT_FOLDER;
            File oldFilesFolder = new File(oldFilesPath);
            
            if (!oldFilesFolder.exists()) {
                // Nothing to migrate
                return true;
            }

            // New location: context.getExternalFilesDir(null)
            File newFilesFolder = context.getExternalFilesDir(null);
            if (newFilesFolder == null) {
                Log.e("ScopedStorageMigration", "Cannot access external files directory");
                return false;
            }

            // Migrate content
            return copyDirectory(oldFilesFolder, newFilesFolder);
            
        } catch (Exception e) {
            Log.e("ScopedStorageMigration", "Error migrating files folder", e);
            return false;
        }
    }

    /**
     * Migrates from the old root folder if it exists
     */
    public static boolean migrateOldMapsFolder(Context context) {
        try {
            String oldRootPath = EVAUtils.OLD_ROOT_FOLDER;
            File oldRootFolder = new File(oldRootPath);
            
            if (!oldRootFolder.exists()) {
                // Nothing to migrate
                return true;
            }

            // The old root merges into the same Maps folder as migrateMapsFolder. Because it runs
            // last, its files win when names clash.
            File newMapsFolder = context.getExternalFilesDir("Maps");
            if (newMapsFolder == null) {
                Log.e("ScopedStorageMigration", "Cannot access external files directory");
                return false;
            }

            return copyDirectory(oldRootFolder, newMapsFolder);
            
        } catch (Exception e) {
            Log.e("ScopedStorageMigration", "Error migrating old maps folder", e);
            return false;
        }
    }

    /**
     * Recursively copies a directory and its contents
     */
    public static boolean copyDirectory(File source, File destination) {
        // A missing source, or a source that is not a directory, is treated as nothing to copy.
        if (!source.exists() || !source.isDirectory()) {
            return true; // Nothing to copy
        }

        if (!destination.exists()) {
            if (!destination.mkdirs()) {
                Log.e("ScopedStorageMigration", "Failed to create destination directory: " + destination.getAbsolutePath());
                return false;
            }
        }

        boolean success = true;
        File[] files = source.listFiles();
        
        // listFiles returns null when the folder cannot be read. Here that case counts as a
        // failure, unlike an empty folder.
        if (files == null) {
            Log.e("ScopedStorageMigration", "Cannot list source directory: " + source.getAbsolutePath());
            return false;
        }

        // A failed entry sets success to false, but the loop keeps copying the remaining entries.
        for (File file : files) {
            File destFile = new File(destination, file.getName());
            
            if (file.isDirectory()) {
                success = copyDirectory(file, destFile) && success;
            } else {
                try {
                    copyFile(file, destFile);
                } catch (IOException e) {
                    Log.e("ScopedStorageMigration", "Failed to copy file: " + file.getName(), e);
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Copies a single file from source to destination
     */
    public static void copyFile(File source, File destination) throws IOException {
        // FileOutputStream truncates an existing destination file, so the copy replaces it.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Removes old directories after successful migration
     * Should only be called after migrateToScopedStorage() returns true
     */
    public static void cleanupOldFiles(Context context) {
        if (context == null) {
            context = EVApplication.mInstance;
        }

        // Only the stored flag is checked. Below Q the flag is not set, and deletion runs only
        // from Q on.
        if (!isMigrationComplete(context)) {
            // Don't cleanup if migration is not complete
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Remove old root folder
                File oldRootFolder = new File(EVAUtils.OLD_ROOT_FOLDER);
                // The three folders are deleted independently, and a failed delete does not stop
                // the next one.
                deleteDirectory(oldRootFolder);
                
                // Remove the migrated maps and files folders
                File deprecatedMapsFolder = new File(EVAUtils.NEW_ROOT_FOLDER);
                deleteDirectory(deprecatedMapsFolder);
                
                File deprecatedFilesFolder = new File(EVAUtils.FILES_ROOT_FOLDER);
                deleteDirectory(deprecatedFilesFolder);
                
            } catch (Exception e) {
                // Errors are ignored - cleanup is optional
                e.getMessage();
            }
        }
    }

    /**
     * Recursively deletes a directory and its contents
     */
    public static void deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }

        // Contents are deleted first because File.delete fails on a non-empty directory. The
        // return value of delete is ignored.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        
        directory.delete();
    }

    /**
     * Checks if migration has already been completed
     */
    public static boolean isMigrationComplete(Context context) {
        if (context == null) {
            context = EVApplication.mInstance;
        }
        
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MIGRATION, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_MIGRATION_COMPLETE, false);
    }

    /**
     * Marks migration as complete
     */
    public static void setMigrationComplete(Context context) {
        if (context == null) {
            context = EVApplication.mInstance;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_MIGRATION, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // isMigrationComplete immediately.
        prefs.edit().putBoolean(KEY_MIGRATION_COMPLETE, true).apply();
    }

    /**
     * Marks migration as started
     */
    public static void setMigrationStarted(Context context) {
        if (context == null) {
            context = EVApplication.mInstance;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_MIGRATION, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_MIGRATION_STARTED, true).apply();
    }
}
