package com.j256.ormlite.cipher.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Stand-in for ORMLite's SQLCipher open helper. SQLCipher's native library can't load under
 * Robolectric, so this runs on Android's own SQLite through ormlite-android's connection source:
 * the database is NOT encrypted here. getPassword() is still asked for by subclasses and not used.
 */
public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

    private final AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion);

    /** The key SQLCipher would open the database with; taken and not used by this stand-in. */
    public String getPassword() {
        return null;
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    @SuppressWarnings("unchecked")
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return (D) DaoManager.createDao(getConnectionSource(), clazz);
    }

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
        withConnection(db, () -> onCreate(new SQLiteDatabase(db), connectionSource));
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        withConnection(db, () -> onUpgrade(new SQLiteDatabase(db), connectionSource, oldVersion, newVersion));
    }

    /**
     * While SQLiteOpenHelper creates or upgrades, the database it hands in must serve ORMLite's
     * calls: asking the helper for it again would recurse.
     */
    private void withConnection(android.database.sqlite.SQLiteDatabase db, Runnable work) {
        DatabaseConnection connection = new AndroidDatabaseConnection(db, true);
        try {
            connectionSource.saveSpecialConnection(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        try {
            work.run();
        } finally {
            connectionSource.clearSpecialConnection(connection);
        }
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }
}
