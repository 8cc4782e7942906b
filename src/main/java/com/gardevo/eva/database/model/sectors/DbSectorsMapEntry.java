/*
 * Stores one flattened row of the sector tree: a building sector alone, a building with an alarm
 * sector, or a building, alarm and room together. The constructors copy names, sort keys and the
 * building id out of the given sectors into their own columns, and the three foreign references
 * are refreshed automatically when a row is read. Which kind an entry is follows from which
 * references are non-null, and getName picks the name of the deepest level. Entries sort by the
 * internal _id of each level in turn.
 */
package com.gardevo.eva.database.model.sectors;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One entry of the sectors map: a building sector, optionally with an alarm sector and a room
 * sector inside it.
 */
@DatabaseTable
public class DbSectorsMapEntry extends EvaDbEntity implements Comparable<DbSectorsMapEntry>, Serializable {

    // ---- Attributes column names

    public static final String CN_ALARM_SORT_KEY  = "alarm_sort_key";
    public static final String CN_ROOM_SORT_KEY   = "room_sort_key";
    public static final String CN_ROOM_SECTOR     = "room_sector_id";
    public static final String CN_ROOM_NAME       = "room_name";
    public static final String CN_ALARM_SECTOR    = "alarm_sector_id";
    public static final String CN_ALARM_NAME      = "alarm_name";
    public static final String CN_BUILDING_SORT_KEY  = "building_sort_key";
    public static final String CN_BUILDING_SECTOR = "building_sector_id";
    public static final String CN_BUILDING_NAME    = "building_name";

    /**
     * Reuses the alarm sector's building_id column name, so both tables name this column alike.
     */
    public static final String CN_BUILDING_ID     = DbAlarmSector.CN_BUILDING_ID;

    // ---- Model attributes

    @DatabaseField(columnName = CN_BUILDING_ID)
    public String buildingID;

    @DatabaseField(columnName = CN_BUILDING_NAME)
    public String buildingName;

    @DatabaseField(columnName = CN_ALARM_NAME)
    public String alarmName;

    @DatabaseField(columnName = CN_ROOM_NAME)
    public String roomName;

    /**
     * Copied from the sector's sortKey at construction; nothing here updates it afterwards.
     */
    @DatabaseField(columnName = CN_BUILDING_SORT_KEY)
    public int                sortKeyBuilding;

    @DatabaseField(columnName = CN_ALARM_SORT_KEY)
    public int                sortKeyAlarm;

    @DatabaseField(columnName = CN_ROOM_SORT_KEY)
    public int                sortKeyRoom;

    /**
     * checkTree reports true only when this is 0.
     */
    @DatabaseField
    public int                treeCheck;

    /**
     * foreignAutoRefresh makes ORMLite load the full building row on read; with the alarm and room
     * columns it forms a unique combination, so the same triple is stored only once.
     */
    @DatabaseField(columnName = CN_BUILDING_SECTOR, foreign = true, foreignAutoRefresh = true,
            uniqueCombo = true)
    public DbBuildingSector buildingSector;

    @DatabaseField(columnName = CN_ALARM_SECTOR, foreign = true, foreignAutoRefresh = true,
            uniqueCombo = true)
    public DbAlarmSector      alarmSector;

    @DatabaseField(columnName = CN_ROOM_SECTOR, foreign = true, foreignAutoRefresh = true,
            uniqueCombo = true)
    public DbRoomSector       roomSector;

    // ---- Transient attributes

    public transient boolean highlight = false;

    // ---- Constructor

    public DbSectorsMapEntry() {
        super();
    }

    /**
     * buildingSector must be non-null, since its sortKey is read at once.
     */
    public DbSectorsMapEntry(final DbBuildingSector buildingSector) {
        super();
        this.buildingSector = buildingSector;
        this.sortKeyBuilding = buildingSector.sortKey;
        this.buildingName = buildingSector.getName();
        this.buildingID = buildingSector.id;
        // The alarm sort key gets the fixed value 999999999, while sortKeyRoom keeps its default
        // 0.
        this.sortKeyAlarm = 999999999;
    }

    public DbSectorsMapEntry(final DbBuildingSector buildingSector,
                             final DbAlarmSector alarmSector) {
        super();
        this.buildingSector = buildingSector;
        this.alarmSector = alarmSector;
        this.sortKeyBuilding = buildingSector.sortKey;
        this.sortKeyAlarm = alarmSector.sortKey;
        this.buildingName = buildingSector.getName();
        this.buildingID = buildingSector.id;
        this.alarmName = alarmSector.getName();
        // Here the room sort key gets 999999999 instead; both sectors must be non-null.
        this.sortKeyRoom = 999999999;
    }


