/*
 * Queries a sector map of building, alarm and room rows through ORMLite DAOs taken from the
 * database helper, and turns such rows into grid cells inside a ViewGroup. Each row's level is set
 * by which of building_sector_id, alarm_sector_id and room_sector_id are null, so most queries
 * choose a level with isNull and isNotNull filters. Most queries also sort by building, alarm and
 * room sort key descending, then by name ignoring case. populateAlarmCreateSectorsLayout first
 * fills mapAlarms and mapRooms, then calls the startNew methods, which read those maps and set
 * curBuilding and curAlarm; the maps must be filled before those methods run. Route map lookup
 * tries room sectors first, then alarm sectors, then building sectors.
 */
package com.gardevo.eva.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.database.model.relation.LnkAlarmSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkBuildingSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkRoomSector_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.model.SectorsMapEntryData;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.SectorGridCellNew;
import com.gardevo.eva.widgets.SectorGridCellNew_;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class SectorsController {

    /**
     * Log tag passed to LogWrapper by getRouteMaps and the two triple methods.
     */
    public final String TAG = "SectorsController";

    /**
     * Page size used whenever an offset is given: an offset of 20 returns at most rows 21 to 30 of
     * the sorted result.
     */
    public final long MAX_OFFSET_LIMIT = 10;

    public final EVADatabaseHelper helper;
    public LayoutInflater layoutInflater;
    public Mode mode;
    public SectorGridCellNew.OnCloseClickListener onCloseClickListenerNew;
    /**
     * Alarm sector of the last alarm cell made; set in startNewAlarmNew and cleared when a
     * building-only row is laid out. populate never resets it, so it keeps its value from the
     * previous call.
     */
    public DbAlarmSector curAlarm;
    /**
     * Filled by the first pass of populate: building sector to the number of alarm rows counted
     * under it. mapRooms does the same from alarm sector to room rows. The maps are raw, so values
     * are cast back to Integer when read.
     */
    public HashMap mapAlarms;
    public HashMap mapRooms;
    /**
     * Building sector of the last building cell made; set only in startNewBuildingNew and also
     * kept between calls to populate.
     */
    public DbBuildingSector curBuilding;

    // Maps a raw result row to its first column.
    public RawRowMapper<String> mapper = new RawRowMapper<String>() {
        @Override
        public String mapRow(String[] columnNames, String[] resultColumns) {
            return resultColumns[0];
        }
    };

    /**
     * The helper is the only source of DAOs for every query below.
     */
    public SectorsController(EVADatabaseHelper h) {
        this.helper = h;
    }

    /**
     * Counts every row under the building that has an alarm sector, room rows included, because
     * room_sector_id is not filtered; the long count is cast to int.
     */
    public int loadSectorsCountForBuilding(DbBuildingSector sectr) throws SQLException {
        Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

        return (int) dao.queryBuilder().where().eq("building_sector_id", sectr._id).and().isNotNull("alarm_sector_id").countOf();
    }

    /**
     * Returns the first alarm-level row for the sector, or null. Null comes back both when no row
     * matches and when the query throws, since every Throwable is caught.
     */
    public DbSectorsMapEntry loadDataForAlarmSector(DbAlarmSector alarmSector) {
        try {
            Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

            return dao.queryBuilder()
                    .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                    .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                    .where().in("alarm_sector_id", alarmSector).and().isNotNull("building_sector_id")
                    .and().isNotNull("alarm_sector_id").and().isNull("room_sector_id")
                    .queryForFirst();

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the building-level row for the sector, meaning both alarm and room ids are null, or
     * null if none is found or the query fails.
     */
    public DbSectorsMapEntry loadDataForBuildingSector(DbBuildingSector buildingSector) {
        try {
            Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

            return dao.queryBuilder()
                    .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                    .where().in("building_sector_id", buildingSector).and().isNotNull("building_sector_id")
                    .and().isNull("alarm_sector_id").and().isNull("room_sector_id")
                    .queryForFirst();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lists the room-level rows under the alarm sector in display order; returns null on any
     * failure instead of throwing.
     */
    public List loadRoomsForAlarmSector(DbAlarmSector alarmSector) {
        try {
            Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

            return dao.queryBuilder()
                    .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                    .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                    .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                    .where().in("alarm_sector_id", alarmSector).and().isNotNull("building_sector_id")
                    .and().isNotNull("alarm_sector_id").and().isNotNull("room_sector_id")
                    .query();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lists the alarm-level rows (room id null) under the building sector; returns null on any
     * failure.
     */
    public List loadAlarmsForBuildingSector(DbBuildingSector sectr) {
        try {
            Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

            return dao.queryBuilder()
                    .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                    .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                    .where().in("building_sector_id", sectr).and().isNotNull("building_sector_id")
                    .and().isNotNull("alarm_sector_id").and().isNull("room_sector_id")
                    .query();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Loads the next level below the given entry: a building entry yields its alarm rows and an
     * alarm entry yields its room rows. Building is tested first, and any other entry, such as a
     * room, yields null.
     */
    public List loadSector(SectorsMapEntryData sectorsMapEntryData) {

        if (sectorsMapEntryData.getMapEntry().isBuildingSector()) {
            return loadAlarmsForBuildingSector(sectorsMapEntryData.getMapEntry().buildingSector);
        } else if (sectorsMapEntryData.getMapEntry().isAlarmSector()) {
            return loadRoomsForAlarmSector(sectorsMapEntryData.getMapEntry().alarmSector);
        }

        return null;
    }

    /**
     * Creates a new controller on each call, so the layout state in the fields is never shared
     * between callers.
     */
    public static SectorsController getInstance(EVADatabaseHelper helper) {
        return new SectorsController(helper);
    }

    /**
     * Lists alarm and room rows under the building. An offset of -1 returns them all; any other
     * offset returns one page of MAX_OFFSET_LIMIT rows.
     */
    public List loadSectorsForBuilding(DbBuildingSector buildingSector, long lastItemOffset) throws SQLException {
        Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);
        QueryBuilder<DbSectorsMapEntry, Integer> qb = dao.queryBuilder();
        qb.orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().eq("building_sector_id", buildingSector._id).and().isNotNull("alarm_sector_id");

        if (lastItemOffset != -1L) {
            qb.offset(lastItemOffset).limit(MAX_OFFSET_LIMIT);
        }
        return qb.query();
    }

    /**
     * Uses only the first link row found for the alarm's linking id, then reloads the building
     * sector by that row's _id. Returns null when the alarm is null or has no link.
     */
    public DbBuildingSector loadBuildingSectorForAlarm(DbAlarm alarm) throws SQLException {
        List<LnkBuildingSector_Alarm> bSectorsList;
        Dao<LnkBuildingSector_Alarm, Integer> dao;

        if (alarm == null)
            return null;

        dao = helper.getDao(LnkBuildingSector_Alarm.class);
        bSectorsList = dao
                .queryBuilder()
                .where()
                .eq("entity_id", alarm.getLinkingId())
                .query();

        if ((bSectorsList != null) && (!bSectorsList.isEmpty())) {
            return helper.getDao(DbBuildingSector.class).queryBuilder().where().eq("_id", bSectorsList.get(0).getRelatedEntity()._id).queryForFirst();
        } else {
            return null;
        }
    }

    /**
     * Returns the building-level rows whose building_id is in the alarm type's list. alarmType
     * itself must not be null.
     */
    public List loadAllBuildings(DbAlarmType alarmType) throws SQLException {
        Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

        // Keeps the array when it has entries and otherwise uses a new empty one, so a null array
        // never reaches in().
        String[] buildingIds = (alarmType.buildingIds != null && alarmType.buildingIds.length != 0) ? alarmType.buildingIds : new String[]{};

        return dao.queryBuilder()
                .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().in("building_id", buildingIds).and().isNotNull("building_sector_id")
                .and().isNull("alarm_sector_id").and().isNull("room_sector_id").query();
    }

    /**
     * Uses the same filter as loadAllBuildings but only counts; the orderBy calls have no effect
     * on a count.
     */
    public boolean hasAlarmTypeBuildings(DbAlarmType alarmType) throws SQLException {
        Dao<DbSectorsMapEntry, Integer> dao = helper.getDao(DbSectorsMapEntry.class);

        String[] buildingIds = (alarmType.buildingIds != null && alarmType.buildingIds.length != 0) ? alarmType.buildingIds : new String[]{};

        return dao.queryBuilder()
                .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().in("building_id", buildingIds).and().isNotNull("building_sector_id")
                .and().isNull("alarm_sector_id").and().isNull("room_sector_id").countOf() != 0;
    }


    /**
     * Each subquery selects the related sector ids linked to the alarm. The main filter matches
     * building rows of linked buildings whose alarm and room ids are null, alarm rows of linked
     * alarm sectors whose room id is null, and any row of a linked room sector.
     */
    public List loadSectorsForAlarm(DbAlarm alarm) throws SQLException {
        if (alarm == null)
            return new ArrayList();
        List<DbSectorsMapEntry> resultList;

        QueryBuilder<LnkBuildingSector_Alarm, ?> bSectorsQb = helper.getDao(LnkBuildingSector_Alarm.class).queryBuilder();
        // Uses the same linking id as the other two link queries, so all three describe the same
        // alarm.
        bSectorsQb.selectColumns("related_id").where().eq("entity_id", alarm.getLinkingId());

        QueryBuilder<LnkAlarmSector_Alarm, ?> aSectorsQb = helper.getDao(LnkAlarmSector_Alarm.class).queryBuilder();
        aSectorsQb.selectColumns("related_id").where().eq("entity_id", alarm.getLinkingId());

        QueryBuilder<LnkRoomSector_Alarm, ?> rSectorsQb = helper.getDao(LnkRoomSector_Alarm.class).queryBuilder();
        rSectorsQb.selectColumns("related_id").where().eq("entity_id", alarm.getLinkingId());

        resultList = helper.getDao(DbSectorsMapEntry.class).queryBuilder()
                .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().in("building_sector_id", bSectorsQb)
                .isNull("alarm_sector_id").isNull("room_sector_id").and(3)
                .or().in("alarm_sector_id", aSectorsQb)
                .isNull("room_sector_id").and(2)
                .or().in("room_sector_id", rSectorsQb)
                .query();

        // usedAlarms and usedRooms use equals through contains, so a sector reached by several
        // rows is added once.
        List<DbSectorsMapEntry> result = new ArrayList<>();
        List<DbAlarmSector> usedAlarms = new ArrayList<>();
        List<DbRoomSector> usedRooms = new ArrayList<>();

        // Local variable that hides the field; this method leaves the controller's layout state
        // untouched.
        DbBuildingSector curBuilding = null;

        for (DbSectorsMapEntry entry : resultList) {
            DbBuildingSector bSector = entry.buildingSector;
            DbAlarmSector aSector = entry.alarmSector;
            DbRoomSector rSector = entry.roomSector;

            // Only the first building seen becomes curBuilding. Rows before it are skipped, and
            // every later alarm or room is rebuilt under that building. Example: a single linked
            // room row (B1, A1, R1) yields (B1), then (B1, A1), then (B1, A1, R1), so its parents
            // are added ahead of it.
            if (bSector != null && curBuilding == null) {
                result.add(new DbSectorsMapEntry(bSector));
                curBuilding = bSector;
            }
            if (curBuilding != null && aSector != null && !usedAlarms.contains(aSector)) {
                result.add(new DbSectorsMapEntry(curBuilding, aSector));
                usedAlarms.add(aSector);
            }
            if (curBuilding != null && aSector != null && rSector != null && !usedRooms.contains(rSector)) {
                result.add(new DbSectorsMapEntry(curBuilding, aSector, rSector));
                usedRooms.add(rSector);
            }
        }

        return result;
    }

    /**
     * Rebuilds the rows for entries already on screen from their ids. Null entries are skipped,
     * and each entry is put in the list of the first of isBuildingSector, isAlarmSector or
     * isRoomSector that is true.
     */
    public List loadSectorsForUpdatedAlarm(List<DbSectorsMapEntry> openSectors) throws SQLException {
        List<Integer> bSIds = new ArrayList<>();
        List<Integer> aSIds = new ArrayList<>();
        List<Integer> rSIds = new ArrayList<>();

        for (DbSectorsMapEntry entry: openSectors) {
            if (entry != null) {
                if (entry.isBuildingSector())
                    bSIds.add(entry.buildingSector._id);
                else if (entry.isAlarmSector())
                    aSIds.add(entry.alarmSector._id);
                else if (entry.isRoomSector())
                    rSIds.add(entry.roomSector._id);
            }
        }

        // Same three-part filter as loadSectorsForAlarm, with id lists in place of subqueries.
        return helper.getDao(DbSectorsMapEntry.class).queryBuilder()
                .orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().in("building_sector_id", bSIds)
                .isNull("alarm_sector_id").isNull("room_sector_id").and(3)
                .or().in("alarm_sector_id", aSIds)
                .isNull("room_sector_id").and(2)
                .or().in("room_sector_id", rSIds)
                .query();
    }

    /**
     * Same filter as loadSectorsForUpdatedAlarm with caller-supplied ids; an offset of -1 disables
     * paging, and any other value limits the result to MAX_OFFSET_LIMIT rows.
     */
    public List loadSectorsForIds(List<Integer> bSIds, List<Integer> aSIds, List<Integer> rSIds, long lastItemOffset) throws SQLException {
        QueryBuilder<DbSectorsMapEntry, ?> qb = helper.getDao(DbSectorsMapEntry.class).queryBuilder();
        qb.orderBy("building_sort_key", false).orderByRaw("building_name COLLATE NOCASE")
                .orderBy("alarm_sort_key", false).orderByRaw("alarm_name COLLATE NOCASE")
                .orderBy("room_sort_key", false).orderByRaw("room_name COLLATE NOCASE")
                .where().in("building_sector_id", bSIds)
                .isNull("alarm_sector_id").isNull("room_sector_id").and(3)
                .or().in("alarm_sector_id", aSIds)
                .isNull("room_sector_id").and(2)
                .or().in("room_sector_id", rSIds);

        if (lastItemOffset != -1L) {
            qb.offset(lastItemOffset).limit(MAX_OFFSET_LIMIT);
        }

        return qb.query();
    }

    public void populateAlarmCreateSectorsLayout(Context context, ViewGroup parentLayout, List<DbSectorsMapEntry> sectorsList, Mode mode, SectorGridCellNew.OnCloseClickListener onRemoveClickListener) {

        // Uses 1000 as the cell limit.
        populateAlarmCreateSectorsLayout(context, parentLayout, sectorsList, mode, onRemoveClickListener, 1000);
    }

    /**
     * Removes every child of parentLayout and rebuilds the cells from sectorsList, which is sorted
     * in place. The listener and mode are stored first because getSectorViewNew and every cell
     * read them.
     */
    public void populateAlarmCreateSectorsLayout(Context context, ViewGroup parentLayout, List<DbSectorsMapEntry> sectorsList, Mode mode, SectorGridCellNew.OnCloseClickListener onRemoveClickListener, int maxItems) {
        this.mode = mode;
        this.onCloseClickListenerNew = onRemoveClickListener;
        layoutInflater = LayoutInflater.from(context);
        parentLayout.removeAllViews();

        mapAlarms = new HashMap();
        mapRooms = new HashMap();

        // Sorts by buildingID alone. Collections.sort is stable, so rows of one building keep
        // their given order, and the passes below rely on parents coming before their children. A
        // null buildingID throws.
        Collections.sort(sectorsList, new Comparator<DbSectorsMapEntry>() {
            @Override
            public int compare(DbSectorsMapEntry entry1, DbSectorsMapEntry entry2) {
                return entry1.buildingID.compareTo(entry2.buildingID);
            }
        });

        DbBuildingSector beforeBuildingSector = null;
        DbAlarmSector beforeAlarmSector = null;

        int numAlarms = 0;
        int numRooms = 0;

        // Count alarm sectors per building sector and room sectors per alarm sector
        for (DbSectorsMapEntry entry : sectorsList) {
            if (entry.roomSector != null) {
                numRooms++;
                mapRooms.put(beforeAlarmSector, numRooms);
            } else {
                if (entry.alarmSector == null) {  //building sector
                    if (beforeBuildingSector != null) {
                        if (!beforeBuildingSector.equals(entry.buildingSector)) {
                            numAlarms = 0;
                            numRooms = 0;
                        }
                    }
                    beforeBuildingSector = entry.buildingSector;
                    beforeAlarmSector = null;
                } else {
                    numAlarms++; //alarm sector
                    if (beforeBuildingSector != null) {
                        if (!beforeBuildingSector.equals(entry.buildingSector)) {
                            // A change of building restarts the count at 1, because the current
                            // alarm row is the first one in the new building.
                            numAlarms = 1;
                        }
                    }
                    if (beforeAlarmSector != null) {
                        if (!beforeAlarmSector.equals(entry.alarmSector)) {
                            // A new alarm sector restarts the room count, so R rows after A2 would
                            // count from 1.
                            numRooms = 0;
                        }
                    }
                    beforeBuildingSector = entry.buildingSector;
                    mapAlarms.put(beforeBuildingSector, numAlarms);
                    beforeAlarmSector = entry.alarmSector;
                }
            }
        }

        // Counters are reused in the second pass as positions: how many alarms or rooms of the
        // current parent have been drawn so far.
        numAlarms = 0;
        numRooms = 0;
        int count = 0;

        for (DbSectorsMapEntry entry : sectorsList) {
            count++;
            // Only the first maxItems rows become cells; the counts in the maps still cover every
            // row.
            if (count > maxItems)
                break;
            if (entry.roomSector != null) {
                // A room row needs both parents, or the state exception below is thrown.
                if ((entry.alarmSector != null) && (entry.buildingSector != null)) {
                    // Parent cells are made on demand, so a room row whose building or alarm has
                    // no row of its own still gets parent cells above it.
                    boolean isNewBuildingSector = (curBuilding == null || !curBuilding.equals(entry.buildingSector));
                    boolean isNewAlarmSector = (curAlarm == null || !curAlarm.equals(entry.alarmSector));

                    if (isNewBuildingSector) {
                        startNewBuildingNew(parentLayout, entry, 0);
                        numAlarms = 0;
                        numRooms = 0;
                    }
                    if (isNewAlarmSector) {
                        Integer amountNum = (Integer) mapAlarms.get(curBuilding);
                        // True while the building has more alarms than have been drawn so far. It
                        // is passed as the alarm cell's first flag.
                        boolean mBuildingSector = ((amountNum != null) && (amountNum > numAlarms));
                        startNewAlarmNew(parentLayout, entry, mBuildingSector, numRooms);

                    }

                    numRooms++;
                    Integer intNum = (Integer) mapRooms.get(curAlarm);
                    Integer intNum_Buildings = (Integer) mapAlarms.get(curBuilding);

                    // Using the example above: R1 gives 2 > 1, so moreRooms is true; R2 gives 2 >
                    // 2, so it is false.
                    boolean moreRooms = ((intNum != null) && (intNum > numRooms));
                    boolean moreBuildings = ((intNum_Buildings != null) && (intNum_Buildings > numAlarms));

                    startNewRoomNew(parentLayout, entry, moreRooms, moreBuildings);

                } else {
                    throw new IllegalStateException("SectorsChain is not complete: " + entry);
                }
            } else {
                if (entry.alarmSector == null) {
                    // A building-only row ends the current alarm, so a later room row of an
                    // earlier alarm starts a new alarm cell.
                    curAlarm = null;
                    if (entry.buildingSector != null) {
                        startNewBuildingNew(parentLayout, entry, 0);
                        numAlarms = 0;
                        numRooms = 0;
                    } else {
                        throw new IllegalStateException("SectorsChain can't have all nulls.");
                    }
                } else {
                    if (entry.buildingSector == null) {
                        throw new IllegalStateException("SectorsChain is not complete: " + entry);
                    }
                    boolean isNewBuildingSector = (curBuilding == null || !curBuilding.equals(entry.buildingSector));

                    if (isNewBuildingSector) {
                        // numAlarms is passed before it is incremented, so the building cell's
                        // flag compares the total count against the alarms drawn before this one.
                        startNewBuildingNew(parentLayout, entry, numAlarms);
                    }

                    // Example: for A1 under B1 with mapAlarms {B1: 2}, numAlarms becomes 1 and
                    // moreBuildings is 2 > 1, which is true; for A2 it is 2 > 2, which is false.
                    numAlarms++;

                    Integer intNum_Buildings = (Integer) mapAlarms.get(curBuilding);
                    boolean moreBuildings = ((intNum_Buildings != null) && (intNum_Buildings > numAlarms));

                    startNewAlarmNew(parentLayout, entry, moreBuildings, 0);
                    numRooms = 0;
                }
            }
        }

        // Asks for a new layout pass once, after all cells have been added.
        parentLayout.requestLayout();
    }

    /**
     * Adds a room cell with flags already computed by the caller; it changes no controller state.
     */
    public void startNewRoomNew(ViewGroup parentLayout, DbSectorsMapEntry sector, boolean moreRooms, boolean moreBuildings) {
        SectorGridCellNew buildingView = getSectorViewNew(parentLayout.getContext());
        parentLayout.addView(buildingView);
        buildingView.setSectorData(sector, mode, moreRooms, moreBuildings);

    }

    /**
     * curAlarm is set before the lookup so mapRooms is read for this alarm. The third argument
     * goes through unchanged as the cell's first flag, and the second flag is true when the alarm
     * has more rooms than numRooms.
     */
    public void startNewAlarmNew(ViewGroup parentLayout, DbSectorsMapEntry sector, boolean moreRooms, int numRooms) {
        curAlarm = sector.alarmSector;
        SectorGridCellNew buildingView = getSectorViewNew(parentLayout.getContext());
        Integer intNum = (Integer) mapRooms.get(curAlarm);
        boolean moreBuildings = ((intNum != null) && (intNum > numRooms));

        parentLayout.addView(buildingView);
        buildingView.setSectorData(sector, mode, moreRooms, moreBuildings);

    }

    /**
     * Sets curBuilding before the lookup. The cell's first flag is always false, and the second is
     * true when the building has more alarms than numAlarms; for a new building with numAlarms 0,
     * it is true whenever the building has any alarms.
     */
    public void startNewBuildingNew(ViewGroup parentLayout, DbSectorsMapEntry sector, int numAlarms) {
        curBuilding = sector.buildingSector;
        SectorGridCellNew buildingView = getSectorViewNew(parentLayout.getContext());

        boolean moreBuildings = false;

        parentLayout.addView(buildingView);

        Integer intNum = (Integer) mapAlarms.get(curBuilding);
        moreBuildings = ((intNum != null) && (intNum > numAlarms));

        buildingView.setSectorData(sector, mode, false, moreBuildings);

    }

    /**
     * Attaches whatever listener is stored in onCloseClickListenerNew at the time, so cells made
     * before populate runs get the field's previous value.
     */
    public SectorGridCellNew getSectorViewNew(Context context) {
        SectorGridCellNew v = SectorGridCellNew_.build(context);
        v.setOnCloseClickListener(onCloseClickListenerNew);
        return v;
    }

    /**
     * Counts alarm sectors whose parent_building_id equals the building's _id; true when there is
     * at least one.
     */
    public boolean hasBuildingChilds(DbBuildingSector buildingSector) throws SQLException {

        return helper.getDao(DbAlarmSector.class)
                .queryBuilder().where().eq("parent_building_id", buildingSector._id).countOf() != 0;
    }

    /**
     * Tries each level in turn and stops at the first that gives route maps: room sectors if the
     * alarm has any, then alarm sectors if it has any, then building sectors only if the alarm's
     * location text is not empty. Ids are server ids from the link rows. A null alarm gives an
     * empty list.
     */
    public List<DbRouteMap> loadSectorIdsForAlarmRouteMap(DbAlarm alarm) throws SQLException {

        List<DbRouteMap> sectorsOfAlarm = new ArrayList<>();
        List<String> roomSectorsIds = new ArrayList<>();

        if (alarm == null) {return sectorsOfAlarm;}

        if (alarm.roomSectorsCount != 0) {
            QueryBuilder<LnkRoomSector_Alarm, ?> linkingObjQuery = helper.getDao(LnkRoomSector_Alarm.class).queryBuilder();
            linkingObjQuery.where().eq("entity_id", alarm.getLinkingId());
            for (LnkRoomSector_Alarm obj : linkingObjQuery.query()) {
                roomSectorsIds.add(obj.getRelatedEntityServerId());
            }

            sectorsOfAlarm = getRouteMaps(roomSectorsIds, "room_sector_id");

        }

        if ((sectorsOfAlarm == null || sectorsOfAlarm.isEmpty()) && alarm.alarmSectorsCount != 0) {
            List<String> alarmSectorsIds = new ArrayList<>();
            QueryBuilder<LnkAlarmSector_Alarm, ?> linkingObjQuery = helper.getDao(LnkAlarmSector_Alarm.class).queryBuilder();
            linkingObjQuery.where().eq("entity_id", alarm.getLinkingId());
            for (LnkAlarmSector_Alarm obj : linkingObjQuery.query()) {
                alarmSectorsIds.add(obj.getRelatedEntityServerId());
            }

            sectorsOfAlarm = getRouteMaps(alarmSectorsIds, "alarm_sector_id");
        }

        if (sectorsOfAlarm == null || sectorsOfAlarm.isEmpty()) {

            if (!TextUtils.isEmpty(alarm.location)) {
                List<String> bSectorsIds = new ArrayList<>();
                QueryBuilder<LnkBuildingSector_Alarm, ?> linkingObjQuery = helper.getDao(LnkBuildingSector_Alarm.class).queryBuilder();
                linkingObjQuery.where().eq("entity_id", alarm.getLinkingId());

                for (LnkBuildingSector_Alarm obj : linkingObjQuery.query()) {
                    bSectorsIds.add(obj.getRelatedEntityServerId());
                }

                sectorsOfAlarm =  getRouteMaps(bSectorsIds, "building_sector_id");
            }
        }

        return sectorsOfAlarm;
    }

    /**
     * Restricts route maps to the level of fieldName. Alarm level also requires a null room id;
     * building level requires null room and alarm ids; room level adds nothing. Each trailing
     * and() joins with the in() clause, and on failure the error is logged and an empty list is
     * returned.
     */
    public final List<DbRouteMap> getRouteMaps(List<String> ids, String fieldName) {
        List<DbRouteMap> sectorsOfAlarm = new ArrayList<>();

        try {
            final QueryBuilder<DbRouteMap, ?> qb = helper.getDao(DbRouteMap.class).queryBuilder();
            qb.orderByRaw("name COLLATE NOCASE");
            final Where<DbRouteMap, ?> where = qb.where();

            if (fieldName.equals("alarm_sector_id")) {
                where.isNull("room_sector_id").and();
            } else if (fieldName.equals("building_sector_id")) {
                where.isNull("room_sector_id").and().isNull("alarm_sector_id").and();
            }

            sectorsOfAlarm = where.in(fieldName, ids).query();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "sql", t);
        }
        return sectorsOfAlarm;
    }

    /**
     * Builds one triple per active alarm created by the owner, holding the related building, alarm
     * and room sectors. HashSet drops duplicates by equals and hashCode. If a failure happens
     * partway, it is logged and the triples built so far are returned.
     */
    public List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> getAlarmSectorTriple(String ownerId) {
        Set<DbBuildingSector> buildings;
        Set<DbAlarmSector> alarmSectors;
        Set<DbRoomSector> roomSectors;

        List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> list = new ArrayList<>();

        try {
            List<DbAlarm> alarms = helper.getAllMyCreatedActiveAlarms(ownerId);

            if (alarms != null) {
                for (DbAlarm alarm : alarms) {
                    buildings = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbBuildingSector.class, alarm));
                    alarmSectors = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbAlarmSector.class, alarm));
                    roomSectors = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbRoomSector.class, alarm));

                    Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>> t = new ImmutableTriple<>(buildings, alarmSectors, roomSectors);

                    list.add(t);
                }
            }

        } catch (Throwable t) {

            LogWrapper.e(TAG, "getOpenAlarms", t);
        }
        return list;
    }

    /**
     * Same as getAlarmSectorTriple, but for all active evacuation alarms, whoever the owner is.
     */
    public List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> getEvacuationSectorTriple() {
        Set<DbBuildingSector> buildings;
        Set<DbAlarmSector> alarmSectors;
        Set<DbRoomSector> roomSectors;

        List<Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>>> list = new ArrayList<>();

        try {
            List<DbAlarm> alarms = helper.getAllActiveEvacuationAlarms();

            if (alarms != null) {
                for (DbAlarm alarm : alarms) {
                    buildings = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbBuildingSector.class, alarm));
                    alarmSectors = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbAlarmSector.class, alarm));
                    roomSectors = new HashSet<>(helper.getRelatedOfTypeToEntityNotLocalized(DbRoomSector.class, alarm));

                    Triple<Set<DbBuildingSector>, Set<DbAlarmSector>, Set<DbRoomSector>> t = new ImmutableTriple<>(buildings, alarmSectors, roomSectors);

                    list.add(t);
                }
            }

        } catch (Throwable t) {

            LogWrapper.e(TAG, "getEvacuationTriple", t);
        }
        return list;
    }

    /**
     * Stored by populate and passed to every cell's setSectorData; no code in this class branches
     * on it.
     */
    public enum Mode {VIEW_ONLY, SELECT, REMOVE, ADD_ONLY}
}
