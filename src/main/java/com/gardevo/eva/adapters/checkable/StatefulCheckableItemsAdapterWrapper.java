/*
 * Wraps a BaseAdapter, passes every data, view and observer call through to it, and records which
 * items are checked in which enum state. There are two bookkeeping modes. In position mode
 * (isMutable false), checks are kept per state in SparseBooleanArrays keyed by position, and this
 * needs the wrapped adapter to be a CheckableItemsAdapterTarget for indexOf. In mutable mode,
 * checks are kept per state in HashSets of item objects. Both modes also keep statePositionMap and
 * flatMap up to date; removeFromOtherStates drops an item from its previous state before it is
 * added to a new one. The check, uncheck and clearAllCheckedState methods report each change
 * through notifyListenerOnCheckedChanged, and getView then passes the current state to views that
 * implement StatefulView.
 */
package com.gardevo.eva.adapters.checkable;

import android.database.DataSetObserver;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardevo.eva.adapters.OnAdapterItemCheckedStateListener;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatefulCheckableItemsAdapterWrapper extends BaseAdapter implements StatefulCheckableItemsAdapter
{
    /**
     * Every Adapter method of this class delegates to this adapter, including observer
     * registration and notifyDataSetChanged.
     */
    public final BaseAdapter baseAdapter;
    /**
     * The item-based methods test objects against this class; an object of another type goes to
     * handleItemOfWrongType and otherwise changes nothing.
     */
    public final Class baseType;
    /**
     * Enum class whose constants are the possible states; it keys both EnumMaps and is enumerated
     * by clearAllChecked.
     */
    public final Class statesType;
    /**
     * State to Set of checked item objects, used in mutable mode; sets are created lazily by
     * getCheckedItemsObjectsSetForState.
     */
    public final EnumMap statefulCheckedItems;
    /**
     * State to SparseBooleanArray of position to flag, used in position mode; unchecking can leave
     * a false entry, so readers must test the value and not just the key.
     */
    public final EnumMap statefulCheckedPositions;

    public OnAdapterItemCheckedStateListener listener;
    /**
     * Position to state; getView and getCheckedStateItem read it only in position mode, and
     * checkStateItem stores under -1 in mutable mode.
     */
    public final SparseArray statePositionMap;
    /**
     * Item to state, so an item has one state here; both modes use it to find an item's current
     * state when unchecking or moving it, and getView reads it in mutable mode. Lookups depend on
     * the items' equals and hashCode.
     */
    public final Map flatMap;

    /**
     * While false, each check first empties the target state through clearCheckedForSingleChoice.
     */
    public boolean isMultiChoice = false;

    // true when checked state is tracked by item objects instead of positions
    public boolean isMutable = false;
    
    public boolean isRemoveChecked = false;

    /**
     * Position mode is chosen only if the wrapped adapter is a CheckableItemsAdapterTarget,
     * because that mode resolves items through its indexOf.
     */
    public StatefulCheckableItemsAdapterWrapper(final BaseAdapter baseAdapter, final Class itemsType, final Class statesType)
    {
        super();
        this.baseAdapter = baseAdapter;
        baseType = itemsType;
        this.statesType = statesType;

        isMutable = !(baseAdapter instanceof CheckableItemsAdapterTarget);

        statefulCheckedItems = new EnumMap(statesType);
        statefulCheckedPositions = new EnumMap(statesType);

        statePositionMap = new SparseArray();
        flatMap = new HashMap();
    }

    public void setMultiChoice(final boolean isMultiChoice)
    {
        this.isMultiChoice = isMultiChoice;
    }

    public boolean setIsMutable(boolean isMutable)
    {
        // Can never be false for an adapter that is not a CheckableItemsAdapterTarget.
        this.isMutable = isMutable || !(baseAdapter instanceof CheckableItemsAdapterTarget);
        // Returns the resulting mode, which can differ from the argument: passing false for a
        // plain BaseAdapter returns true. Existing checks are not moved between the position
        // arrays and the object sets when the mode changes.
        return this.isMutable;
    }

    public void setOnAdapterItemCheckedStateListener(OnAdapterItemCheckedStateListener onAdapterItemCheckedStateListener)
    {
        listener = onAdapterItemCheckedStateListener;
    }

    /**
     * Creates and stores an empty array the first time a state is requested, so callers never get
     * null.
     */
    public SparseBooleanArray getCheckedPositionsSparseArrayForState(Enum state)
    {
        SparseBooleanArray array = (SparseBooleanArray) statefulCheckedPositions.get(state);
        if (array == null) {
            array = new SparseBooleanArray();
            statefulCheckedPositions.put(state, array);
        }
        return array;
    }

    /**
     * Creates and stores an empty set the first time a state is requested, so callers never get
     * null.
     */
    public Set getCheckedItemsObjectsSetForState(Enum state)
    {
        Set array = (Set) statefulCheckedItems.get(state);
        if (array == null) {
            array = new HashSet();
            statefulCheckedItems.put(state, array);
        }
        return array;
    }

    public void clearAllCheckedState(Enum state)
    {
        if(!isMutable)
        {
            SparseBooleanArray sparseBooleanArray = getCheckedPositionsSparseArrayForState(state);
            // Takes and deletes the first entry on each pass until the array is empty; entries
            // holding false are dropped without a listener call.
            while (sparseBooleanArray.size() > 0) {
                int position = sparseBooleanArray.keyAt(0);
                boolean isChecked = sparseBooleanArray.valueAt(0);
                sparseBooleanArray.delete(position);
                if(!isChecked) continue;
                Object item = baseAdapter.getItem(position);
                statePositionMap.remove(position);
                flatMap.remove(item);
                notifyListenerOnCheckedChanged(item, position, state, false);
            }
        }
        else
        {
            Set objectsSet = getCheckedItemsObjectsSetForState(state);
            if(!objectsSet.isEmpty())
            {
                Iterator iterator = objectsSet.iterator();
                boolean isCheckableAdapter = baseAdapter instanceof CheckableItemsAdapterTarget;
                while(iterator.hasNext())
                {
                    Object item = iterator.next();
                    iterator.remove();
                    // The position given to the listener is -1 when the wrapped adapter cannot
                    // resolve items.
                    int position = isCheckableAdapter ? ((CheckableItemsAdapterTarget)baseAdapter).indexOf(item) : -1;
                    statePositionMap.remove(position);
                    flatMap.remove(item);
                    notifyListenerOnCheckedChanged(item, position, state, false);
                }
            }
            objectsSet.clear();
        }
    }

    public void clearAllChecked()
    {
        Enum[] constants = (Enum[]) statesType.getEnumConstants();
        for(Enum constant : constants)
        {
            clearAllCheckedState(constant);
        }
    }

    public boolean isCheckedStateItem(Enum state, Object object)
    {
        if(!isMutable)
        {
            // No type check is made in position mode; an item that indexOf cannot find gives -1,
            // which has no entry, so the result is false.
            int position = ((CheckableItemsAdapterTarget) baseAdapter).indexOf(object);
            return getCheckedPositionsSparseArrayForState(state).get(position, false);
        }
        else if(!baseType.isInstance(object))
        {
            handleItemOfWrongType(object);
            return false;
        }
        return getCheckedItemsObjectsSetForState(state).contains(object);
    }

    public Enum getCheckedStateItem(Object object)
    {
        if(!isMutable)
        {
            int position = ((CheckableItemsAdapterTarget) baseAdapter).indexOf(object);
            // Returns null for an item that has no state.
            return (Enum) statePositionMap.get(position);
        }
        return (Enum) flatMap.get(object);
    }
    
    @Override
    public int getCheckedStateItemsCount(Enum state)
    {
        int count = 0;

        if(!isMutable)
        {
            // Only true values are counted, because unchecking leaves false entries behind.
            SparseBooleanArray array = getCheckedPositionsSparseArrayForState(state);

            for (int i = 0; i < array.size(); i++)
                if (array.valueAt(i)) count++;
        }
        else count = getCheckedItemsObjectsSetForState(state).size();

        return count;
    }
    
    public int getCheckedItemsCount()
    {
        int count = 0;

        if(!isMutable)
        {
            // Sums the true entries across every state that has been touched so far.
            Iterator<SparseBooleanArray> iterator = statefulCheckedPositions.values().iterator();
            while(iterator.hasNext())
            {
                SparseBooleanArray array = iterator.next();
                for (int i = 0; i < array.size(); i++) if (array.valueAt(i)) count++;
            }
        }
        else
        {
            Iterator<Set> iterator = statefulCheckedItems.values().iterator();
            while(iterator.hasNext()) count += iterator.next().size();
        }
        
        return count;
    }

    @Override
    public List getCheckedStateItems(Enum state)
    {
        List checkedObjectList = new ArrayList();

        if(!isMutable)
        {
            // Items are looked up by their current position, so if the wrapped data changed after
            // checking, the list holds whatever now sits at those positions.
            SparseBooleanArray array = getCheckedPositionsSparseArrayForState(state);
            for(int i=0; i<array.size();i++)
            {
                if(array.valueAt(i))
                {
                    int index = array.keyAt(i);
                    Object item = baseAdapter.getItem(index);
                    checkedObjectList.add(item);
                }
            }
        }
        else checkedObjectList.addAll(getCheckedItemsObjectsSetForState(state));
        
        return checkedObjectList;
    }

    public void checkStateItem(Enum state, Object object)
    {
        // A null state means uncheck, whatever state the item has now.
        if(state == null) unCheckItem(object);
        else
        {
            if(!baseType.isInstance(object))
            {
                handleItemOfWrongType(object);
                return;
            }

            // In single choice this empties the target state before the new item is added. Only
            // that state's items are cleared, and no listener is called for them.
            clearCheckedForSingleChoice(state);

            int position = -1;

            if(!isMutable)
            {
                // An item the adapter cannot find goes to handleItemNotFound and nothing is
                // recorded or notified.
                position = ((CheckableItemsAdapterTarget) baseAdapter).indexOf(object);
                if(position<0)
                {
                    handleItemNotFound(object);
                    return;
                }
                // Must run before the new state is recorded, because it reads the previous state from flatMap.
                removeFromOtherStates(position, object);
                if (position >= 0) getCheckedPositionsSparseArrayForState(state).put(position, true);
            }
            else
            {
                removeFromOtherStates(position, object);
                Set set = getCheckedItemsObjectsSetForState(state);
                set.add(object);
            }

            // In mutable mode position is still -1 here, so the entry goes under key -1.
            statePositionMap.put(position, state);
            flatMap.put(object, state);

            notifyListenerOnCheckedChanged(object, position, state, true);
        }
    }

    /**
     * A listener returns true to ask for a refresh; with no listener the wrapped adapter is
     * refreshed after every change.
     */
    public void notifyListenerOnCheckedChanged(Object item, int position, Enum state, boolean isChecked)
    {
        if(listener != null)
        {
            if(listener.onAdapterItemChecked(this, item, position, state, isChecked)) notifyDataSetChanged();
        }
        else notifyDataSetChanged();
    }

    public void unCheckItem(Object object)
    {
        if(!baseType.isInstance(object))
        {
            handleItemOfWrongType(object);
            return;
        }

        int position = -1;
        
        // An item with no recorded state returns here without notification.
        Enum state = (Enum) flatMap.get(object);
        if(state == null) return;

        if(!isMutable)
        {
            position = ((CheckableItemsAdapterTarget) baseAdapter).indexOf(object);
            if(position<0)
            {
                handleItemNotFound(object);
                return;
            }
            // Stores false instead of deleting, leaving an entry that the counting methods skip.
            if(position >= 0) getCheckedPositionsSparseArrayForState(state).put(position, false);
        }
        else getCheckedItemsObjectsSetForState(state).remove(object);
        
        // In mutable mode this removes key -1.
        statePositionMap.remove(position);
        flatMap.remove(object);

        notifyListenerOnCheckedChanged(object, position, state, false);
    }

    public void toggleStateItem(Enum state, Object object)
    {
        if(!baseType.isInstance(object)) handleItemOfWrongType(object);
        else
        {
            // A null state never counts as checked, so toggling with null goes to checkStateItem,
            // which then unchecks the item.
            boolean isChecked = state != null && isCheckedStateItem(state, object);
            if (isChecked) unCheckItem(object);
            else checkStateItem(state, object);
        }
    }

    public void checkStatePosition(Enum state, int position)
    {
        // Valid positions run from 0 to getCount() - 1; with a count of 5, position 5 goes to
        // handlePositionOutOfBounds.
        if(position < 0 || position >= baseAdapter.getCount()) handlePositionOutOfBounds(position);
        else if(state == null) unCheckPosition(position);
        else
        {
            clearCheckedForSingleChoice(state);

            Object object = baseAdapter.getItem(position);

            // No type check is made on this path; the object comes straight from the wrapped
            // adapter.
            removeFromOtherStates(position, object);
            if(!isMutable) getCheckedPositionsSparseArrayForState(state).put(position, true);
            else getCheckedItemsObjectsSetForState(state).add(object);

            statePositionMap.put(position, state);
            flatMap.put(object, state);

            notifyListenerOnCheckedChanged(object, position, state, true);
        }
    }

    /**
     * Removes the item only from its previous state's collection; the caller then overwrites its
     * statePositionMap and flatMap entries.
     */
    public final void removeFromOtherStates(int position, Object object)
    {
        Enum oldState = (Enum) flatMap.get(object);
        if(oldState != null)
        {
            // Deletes the entry outright, unlike the uncheck methods, which store false.
            if(!isMutable) getCheckedPositionsSparseArrayForState(oldState).delete(position);
            else getCheckedItemsObjectsSetForState(oldState).remove(object);
        }
    }

    public void unCheckPosition(int position)
    {
        if(position < 0 || position >= baseAdapter.getCount()) handlePositionOutOfBounds(position);
        else
        {
            Object object = baseAdapter.getItem(position);
            
            Enum state = (Enum) flatMap.get(object);
            
            if(state == null) return;
            if(!isMutable) getCheckedPositionsSparseArrayForState(state).put(position, false);
            else getCheckedItemsObjectsSetForState(state).remove(object);
            
            statePositionMap.remove(position);
            flatMap.remove(object);

            notifyListenerOnCheckedChanged(object, position, state, false);
        }
    }

    /**
     * Empties the state without listener calls. In position mode it also drops the matching
     * statePositionMap and flatMap entries; in mutable mode it drops only the flatMap entries.
     */
    public void clearCheckedForSingleChoice(Enum state)
    {
        if(!isMultiChoice)
        {
            if(!isMutable)
            {
                SparseBooleanArray array = getCheckedPositionsSparseArrayForState(state);
                for(int i=0; i<array.size(); i++)
                {
                    if(!array.valueAt(i)) continue;
                    statePositionMap.remove(array.keyAt(i));
                    flatMap.remove(baseAdapter.getItem(array.keyAt(i)));
                }
                array.clear();
            }
            else
            {
                Set set = getCheckedItemsObjectsSetForState(state);
                for(Object item : set) flatMap.remove(item);
                set.clear();
            }
        }
    }

    @Override
    public int getCount()
    {
        return baseAdapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return baseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return baseAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = baseAdapter.getView(position, convertView, parent);
        // Other views are returned unchanged; a StatefulView gets null when its item has no state.
        if(view instanceof StatefulView)
        {
            if(!isMutable) ((StatefulView) view).setState((Enum) statePositionMap.get(position));
            else
            {
                Object object = getItem(position);

                Enum state = (Enum) flatMap.get(object);
                ((StatefulView)view).setState(state);
            }
        }
        return view;
    }

    @Override
    public boolean hasStableIds()
    {
        return baseAdapter.hasStableIds();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // Observers live on the wrapped adapter, so its notifyDataSetChanged reaches them.
        baseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        baseAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged()
    {
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        baseAdapter.notifyDataSetInvalidated();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return baseAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position)
    {
        return baseAdapter.isEnabled(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return baseAdapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position)
    {
        return baseAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return baseAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty()
    {
        return baseAdapter.isEmpty();
    }

    /**
     * Called in position mode when indexOf gives a negative index; it does nothing here, and the
     * caller returns without change.
     */
    public void handleItemNotFound(Object object)
    {
    }

    /**
     * Called when an object fails the baseType check; it does nothing here, and the caller changes
     * no state.
     */
    public void handleItemOfWrongType(Object object)
    {
    }

    /**
     * Called when a position is outside 0 to getCount() - 1; it does nothing here.
     */
    public void handlePositionOutOfBounds(int position)
    {
    }

    /**
     * Moves each checked item from fromState to toState, with one listener call per item and a
     * final refresh. In single choice each move empties toState first. If fromState holds
     * positions 2 and 5, position 2 is moved, then cleared from toState when 5 is moved, so only 5
     * ends up checked.
     */
    public void transferState(Enum fromState, Enum toState)
    {
        if(!isMutable)
        {
            SparseBooleanArray array = getCheckedPositionsSparseArrayForState(fromState);
            // The positions are copied first because checkStatePosition deletes from this same
            // array through removeFromOtherStates.
            List<Integer> checkedPositions = new ArrayList<Integer>(array.size());
            for(int i=0; i<array.size(); i++) if(array.valueAt(i)) checkedPositions.add(array.keyAt(i));
            
            for(Integer position : checkedPositions) checkStatePosition(toState, position);
        }
        else
        {
            Set checkedObjects = getCheckedItemsObjectsSetForState(fromState);
            // Iterates over a copy because checkStateItem removes each object from this set.
            Iterator iterator = new HashSet(checkedObjects).iterator();
            while (iterator.hasNext()) checkStateItem(toState, iterator.next());
        }
        notifyDataSetChanged();
    }
}