    public DbSectorsMapEntry(final DbBuildingSector buildingSector, final DbAlarmSector alarmSector,
                             final DbRoomSector roomSector) {
        super();
        this.buildingSector = buildingSector;
        this.alarmSector = alarmSector;
        this.roomSector = roomSector;
        // All three sectors must be non-null; every sort key and name is copied from them, so no
        // fixed value is set.
        this.sortKeyBuilding = buildingSector.sortKey;
        this.sortKeyAlarm = alarmSector.sortKey;
        this.sortKeyRoom = roomSector.sortKey;
        this.buildingName = buildingSector.getName();
        this.buildingID = buildingSector.id;
        this.alarmName = alarmSector.getName();
        this.roomName = roomSector.getName();
    }

    // ---- Accessor

    public boolean isBuildingSector() {
        return isBuildingSectorAvailable() && !isAlarmSectorAvailable() && !isRoomSectorAvailable();
    }

    public boolean isAlarmSector() {
        return isBuildingSectorAvailable() && isAlarmSectorAvailable() && !isRoomSectorAvailable();
    }

    public boolean isRoomSector() {
        // An entry holding a building and a room but no alarm matches none of the three kinds.
        return isBuildingSectorAvailable() && isAlarmSectorAvailable() && isRoomSectorAvailable();
    }

    private boolean isBuildingSectorAvailable() {
        return buildingSector != null;
    }

    private boolean isAlarmSectorAvailable() {
        return alarmSector != null;
    }

    private boolean isRoomSectorAvailable() {
        return roomSector != null;
    }

    public String getName() {
        // Checked deepest first, so a full entry returns the room name; the building and room
        // without alarm case matches nothing and yields null.
        if (isRoomSector()) {
            return roomSector.getName();
        } else if (isAlarmSector()) {
            return alarmSector.getName();
        } else if (isBuildingSector()) {
            return buildingSector.getName();
        }
        return null;
    }

    public boolean checkTree() {
        return this.treeCheck == 0;
    }

    // ---- Equals, hashCode

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DbSectorsMapEntry that = (DbSectorsMapEntry) o;

        // Relies on each sector's own equals, so entries match when their sectors hold equal field
        // values, not only the same instances; names and sort keys are ignored.
        if (alarmSector != null ? !alarmSector.equals(that.alarmSector) : that.alarmSector != null)
            return false;
        if (buildingSector != null ? !buildingSector.equals(that.buildingSector) :
                that.buildingSector != null) return false;
        return roomSector != null ? roomSector.equals(that.roomSector) : that.roomSector == null;

    }

    @Override
    public int hashCode() {
        // Built from the same three sectors as equals, using their field-based hash codes.
        int result = buildingSector != null ? buildingSector.hashCode() : 0;
        result = 31 * result + (alarmSector != null ? alarmSector.hashCode() : 0);
        result = 31 * result + (roomSector != null ? roomSector.hashCode() : 0);
        return result;
    }

    // ---- Comparator

    public static Comparator<DbSectorsMapEntry> getComparator() {
        // Creates a new comparator on each call, which just delegates to the static compare.
        return new AscendingComparator();
    }

    public static class AscendingComparator implements Comparator<DbSectorsMapEntry> {

        @Override
        public int compare(final DbSectorsMapEntry group1, final DbSectorsMapEntry group2) {
            return DbSectorsMapEntry.compare(group1, group2);
        }
    }

    @Override
    public int compareTo(final DbSectorsMapEntry another) {
        return compare(this, another);
    }

    // Orders by building id, then alarm id, then room id; entries without a lower level come first
    public static int compare(final DbSectorsMapEntry lhs, final DbSectorsMapEntry rhs) {
        int result = 0;

        // If either entry or its building is null, result stays 0 and the two count as equal in
        // order.
        if (lhs != null && lhs.buildingSector != null && rhs != null && rhs.buildingSector != null) {
            EvaDbBaseObject lhsBuilding = lhs.buildingSector;
            EvaDbBaseObject rhsBuilding = rhs.buildingSector;
            // E.g. building _id 5 against 3 gives 2, so lhs sorts after; differing buildings end
            // the comparison here.
            result = lhsBuilding._id - rhsBuilding._id;
            if (result == 0) {
                // With the same building, a missing alarm sector decides at once with 1 or -1,
                // without comparing any ids.
                if (lhs.alarmSector != null && rhs.alarmSector == null) {
                    return 1;
                } else if (lhs.alarmSector == null && rhs.alarmSector != null) {
                    return -1;
                }
                // Both entries have alarm sectors here, since the mixed cases returned above.
                if (lhs.alarmSector != null) {
                    result = lhs.alarmSector._id - rhs.alarmSector._id;
                    if (result == 0) {
                        // The same rule one level down decides between an alarm-only entry and one
                        // with a room.
                        if (lhs.roomSector != null && rhs.roomSector == null) {
                            return 1;
                        } else if (lhs.roomSector == null && rhs.roomSector != null) {
                            return -1;
                        }
                        if (lhs.roomSector != null) {
                            // The room _id difference decides, e.g. 7 against 9 gives -2.
                            result = lhs.roomSector._id - rhs.roomSector._id;
                            return result;
                        }
                    }
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> aClass)
    {
        // No many-to-many link class exists for any entity type.
        return null;
    }
}
