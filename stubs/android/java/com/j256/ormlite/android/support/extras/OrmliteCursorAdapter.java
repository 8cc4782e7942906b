/*
 * Stand-in for the ORMLite support extras' OrmliteCursorAdapter (androidx), written from the
 * app's callers: a CursorAdapter that maps each row to its object with the prepared query that
 * made the cursor, and binds the view to that object.
 */
package com.j256.ormlite.android.support.extras;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public abstract class OrmliteCursorAdapter<T> extends CursorAdapter {

    private final PreparedQuery<T> query;

    public OrmliteCursorAdapter(Context context, Cursor cursor, PreparedQuery<T> query) {
        super(context, cursor, 0);
        this.query = query;
    }

    public abstract void bindView(View view, Context context, T item);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            bindView(view, context, query.mapRow(new AndroidDatabaseResults(cursor, null, false)));
        } catch (SQLException e) {
            throw new IllegalStateException("Could not map row " + cursor.getPosition(), e);
        }
    }
}
