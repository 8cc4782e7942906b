/*
 * A three-level tree of sector entries: a building lists its alarm sectors, each alarm sector
 * lists its room sectors and points back to its building, and each room points back to its alarm
 * sector. Constructors set only the parent link, so callers must add each child to its parent's
 * list themselves.
 */
package com.gardevo.eva.model;

import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;

import java.util.ArrayList;
import java.util.List;

public class BuildingSectorData extends SectorsMapEntryData {

    public List<AlarmSectorData> alarmSectors = new ArrayList<>();

    public BuildingSectorData(DbSectorsMapEntry sectorsMapEntry, boolean hasChildren) {
        super(sectorsMapEntry, hasChildren);
    }

    public static class RoomSectorData extends SectorsMapEntryData {

        public AlarmSectorData parent;

        public RoomSectorData(DbSectorsMapEntry sectorsMapEntry, AlarmSectorData alarmSectorData ) {
            super(sectorsMapEntry, false);
            parent = alarmSectorData;
            // Rooms are built with no children and marked loaded, so no further loading is ever
            // pending for them.
            isLoaded = true;
        }
    }

    public static class AlarmSectorData extends SectorsMapEntryData {

        public BuildingSectorData parent;

        public List<RoomSectorData> roomSectors = new ArrayList<>();

        public AlarmSectorData(DbSectorsMapEntry sectorsMapEntry, BuildingSectorData building) {
            super(sectorsMapEntry, false);
            parent = building;
        }

    }
}
