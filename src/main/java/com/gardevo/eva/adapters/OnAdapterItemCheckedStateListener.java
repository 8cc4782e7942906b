/*
 * Callback from a StatefulCheckableItemsAdapter reporting an item's position and its checked state
 * as an Enum.
 */
package com.gardevo.eva.adapters;

import com.gardevo.eva.adapters.checkable.StatefulCheckableItemsAdapter;

public interface OnAdapterItemCheckedStateListener {
	
	boolean onAdapterItemChecked(StatefulCheckableItemsAdapter adapter, Object item, int position, Enum checkedState, boolean handled);

}
