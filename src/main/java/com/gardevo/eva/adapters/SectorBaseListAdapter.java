/*
 * Holds a list of sector map entries for an Android list view, keeps a per-building count of the
 * non-building entries it holds, and builds each row as a SectorListCell. The getFilter method
 * runs ORMLite queries against the sector map table. The results then replace the list through
 * setData, which clears the counts and inserts each entry again. The constructor's type classes
 * decide both the view-type indices and which sector kinds the filter queries include. The parent
 * field limits filter results to one building, and counts supplied through
 * setNestedSectorsCountersFromOutside are what the cells show.
 */
package com.gardevo.eva.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.gardevo.eva.adapters.checkable.CheckableItemsBaseAdapter;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.SectorListCell;
import com.gardevo.eva.widgets.SectorListCell_;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores rows in data and keeps nestedSectorsCounters_account in step with each insert and remove,
 * so every change must go through those methods rather than through data directly.
 */
public class SectorBaseListAdapter<T extends DbSectorsMapEntry> extends CheckableItemsBaseAdapter implements Filterable, Iterable<T> {

    public final ArrayList<T> data;
    public final EVADatabaseHelper helper;
    public final Context context;
    /**
     * LinkedHashSet keeps the constructor's type classes in first-seen order and drops duplicates,
     * so each class gets a stable view-type index.
     */
    public final Set<Class> mTypes = new LinkedHashSet<Class>();
    /**
     * Fixed once in the constructor; getItemViewType returns an index into this array.
     */
    public final Object[] typesArray;
    /**
     * When set, the filter query keeps only rows whose building_sector_id equals this entry's
     * building.
     */
    public DbSectorsMapEntry parent;

    /**
     * Keyed by list item and mapped to a Boolean; getView reads it only when non-null and the key
     * is present, otherwise a row has no child.
     */
    public Map buildingSectorHasChild;
    /**
     * Count of non-building entries per buildingSector key, e.g. two alarm rows under the same
     * building give that building the value 2.
     */
    public Map nestedSectorsCounters_account = new HashMap();
    /**
     * Counts handed in from elsewhere; these, not the account counts, are what building rows show.
     */
    public Map nestedSectorsCounters_outside = new HashMap();

    /**
     * Any item listed here is drawn with showItem set to false.
     */
    public List expandedEntries = new ArrayList<T>();
    public boolean fromSearch = false;
    public boolean fromTreeView = false;

    /**
     * Enables mutable multi-choice checking in the superclass and records the accepted entry
     * classes, which later drive view types and filter clauses.
     */
    public SectorBaseListAdapter(Context c, EVADatabaseHelper helper, Class... type) {
        super();
        context = c;
        this.helper = helper;
        data = new ArrayList<T>();
        setIsMutable(true);
        setMultiChoice(true);
        mTypes.addAll(Arrays.asList(type));
        typesArray = mTypes.toArray();
    }

    public void setParentBuildingSector(DbSectorsMapEntry parent) {
        this.parent = parent;
    }

    public void insert(Collection<T> elements) {
        if (elements != null) {
            for (T element : elements)
                insert(element);
        }
    }

    public void insert(T sector) {
        // binarySearch needs the entries to be Comparable; a non-negative result means an equal
        // entry is already held, so duplicates are skipped.
        int position = Collections.binarySearch(data, sector);
        if (position < 0) {
            // Appends at the end rather than at the insertion point, so order follows the incoming
            // collection, such as the query's building, alarm, room ordering.
            data.add(sector);
            if (!sector.isBuildingSector()) {
                Integer count = (Integer) nestedSectorsCounters_account.get(sector.buildingSector);
                nestedSectorsCounters_account.put(sector.buildingSector, count != null ? ++count : 1);
            }
        }
    }

