package com.gardevo.eva.utils;

import android.database.sqlite.SQLiteException;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Utility class to handle database locking with timeout and proper error handling
 */
public abstract class DatabaseLockUtils {
    private static final String TAG = "DatabaseLockUtils";
    /**
     * Reentrant, so a thread already holding it can nest these calls without waiting. It is
     * public: code locking it directly must unlock it itself.
     */
    public static final ReentrantLock databaseLock = new ReentrantLock();
    
    /**
     * How long to wait for a database lock before giving up
     */
    private static final long LOCK_TIMEOUT_MS = 5000; // 5 seconds
    
    /**
     * Functional interface for database operations that can throw SQLException
     */
    public interface DatabaseOperation<T> {
        /**
         * java.sql.SQLException is checked, so lambdas may throw it. It lands in the generic
         * Exception handler.
         */
        T execute() throws SQLException;
    }
    
    /**
     * Execute a database operation with timeout protection
     * 
     * @param operation The database operation to execute
     * @param operationDescription Description for logging
     * @param defaultValue Value to return if operation fails
     * @param <T> The return type of the operation
     * @return The result of the operation or the default value if it fails
     */
    public static <T> T executeWithTimeout(DatabaseOperation<T> operation, 
                                          String operationDescription, 
                                          T defaultValue) {
        // The finally block unlocks only when this call took the lock. Unlocking a lock the thread
        // does not hold throws IllegalMonitorStateException.
        boolean lockAcquired = false;
        try {
            // Try to acquire the lock with timeout
            LogWrapper.d(TAG, "Attempting to acquire database lock for: " + operationDescription);
            lockAcquired = databaseLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            
            if (lockAcquired) {
                LogWrapper.d(TAG, "Database lock acquired for: " + operationDescription);
                // The finally block still runs after this return, so the lock is released before
                // the caller gets the value.
                return operation.execute();
            } else {
                LogWrapper.w(TAG, "Database lock timeout for: " + operationDescription);
                // The same default covers timeout, interrupt and every exception, so callers
                // cannot tell these apart from a result equal to it.
                return defaultValue;
            }
        } catch (InterruptedException e) {
            LogWrapper.e(TAG, "Database lock interrupted for: " + operationDescription, e);
            // Restores the interrupt status that the throwing tryLock cleared, so callers up the
            // stack still see it.
            Thread.currentThread().interrupt();
            return defaultValue;
        } catch (SQLiteException e) {
            LogWrapper.e(TAG, "SQLite exception during: " + operationDescription, e);
            return defaultValue;
        } catch (Exception e) {
            LogWrapper.e(TAG, "Unexpected exception during: " + operationDescription, e);
            return defaultValue;
        } finally {
            if (lockAcquired) {
                databaseLock.unlock();
                LogWrapper.d(TAG, "Database lock released for: " + operationDescription);
            }
        }
    }
    
    /**
     * Execute a runnable database operation with timeout protection
     * 
     * @param runnable The database runnable to execute
     * @param operationName Description for logging
     * @return True if the operation ran, false if the lock couldn't be acquired or the operation failed
     */
    public static boolean executeWithTimeout(Runnable runnable, String operationName) {
        boolean lockAcquired = false;
        try {
            // Try to acquire the lock with timeout
            LogWrapper.d(TAG, "Attempting to acquire database lock for: " + operationName);
            lockAcquired = databaseLock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            
            if (lockAcquired) {
                LogWrapper.d(TAG, "Database lock acquired for: " + operationName);
                // Only unchecked exceptions can escape run(); any of them turns into false.
                runnable.run();
                return true;
            } else {
                LogWrapper.w(TAG, "Database lock timeout for: " + operationName);
                return false;
            }
        } catch (InterruptedException e) {
            LogWrapper.e(TAG, "Database lock interrupted for: " + operationName, e);
            Thread.currentThread().interrupt();
            return false;
        } catch (SQLiteException e) {
            LogWrapper.e(TAG, "SQLite exception during: " + operationName, e);
            return false;
        } catch (Exception e) {
            LogWrapper.e(TAG, "Unexpected exception during: " + operationName, e);
            return false;
        } finally {
            if (lockAcquired) {
                databaseLock.unlock();
                LogWrapper.d(TAG, "Database lock released for: " + operationName);
            }
        }
    }
}
