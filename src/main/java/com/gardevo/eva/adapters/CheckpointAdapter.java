/*
 * Lists task items as checkpoints and filters them by a text constraint. fullList keeps the
 * unfiltered items and checkpointList holds what is shown; both start as the same list. How a
 * constraint matches depends on filterType, which is read each time filtering runs. Mode 1 needs
 * an exact NFC scanID, mode 2 an exact barcode or QR scanID, and any other mode a substring of the
 * name or scanID. All matching ignores case. publishResults swaps the shown list and refreshes the
 * view.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.gardevo.eva.adapters.checkable.CheckableItemsBaseAdapter;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.widgets.CheckpointListItemCell;
import com.gardevo.eva.widgets.CheckpointListItemCell_;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckpointAdapter extends CheckableItemsBaseAdapter implements Filterable {

    public final Context context;
    public List checkpointList;
    public List fullList;
    /**
     * 0, like any value other than 1 or 2, selects substring matching.
     */
    public int filterType = 0;

    public CheckpointAdapter(Context context, List checkpointList) {
        this.context = context;
        this.checkpointList = checkpointList;
        // Both fields point to the same list until a filter result replaces checkpointList.
        this.fullList = checkpointList;
    }

    @Override
    public int getCount() {
        return checkpointList.size();
    }

    @Override
    public Object getItem(int position) {
        return checkpointList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckpointListItemCell view;
        if (convertView instanceof CheckpointListItemCell) {
            view = (CheckpointListItemCell) convertView;
        } else {
            view = CheckpointListItemCell_.build(context);
        }

        DbTaskItem dbItem = (DbTaskItem) getItem(position);
        view.setData(dbItem);
        return view;
    }

    @Override
    public int indexOf(Object o) {
        return checkpointList.indexOf(o);
    }

    public int indexOf(LnkTaskItem_TaskList o) {
        return checkpointList.indexOf(o);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List filtered = new ArrayList();
                // A null constraint restores every item without any matching.
                if (constraint == null) {
                    results.count = fullList.size();
                    results.values = fullList;
                    return results;
                }

                switch (filterType) {
                    case 1:
                        for (DbTaskItem dbItem : (List<DbTaskItem>) fullList) {
                            // Example: constraint "AB12" matches an NFC item whose scanID is
                            // "ab12", but not "ab123" and not a barcode item with "ab12".
                            if (dbItem.scanType == DbTaskItem.ScanType.NFC && dbItem.scanID.toLowerCase(Locale.ENGLISH).equals(constraint.toString().toLowerCase(Locale.ENGLISH))) {
                                filtered.add(dbItem);
                            }
                        }
                        break;

                    case 2:
                        for (DbTaskItem dbItem : (List<DbTaskItem>) fullList) {
                            // Same exact, case-insensitive scanID match, but accepting either
                            // barcode or QR items.
                            if ((dbItem.scanType == DbTaskItem.ScanType.BARCODE || dbItem.scanType == DbTaskItem.ScanType.QR_CODE) && dbItem.scanID.toLowerCase(Locale.ENGLISH).equals(constraint.toString().toLowerCase(Locale.ENGLISH))) {
                                filtered.add(dbItem);
                            }
                        }
                        break;

                    default:
                        // If an item throws, for example because of a null name, the loop stops
                        // and only the items matched so far are returned.
                        try {
                            for (DbTaskItem dbItem : (List<DbTaskItem>) fullList) {
                                if (dbItem.name.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH)) || dbItem.scanID.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH))) {
                                    filtered.add(dbItem);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                }

                results.count = filtered.size();
                results.values = filtered;
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Without filter results, fall back to the full list
                if (results != null && results.values != null) {
                    // A filtered result becomes the shown list; fullList is kept so a later filter
                    // can start over from all items.
                    checkpointList = (List) results.values;
                } else {
                    checkpointList = fullList;
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only affects the next filtering run; the current list isn't filtered again here.
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }
}