    public void insertPos(T sector) {
        int position = Collections.binarySearch(data, sector);
        if (position < 0) {
            // Turns the binarySearch result into its insertion point, e.g. -3 becomes index 2, so
            // the list stays sorted.
            data.add((-position) - 1, sector);
            if (!sector.isBuildingSector()) {
                Integer count = (Integer) nestedSectorsCounters_account.get(sector.buildingSector);
                nestedSectorsCounters_account.put(sector.buildingSector, count != null ? ++count : 1);
            }
        }
    }

    /**
     * Resets the counts together with the rows, so they are rebuilt from the new elements alone;
     * null leaves the adapter empty.
     */
    public void setData(List<T> elements) {
        data.clear();
        nestedSectorsCounters_account.clear();
        if (elements != null) {
            insert(elements);
        }
    }

    public void unCheckAllItem() {
        for (T item : (List<T>) getCheckedItems()) {
            // Takes each checked item out of the superclass's checked set.
            checkedItemsObjectsSet.remove(item);
        }
    }

    public void addAll(Collection<T> collection) {
        insert(collection);
    }

    public void addItem(T item) {
        insert(item);
    }

    public void addItemPos(T item) {
        insertPos(item);
    }

    public boolean removeItem(T object) {
        if (object == null) return false;
        if (!data.contains(object)) return false;

        // Drops the building's count first, so the child removals below find no count to
        // decrement.
        if (object.isBuildingSector()) {
            nestedSectorsCounters_account.remove(object.buildingSector);
        }
        // Removing a building or alarm row also removes the rows after it that belong to it: rows
        // of the same building, or rows of the same alarm and building; null rows are removed too.
        if (object.isBuildingSector() || object.isAlarmSector()) {
            int position = data.indexOf(object);
            for (int i = position + 1; i < data.size(); i++) {
                DbSectorsMapEntry o = (DbSectorsMapEntry) data.get(i);
                if (o == null ||
                        ((object.isBuildingSector() && object.buildingSector.equals(o.buildingSector)) ||
                                (object.isAlarmSector() && object.alarmSector.equals(o.alarmSector) && object.buildingSector.equals(o.buildingSector)))) {
                    remove(i);
                    // the following entry has shifted into this position
                    i--;
                }
            }
        }
        // Removes the entry itself last, after its dependants, through the counting remove.
        return remove(object);
    }

    /**
     * Decrements the building's count for non-building entries but never below zero, and only when
     * a count exists.
     */
    public final boolean remove(T object) {
        if (!object.isBuildingSector()) {
            Integer count = (Integer) nestedSectorsCounters_account.get(object.buildingSector);
            if (count != null && count > 0) {
                nestedSectorsCounters_account.put(object.buildingSector, count - 1);
            }
        }
        return data.remove(object);
    }

