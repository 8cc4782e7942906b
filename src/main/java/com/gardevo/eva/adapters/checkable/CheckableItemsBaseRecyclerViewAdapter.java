/*
 * Gives a RecyclerView adapter the same checked-state handling as the list-adapter version: a
 * position-keyed SparseBooleanArray or, when isMutable is set, a HashSet of item objects, with
 * each check clearing the others unless isMultiChoice is set. getCount and getItem come from the
 * android.widget.Adapter interface inherited through CheckableItemsAdapter, so subclasses provide
 * them along with indexOf. Each public check or uncheck updates the store first and then calls the
 * listener, whose return value decides whether notifyDataSetChanged runs.
 */
package com.gardevo.eva.adapters.checkable;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CheckableItemsBaseRecyclerViewAdapter
        extends RecyclerView.Adapter
        implements CheckableItemsAdapter, CheckableItemsAdapterTarget {

    /**
     * Used only in position mode; unchecked entries stay in it with the value false.
     */
    public SparseBooleanArray checkedPositionsSparseArray = new SparseBooleanArray();
    /**
     * Used only in item mode; membership relies on the items' equals and hashCode.
     */
    public Set checkedItemsObjectsSet = new HashSet<>();

    public boolean isMultiChoice = false;
    public boolean isMutable = false;
    public boolean isRemoveChecked = false;

    public OnAdapterItemCheckedListener listener;

    public void setMultiChoice(boolean multiChoice) {
        this.isMultiChoice = multiChoice;
    }

    public boolean setIsMutable(boolean mutable) {
        isMutable = mutable;
        return isMutable;
    }

    public void setOnAdapterItemCheckedListener(OnAdapterItemCheckedListener listener) {
        this.listener = listener;
    }
    public void checkItems(List items) {
        for (Object item : items) {
            checkItem(item);
        }
    }

    /**
     * Checks each item with no listener call and no refresh, so the view is not updated here.
     */
    public void checkItemsWithoutNitification(List items) {
        for (Object item : items) {
            checkItemWithoutNotification(item);
        }
    }

    public boolean isCheckedItem(Object item) {
        if (!isMutable) {
            int index = indexOf(item);
            // An unknown item has a negative index, which is never a stored key, so this returns
            // false.
            return checkedPositionsSparseArray.get(index, false);
        }else {
            return checkedItemsObjectsSet.contains(item);
        }
    }

    @Override
    public List getCheckedItems() {
        List checkedItems = new ArrayList();
        if (!isMutable) {
            // Keys come back in ascending order, so items are listed by position; item mode uses
            // HashSet order.
            for (int i = 0; i < checkedPositionsSparseArray.size(); i++) {
                if (checkedPositionsSparseArray.valueAt(i)) {
                    checkedItems.add(getItem(checkedPositionsSparseArray.keyAt(i)));
                }
            }
        }else {
            checkedItems.addAll(checkedItemsObjectsSet);
        }
        return checkedItems;
    }

    @Override
    public void checkItem(final Object item) {
        int position = indexOf(item);
        // Item mode adds even an item that indexOf cannot find, and passes its negative position
        // to the listener.
        if (position < 0 && !isMutable) {
            handleItemNotFound(item);
            return;
        }
        checkItemWithoutNotification(item);
        notifyListenerOnCheckedChanged(item, position, true, true);
    }

    public void checkItemWithoutNotification(final Object item) {
        // Clears earlier checks before the lookup, so in single choice an unknown item in position
        // mode still leaves nothing checked.
        clearCheckedForSingleChoice();
        int index = indexOf(item);
        if (!isMutable) {
            if (index < 0) {
                handleItemNotFound(item);
                return;
            }
            if (index >= 0) {
                checkedPositionsSparseArray.put(index, true);
            }
        }else {
            checkedItemsObjectsSet.add(item);
        }
    }

    /**
     * A true return from the listener triggers a full refresh; with no listener set, the adapter
     * always refreshes.
     */
    public void notifyListenerOnCheckedChanged(Object item, int index, boolean cheked, boolean shouldNotemeListener) {
        if (listener != null) {
            boolean shouldUpdate = listener.onAdapterItemChecked(this, item, index, cheked, shouldNotemeListener);
            if (shouldUpdate) {
                notifyDataSetChanged();
            }
        }else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void unCheckItem(Object item) {
        int position = indexOf(item);
        if (position < 0 && !isMutable) {
            handleItemNotFound(item);
            return;
        }
        unCheckItemWithoutNotification(item);
        notifyListenerOnCheckedChanged(item, position, false, true);
    }

    public void unCheckItemWithoutNotification(Object item) {
        int index = indexOf(item);
        if (!isMutable) {
            if (index < 0) {
                handleItemNotFound(item);
                return;
            }
            if (index >= 0) {
                checkedPositionsSparseArray.put(index, false);
            }
        }else {
            checkedItemsObjectsSet.remove(item);
        }
    }

    @Override
    public void checkPosition(final int position) {
        // An out-of-range position leaves the state untouched and goes to
        // handlePositionOutOfBounds, with no listener call.
        if (position >= 0 && position < getCount()) {
            clearCheckedForSingleChoice();
            Object item = getItem(position);
            if (!isMutable) {
                checkedPositionsSparseArray.put(position, true);
            } else {
                checkedItemsObjectsSet.add(item);
            }
            notifyListenerOnCheckedChanged(item, position, true, true);
        } else {
            handlePositionOutOfBounds(position);
        }
    }

    @Override
    public void unCheckPosition(final int position) {
        if (position >= 0 && position < getCount()) {
            Object item = getItem(position);
            if (!isMutable) {
                checkedPositionsSparseArray.put(position, false);
            } else {
                checkedItemsObjectsSet.remove(item);
            }
            notifyListenerOnCheckedChanged(item, position, false, true);
        } else {
            handlePositionOutOfBounds(position);
        }
    }

    /**
     * Example: in single choice with position 3 checked, checkPosition(7) clears 3 before storing
     * 7, so one item stays checked.
     */
    public void clearCheckedForSingleChoice() {
        if (!isMultiChoice) {
            if (!isMutable) {
                checkedPositionsSparseArray.clear();
            } else {
                checkedItemsObjectsSet.clear();
            }
        }
    }

    /**
     * No-op hook for subclasses, called for positions outside 0 to getCount() - 1.
     */
    public void handlePositionOutOfBounds(int position) {
        // override
    }

    /**
     * No-op hook for subclasses, called when position mode meets an item that indexOf cannot find.
     */
    public void handleItemNotFound(Object item) {
        // override
    }

    @Override
    public abstract int indexOf(Object item);
}
