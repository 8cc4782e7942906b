/*
 * Declares an adapter whose items can be checked and unchecked by position or by item, and then
 * read back.
 */
package com.gardevo.eva.adapters.checkable;

import android.widget.Adapter;

import java.util.List;

public interface CheckableItemsAdapter extends Adapter {

    void checkPosition(int position);

    void unCheckPosition(int position);

    List getCheckedItems();

    void checkItem(Object item);

    void unCheckItem(Object item);

    void notifyDataSetChanged();
}
