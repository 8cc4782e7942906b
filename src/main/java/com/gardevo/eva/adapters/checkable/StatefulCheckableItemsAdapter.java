/*
 * Declares an adapter that returns the items checked in a given enum state, and their count.
 */
package com.gardevo.eva.adapters.checkable;

import android.widget.Adapter;

import java.util.List;

public interface StatefulCheckableItemsAdapter extends Adapter {

    List getCheckedStateItems(Enum state);
    int getCheckedStateItemsCount(Enum state);

}
