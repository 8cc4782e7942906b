/*
 * Callback typed by item for CheckableItemsAdapter: check changes carry a handled flag, and
 * secondary-area clicks carry an area index.
 */
package com.gardevo.eva.adapters;

import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;

public interface OnAdapterItemCheckedListener<T> {
	
	boolean onAdapterItemChecked(CheckableItemsAdapter adapter, T item, int position, boolean checked, boolean handled);
	
	boolean onSecondaryAreaClicked(int secondaryAreaIndex, CheckableItemsAdapter adapter, T item, int position, boolean checked);

}
