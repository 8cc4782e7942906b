/*
 * Base for every sector tree node: a database map entry plus flags for loaded state and children.
 * The three getters are unchecked casts, so calling one that does not match the runtime type
 * throws ClassCastException.
 */
package com.gardevo.eva.model;

import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;

public abstract class SectorsMapEntryData {

    public DbSectorsMapEntry sectorsMapEntry;
    /**
     * Starts false; only room nodes set it true in their constructor.
     */
    public boolean isLoaded = false;
    public boolean hasChildren;

    public SectorsMapEntryData(DbSectorsMapEntry sectorsMapEntry, boolean hasChildren) {
        this.sectorsMapEntry = sectorsMapEntry;
        this.hasChildren = hasChildren;
    }

    public DbSectorsMapEntry getMapEntry() {
        return sectorsMapEntry;
    }

    public BuildingSectorData getBuildingSectorData() {
        return (BuildingSectorData) this;
    }

    public BuildingSectorData.AlarmSectorData getAlarmSectorData() {
        return (BuildingSectorData.AlarmSectorData) this;
    }

    public BuildingSectorData.RoomSectorData getRoomSectorData() {
        return (BuildingSectorData.RoomSectorData) this;
    }
}
