/*
 * Keeps the checked state of a list adapter's items and reports each change to an optional
 * listener, which decides whether the list is refreshed. The state lives in one of two stores
 * chosen by isMutable: a position-keyed SparseBooleanArray, or a HashSet of the item objects, so
 * checks follow an item whose position changes. The two stores are never synced, so checks made
 * before setIsMutable flips the mode are not seen afterwards. Unless isMultiChoice is set, each
 * check first clears every earlier one, leaving at most one item checked. Subclasses supply
 * indexOf, getCount and getItem, and may override the two no-op hooks called on bad input.
 */
package com.gardevo.eva.adapters.checkable;

import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;

import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CheckableItemsBaseAdapter
        extends BaseAdapter
        implements CheckableItemsAdapter, CheckableItemsAdapterTarget {

    /**
     * Maps a position to its checked flag and is used only when isMutable is false; unchecking
     * stores false rather than removing the key.
     */
    public SparseBooleanArray checkedPositionsSparseArray = new SparseBooleanArray();
    /**
     * Holds the checked item objects and is used only when isMutable is true; membership depends
     * on the items' equals and hashCode.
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
     * Calls the two-argument checkItem for each item, so the listener is called, and the list may
     * refresh, once per item; shouldNotemeListener is passed through unchanged.
     */
    public void checkItems(List items, boolean shouldNotemeListener) {
        for (Object item : items) {
            checkItem(item, shouldNotemeListener);
        }
    }

    /**
     * In position mode the sparse array answers directly, giving false for a position never
     * touched; in item mode the item at that position is looked up in the set.
     */
    public boolean isChecked(int position) {
        if (!isMutable) {
            return checkedPositionsSparseArray.get(position, false);
        }else {
            Object item = getItem(position);
            return checkedItemsObjectsSet.contains(item);
        }
    }

    public boolean isCheckedItem(Object item) {
        if (!isMutable) {
            // indexOf gives a negative index for an unknown item, and no negative key is ever
            // stored, so the lookup then yields false.
            int index = indexOf(item);
            return checkedPositionsSparseArray.get(index, false);
        }else {
            return checkedItemsObjectsSet.contains(item);
        }
    }

    public int getCheckedItemsCount() {
        if (!isMutable) {
            // Counts only true values, since unchecked positions stay in the array as false; for
            // example, with positions 1 and 4 checked and then 1 unchecked, size() is 2 but the
            // count is 1.
            int count = 0;
            for (int i = 0; i < checkedPositionsSparseArray.size(); i++) {
                if (checkedPositionsSparseArray.valueAt(i)) {
                    count++;
                }
            }
            return count;
        }else {
            return checkedItemsObjectsSet.size();
        }
    }

    @Override
    public List getCheckedItems() {
        List checkedItems = new ArrayList();
        if (!isMutable) {
            // SparseBooleanArray keeps its keys in ascending order, so items come back in position
            // order; item mode returns them in HashSet order.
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

    public void checkItem(final Object item, final boolean shouldNotemeListener) {
        // Clearing runs before the lookup, so in single choice a call with an unknown item still
        // leaves nothing checked.
        clearCheckedForSingleChoice();
        int index = indexOf(item);
        if (index < 0) {
            handleItemNotFound(item);
            return;
        }
        if (!isMutable) {
            if (index >= 0) {
                checkedPositionsSparseArray.put(index, true);
            }
        }else {
            checkedItemsObjectsSet.add(item);
        }
        notifyListenerOnCheckedChanged(item, index, true, shouldNotemeListener);
    }

    @Override
    public void checkItem(final Object item) {
        // Only position mode rejects an unknown item; in item mode the item is still added to the
        // set, and the listener receives the negative position.
        int position = indexOf(item);
        if (position < 0 && !isMutable) {
            handleItemNotFound(item);
            return;
        }
        checkItemWithoutNotification(item);
        notifyListenerOnCheckedChanged(item, position, true, true);
    }

    public void checkItemWithoutNotification(final Object item) {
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
     * A listener that returns true triggers notifyDataSetChanged; with no listener set, the
     * adapter always refreshes.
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

    /**
     * Leaves the listener call and the refresh to the caller, as unCheckItem does after calling
     * this.
     */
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
        // Bounds come from getCount; an invalid position changes nothing and goes to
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
     * Example in single choice: with position 2 checked, checkPosition(5) clears 2 before storing
     * 5, so getCheckedItems then returns one item.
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
     * No-op hook, called instead of changing state when a position is outside 0 to getCount() - 1.
     */
    public void handlePositionOutOfBounds(int position) {
        // override
    }

    /**
     * No-op hook, called when indexOf gives a negative index for the item being checked or
     * unchecked.
     */
    public void handleItemNotFound(Object item) {
        // override
    }

    @Override
    public abstract int indexOf(Object item);
}
