/*
 * Stand-in for the ORMLite support extras' OrmliteCursorLoader (androidx), written from the app's
 * callers: an AsyncTaskLoader that runs the prepared query on the dao's connection source in the
 * background and delivers the query's Cursor; it closes cursors that are replaced or reset.
 */
package com.j256.ormlite.android.support.extras;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public class OrmliteCursorLoader<T> extends AsyncTaskLoader<Cursor> {

    private final Dao<T, ?> dao;
    private final PreparedQuery<T> query;
    private Cursor cursor;

    public OrmliteCursorLoader(Context context, Dao<T, ?> dao, PreparedQuery<T> query) {
        super(context);
        this.dao = dao;
        this.query = query;
    }

    /** The query's cursor, or null when the query fails (the failure is logged). */
    @Override
    public Cursor loadInBackground() {
        ConnectionSource source = dao.getConnectionSource();
        try {
            DatabaseConnection connection = source.getReadOnlyConnection(dao.getTableName());
            try {
                Cursor result = ((AndroidCompiledStatement) query.compile(connection, StatementBuilder.StatementType.SELECT)).getCursor();
                // Fills the cursor's window here, off the main thread.
                result.getCount();
                return result;
            } finally {
                source.releaseConnection(connection);
            }
        } catch (SQLException e) {
            Log.e("OrmliteCursorLoader", "query failed", e);
            return null;
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            close(data);
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        close(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        close(cursor);
        cursor = null;
    }

    private static void close(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }
}
