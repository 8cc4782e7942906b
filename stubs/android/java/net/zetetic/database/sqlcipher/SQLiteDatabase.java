package net.zetetic.database.sqlcipher;

/**
 * Stand-in for SQLCipher's database class, whose native library can't load under Robolectric:
 * it wraps Android's own (unencrypted) SQLiteDatabase and passes on the calls the app makes.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }
}
