package com.gardevo.eva.database.model.sectors;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * This class stores sectors of FLS. It could be a building, an alarm zone or a room (number,
 * alarm/room
 * category or area)<br/>
 * Every sector has a name and optional description.<br/>
 * In case of a room: it is allways inside its alarm(failed) zone and its building.
 * In case of a alarm-failedZone: it is allways inside its building.
 */
public abstract class AbsSector extends EvaDbEntity implements Serializable {

    /**
     * Column names shared by all sector tables; subclasses map their own fields onto them.
     */
    public static final String CN_NAME = "name";

    public static final String CN_SECTOR_COORDINATES           = "sector_coordinates";
    public static final String CN_DESCRIPTION                  = "description";
    public static final String CN_PARENT_BUILDING              = "parent_building_id";
    public static final String CN_PARENT_ALARM                 = "parent_alarm_id";
    public static final String CN_UPDATED_AT = "updated_at";

    @DatabaseField(columnName = CN_SECTOR_COORDINATES, foreign = true)
    public DbAlarmCoordinates sectorCoordinates;

    public AbsSector() {
        super();
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * The chain getters return the sector at that level: the sector itself at its own level, its
     * parent above it, null below it.
     */
    public abstract AbsSector getChainBuildingSector();

    public abstract AbsSector getChainAlarmSector();

    public abstract AbsSector getChainRoomSector();

    @Override
    public String toString() {
        // Returns the name as is, so it can be null.
        return getName();
    }
}