    /**
     * Same count bookkeeping as remove(T), but by index, so callers walking the list can adjust
     * their own index.
     */
    public final void remove(int position) {
        DbSectorsMapEntry entry = (DbSectorsMapEntry) data.remove(position);
        if (!entry.isBuildingSector()) {
            Integer count = (Integer) nestedSectorsCounters_account.get(entry.buildingSector);
            if (count != null && count > 0) {
                nestedSectorsCounters_account.put(entry.buildingSector, count - 1);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return mTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Matches the exact runtime class, so a subclass of a registered type is not found.
        Class objectType = getItem(position).getClass();
        // Iterate through array to find type
        for (int i = 0; i < typesArray.length; i++) {
            if (objectType.equals(typesArray[i])) {
                return i;
            }
        }
        // Return unknown type index (-1)
        return -1;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return (T) data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view only when it is already a SectorListCell, otherwise builds a
        // new cell.
        SectorListCell cell = null;
        if (convertView instanceof SectorListCell)
            cell = (SectorListCell) convertView;
        else
            cell = SectorListCell_.build(context);

        T item = (T) getItem(position);

        // passo allora i dati alla cella
        boolean isCheckedItem = isCheckedItem(item);
        // Only building rows get a nested count, taken from the outside map; it stays null when
        // that building has no entry.
        Integer numberOfNestedSectors = null;
        if (item.isBuildingSector()) {
            numberOfNestedSectors = (Integer) nestedSectorsCounters_outside.get(item.buildingSector);
        }
        boolean hasChild = false;
        if ((buildingSectorHasChild != null) && buildingSectorHasChild.keySet().contains(item)) {
            hasChild = ((Boolean) buildingSectorHasChild.get(item)).booleanValue();
        }
        boolean showItem = !expandedEntries.contains(item);
        cell.setData(this, item, isCheckedItem, numberOfNestedSectors, hasChild, fromSearch, fromTreeView, showItem);

        return cell;
    }

    public int indexOf(T sector) {
        return data.indexOf(sector);
    }

    @Override
    public int indexOf(Object o) {
        return indexOf((T) o);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                try {
                    // The sector map DAO returns the list rows; the building, alarm and room DAOs
                    // only supply the id subqueries matched by name.
                    EVABaseDaoImpl<T, String> dao = (EVABaseDaoImpl<T, String>) helper.getDao(DbSectorsMapEntry.class);
                    EVABaseDaoImpl<DbBuildingSector, String> buildingDao = (EVABaseDaoImpl<DbBuildingSector, String>) helper.getDao(DbBuildingSector.class);
                    EVABaseDaoImpl<DbAlarmSector, String> alarmDao = (EVABaseDaoImpl<DbAlarmSector, String>) helper.getDao(DbAlarmSector.class);
                    EVABaseDaoImpl<DbRoomSector, String> roomDao = (EVABaseDaoImpl<DbRoomSector, String>) helper.getDao(DbRoomSector.class);
                    String search = constraint != null ? constraint.toString().trim() : null;

                    // The first query, with relatives, also pulls in alarm rows whose rooms match
                    // the search.
                    QueryBuilder<T, String> queryBuilder = getQueryBuilderForMatch(true, dao, buildingDao, alarmDao, roomDao, search);

                    LogWrapper.d("FILTER SECTORS", "WithRelatives: " + queryBuilder.prepareStatementString());
                    List<T> sectorsWithRelatives = queryBuilder.query();

                    // With a search, a second, strict query finds the rows that really match. When
                    // the counts differ, each row is flagged for highlight by whether it is in the
                    // strict result. When they are equal, highlight is left as it was.
                    if (search != null) {
                        queryBuilder = getQueryBuilderForMatch(false, dao, buildingDao, alarmDao, roomDao, search);
                        LogWrapper.d("FILTER SECTORS", queryBuilder.prepareStatementString());
                        List<T> items = queryBuilder.query();
                        if (sectorsWithRelatives.size() != items.size()) {
                            for (T se: sectorsWithRelatives) se.highlight = items.contains(se);
                        }
                    }

                    int count = sectorsWithRelatives != null ? sectorsWithRelatives.size() : 0;

                    results.values = sectorsWithRelatives;
                    results.count = count;
                } catch (Throwable throwable) {
                    // Any failure, including SQLException, is rethrown unchecked instead of
                    // producing empty results.
                    throw new RuntimeException(throwable);
                }
                return results;
            }

            public final QueryBuilder<T, String> getQueryBuilderForMatch(boolean isWithRelatives, EVABaseDaoImpl<T, String> sectorDao, EVABaseDaoImpl<DbBuildingSector, String> buildingDao, EVABaseDaoImpl<DbAlarmSector, String> alarmDao, EVABaseDaoImpl<DbRoomSector, String> roomDao, String search) throws SQLException {
                // Ordering by building, then alarm, then room puts each building row before its
                // alarm and room rows, which is the order removeItem relies on when it scans
                // forward.
                QueryBuilder<T, String> mainDaoBuilder = sectorDao.queryBuilder().
                        orderBy("building_sector_id", true).
                        orderBy("alarm_sector_id", true).
                        orderBy("room_sector_id", true);

                // ORMLite's and(n) and or(n) join the last n clauses added, so clause order here
                // matters.
                Where<T, String> where = mainDaoBuilder.where();
                int whereCount = 0;
                // Building rows are those whose building matches and whose alarm and room columns
                // are both null.
                if (mTypes.contains(DbBuildingSector.class)) {
                    where.in("building_sector_id",
                            setSearchCondition(buildingDao.queryBuilder(), search).
                                    selectColumns("_id"));
                    where.isNull("alarm_sector_id");
                    where.isNull("room_sector_id");
                    where.and(3);
                    whereCount++;
                }
                if (mTypes.contains(DbAlarmSector.class)) {
                    where.in("alarm_sector_id",
                            setSearchCondition(alarmDao.queryBuilder(), search).
                                    selectColumns("_id"));
                    // In the strict query, alarm rows must have no room; with relatives, rooms
                    // under a matching alarm are kept too.
                    if (!isWithRelatives) {
                        where.isNull("room_sector_id").and(2);
                    }
                    whereCount++;
                }
                if (mTypes.contains(DbRoomSector.class)) {
                    where.in("room_sector_id",
                            setSearchCondition(roomDao.queryBuilder(), search).
                                    selectColumns("_id"));
                    whereCount++;
                    // Also adds alarm rows (room null) whose alarm is the parent of a matching
                    // room, so a matching room brings its alarm along.
                    if (isWithRelatives) {
                        where.in("alarm_sector_id",
                                setSearchCondition(roomDao.queryBuilder(), search).
                                        selectColumns("parent_alarm_id")).
                                isNull("room_sector_id").
                                and(2);
                        whereCount++;
                    }
                }
                // ORs the per-type groups, e.g. all three types with relatives give whereCount 4
                // and or(4).
                if (whereCount > 1) where.or(whereCount);

                if (parent != null) {
                    // The parent condition is ANDed onto the whole OR group; with no type groups
                    // it stands alone.
                    if (whereCount > 0) where.and();
                    where.eq("building_sector_id", parent.buildingSector._id);
                }
                return mainDaoBuilder;
            }

            // With a null search the subquery has no condition and selects every id. Otherwise the
            // text is bound as a SelectArg wrapped as a substring pattern, e.g. "kit" becomes
            // "%kit%".
            public QueryBuilder setSearchCondition(QueryBuilder qb, String search) throws SQLException {
                if (search != null) {
                    qb.where().like("name",
                            new SelectArg(String.format("%%%s%%", search)));
                }
                return qb;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // An empty or null result clears the list and invalidates it rather than just
                // signalling a change.
                if (results != null && results.count > 0) {
                    setData((List<T>) results.values);
                    notifyDataSetChanged();
                } else {
                    setData(null);
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Iterator<T> iterator() {
        // Reads through getCount and getItem on each call, so it sees the live list; removal is
        // not supported.
        return new Iterator<T>() {
            public int position = 0;

            @Override
            public boolean hasNext() {
                return position < getCount();
            }

            @Override
            public T next() {
                return (T) getItem(position++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Forwards to the superclass listener, if any, with the item's current index (-1 if it is no
     * longer held).
     */
    public void onSecondaryActionClicked(int actionId, T item, boolean checked) {
        if (listener != null) {
            listener.onSecondaryAreaClicked(actionId, this, item, indexOf(item), checked);
        }
    }

    public List<T> getItems() {
        // Returns a new list, so callers can change it without touching the adapter's rows.
        return new ArrayList<T>(data);
    }

    public Map getNestedSectorsCounter() {
        // Returns the live map, not a copy.
        return nestedSectorsCounters_account;
    }

    /**
     * Copies the entries into the adapter's own map, so later changes to the argument are not
     * seen.
     */
    public void setNestedSectorsCountersFromOutside(Map nestedSectorsCounters_outside){
        this.nestedSectorsCounters_outside.clear();
        this.nestedSectorsCounters_outside.putAll(nestedSectorsCounters_outside);
    }

}
