package com.gardevo.eva.database

import android.content.Context
import android.content.SharedPreferences
import com.gardevo.eva.application.SecurePreferences
import com.gardevo.eva.utils.LogWrapper
import java.security.SecureRandom

/**
 * Provides the password for the database.
 *
 * The password is kept in EncryptedSharedPreferences (see [SecurePreferences]).
 * If no password is stored yet, a random 32-character password is generated
 * using SecureRandom, stored and returned.
 *
 * On first launch:
 * 1. Generates a random 32-character password
 * 2. Stores it in EncryptedSharedPreferences
 * 3. Returns the password for database initialization
 *
 * On subsequent launches:
 * 1. Retrieves the stored password from EncryptedSharedPreferences
 * 2. Returns the password for database initialization
 */
object KeystorePasswordManager {

    const val TAG = "KeystorePasswordManager"
    const val PREF_NAME = "database_password_prefs"
    private const val PASSWORD_KEY = "database_password"
    private const val MIGRATION_FLAG_KEY = "password_migrated"
    private const val PASSWORD_LENGTH = 32

    /** Set once a migration has been attempted in this process */
    @Volatile
    private var migrationAttempted = false

    /**
     * Retrieves or generates the database password.
     *
     * If a password is stored in EncryptedSharedPreferences it is returned.
     * Otherwise a new random 32-character password is generated, stored together
     * with the migration flag, and returned.
     *
     * @param context Context used to access EncryptedSharedPreferences
     * @return Database password
     * @throws IllegalStateException if [context] is null
     * @throws RuntimeException if the secure password storage cannot be accessed
     */
    @JvmStatic
    fun getPassword(context: Context?): String {
        // The null check sits before the try, so a missing context surfaces as
        // IllegalStateException instead of being wrapped in the RuntimeException below.
        if (context == null) {
            LogWrapper.e(TAG, "Context is null, cannot retrieve password")
            throw IllegalStateException("Context is required to retrieve database password")
        }

        // The early returns inside the try still pass through this catch. Any Throwable from the
        // preferences or from generation is rethrown as RuntimeException with the original cause
        // attached.
        return try {
            // Get or create encrypted SharedPreferences
            val securePrefs = SecurePreferences.getEncryptedSharedPreferences(context)
                ?: throw IllegalStateException("EncryptedSharedPreferences is unavailable")

            // Check if password already exists
            val existingPassword = securePrefs?.getString(PASSWORD_KEY, null)

            // An empty stored string counts as absent, so it is replaced by a freshly generated
            // password.
            if (!existingPassword.isNullOrEmpty()) {
                return existingPassword
            } else {
                // Generate new random password on first launch
                val newPassword = generateRandomPassword()

                // Store it in EncryptedSharedPreferences
                securePrefs?.edit()
                    ?.putString(PASSWORD_KEY, newPassword)
                    ?.putBoolean(MIGRATION_FLAG_KEY, true)
                    ?.apply()

                LogWrapper.d(TAG, "Generated and stored new random password in Keystore")

                // When securePrefs is null, an exception is thrown above and no password is
                // returned. apply() writes to disk asynchronously, so the value is
                // returned before the write finishes.
                return newPassword
            }
        } catch (e: Throwable) {
            LogWrapper.e(TAG, "Failed to retrieve or generate password from Keystore", e)
            throw RuntimeException("Failed to access secure password storage", e)
        }
    }

    /**
     * Ensures the database password is stored in the encrypted keystore,
     * generating a random one if needed.
     *
     * @param context Context used to access EncryptedSharedPreferences
     */
    @JvmStatic
    fun migratePasswordIfNeeded(context: Context) {
        // Delegate to the variant with null currentPassword
        migratePasswordIfNeeded(context, null)
    }

    /**
     * Ensures the database password is stored in the encrypted keystore.
     *
     * Runs at most once per process and does nothing if the migration flag is
     * already set in the preferences.
     *
     * @param context Context used to access EncryptedSharedPreferences
     * @param currentPassword Password to store; a random one is generated if null or empty
     */
    @JvmStatic
    fun migratePasswordIfNeeded(context: Context?, currentPassword: String?) {
        // This is the lock-free fast path. The flag is volatile, so once one thread sets it, other
        // threads see it without taking the lock.
        if (context == null || migrationAttempted) {
            return
        }

        // The flag is read again under the lock, so only one thread runs the migration when
        // several race past the first check.
        synchronized(this) {
            if (migrationAttempted) {
                return
            }
            // The flag is set before any work, so a skipped or failed attempt is not retried until
            // the process restarts.
            migrationAttempted = true

            try {
                // Get or create encrypted SharedPreferences
                val securePrefs = SecurePreferences.getEncryptedSharedPreferences(context)
                // Returning here leaves the stored migration flag unset, so the next process will
                // try again.
                if (securePrefs == null) {
                    LogWrapper.w(TAG, "EncryptedSharedPreferences is null, migration skipped")
                    return
                }

                // Check if already migrated
                if (securePrefs.getBoolean(MIGRATION_FLAG_KEY, false)) {
                    // getPassword also sets this flag when it generates a password, so a later
                    // migration never overwrites that password.
                    LogWrapper.d(TAG, "Password already migrated to Keystore")
                    return
                }

                // If currentPassword is null or empty, generate a new random one
                val passwordToStore = if (currentPassword.isNullOrEmpty()) {
                    generateRandomPassword()
                } else {
                    currentPassword
                }

                // Store the password
                securePrefs.edit()
                    .putString(PASSWORD_KEY, passwordToStore)
                    .putBoolean(MIGRATION_FLAG_KEY, true)
                    .apply()

                LogWrapper.d(TAG, "Password successfully migrated/generated and stored in Keystore")
            } catch (e: Throwable) {
                // Failures are only logged. Because migrationAttempted is already true, callers
                // continue and no retry happens in this process.
                LogWrapper.e(TAG, "Failed to migrate password to Keystore", e)
                // Don't throw - migration failure is only logged
            }
        }
    }

    /**
     * Generates a random password for database encryption.
     *
     * Password generation details:
     * - Uses SecureRandom for cryptographically secure randomness
     * - Length: 32 characters
     * - Character set: A-Z, a-z, 0-9 and !@#$%^&*
     *
     * @return Random 32-character password
     */
    private fun generateRandomPassword(): String {
        val random = SecureRandom()
        // The charset has 70 characters, and the dollar sign is escaped to avoid a string
        // template. nextInt(70) picks uniformly, giving about 6.13 bits per character, roughly 196
        // bits over 32 characters.
        val charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#\$%^&*"
        val password = StringBuilder(PASSWORD_LENGTH)

        repeat(PASSWORD_LENGTH) {
            password.append(charset[random.nextInt(charset.length)])
        }

        return password.toString()
    }
}
