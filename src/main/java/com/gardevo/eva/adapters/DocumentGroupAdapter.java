/*
 * Adapts a list of DbDocumentGroup entries to a list view. It reuses or builds one
 * DocumentGroupCell per row and fills it with the group at that position; item ids are simply
 * positions.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.widgets.DocumentGroupCell;
import com.gardevo.eva.widgets.DocumentGroupCell_;

import java.util.List;
import java.util.Objects;

public class DocumentGroupAdapter extends BaseAdapter {
    public final Context context;
    public final List documentGroupsList;

    public DocumentGroupAdapter(Context context, List documentGroupsList) {
        this.context = context;
        this.documentGroupsList = documentGroupsList;
        // Checked after assignment, but still fails during construction if the list is null.
        Objects.requireNonNull(this.documentGroupsList);
    }

    @Override
    public int getCount() {
        return documentGroupsList.size();
    }

    @Override
    public Object getItem(int position) {
        return documentGroupsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DocumentGroupCell view;
        // A convertView of any other type is ignored and a new cell is built.
        if (convertView instanceof DocumentGroupCell) {
            view = (DocumentGroupCell) convertView;
        } else {
            view = DocumentGroupCell_.build(context);
        }

        DbDocumentGroup dbItem = (DbDocumentGroup) getItem(position);
        view.setData(dbItem);
        return view;
    }
}
