/*
 * Stand-in for the section cursor adapter library's SectionCursorAdapter (androidx), written from
 * the app's callers: a CursorAdapter that puts a section header before each run of rows with the
 * same section (getSectionFromCursor). Headers are items of their own, not enabled; getItem gives
 * the section object for a header and the cursor, moved to its row, for a row.
 */
package com.twotoasters.sectioncursoradapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    /** Per list position: the section object of a header, or the Integer cursor row of an item. */
    private final List<Object> positions = new ArrayList<>();
    private final List<Boolean> headers = new ArrayList<>();

    public SectionCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        buildSections(cursor);
    }

    public abstract Object getSectionFromCursor(Cursor cursor);

    public abstract View newSectionView(Context context, Object item, ViewGroup parent);

    public abstract void bindSectionView(View view, Context context, int position, Object item);

    public abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindItemView(View view, Context context, Cursor cursor);

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    private void buildSections(Cursor cursor) {
        positions.clear();
        headers.clear();
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return;
        }
        Object section = null;
        do {
            Object current = getSectionFromCursor(cursor);
            if (positions.isEmpty() || !Objects.equals(current, section)) {
                section = current;
                positions.add(section);
                headers.add(true);
            }
            positions.add(cursor.getPosition());
            headers.add(false);
        } while (cursor.moveToNext());
    }

    @Override
    public int getCount() {
        return mDataValid ? positions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return headers.get(position) ? positions.get(position) : super.getItem((Integer) positions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return headers.get(position) ? 0 : super.getItemId((Integer) positions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headers.get(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !headers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!headers.get(position)) {
            return super.getView((Integer) positions.get(position), convertView, parent);
        }
        Object section = positions.get(position);
        View view = convertView != null ? convertView : newSectionView(mContext, section, parent);
        bindSectionView(view, mContext, position, section);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return newItemView(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindItemView(view, context, cursor);
    }
}
