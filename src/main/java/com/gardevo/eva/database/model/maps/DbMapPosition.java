/*
 * Places one item at a row and column cell, and each constructor sets exactly one target: a
 * building, room or alarm sector, or a detailed map. The remaining references stay null, so code
 * that reads a position must check which one is set. The detailed map link is the field that
 * DbFDDetailedMap's foreign collection follows back from map to positions.
 */
package com.gardevo.eva.database.model.maps;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Db object to keep the mapping between the database tables and the application.
 */
@DatabaseTable
public class DbMapPosition extends EvaDbBaseObject {

    /**
     * Column name constants.
     */
    public static final String CN_BUILDING_SECTOR = "building_sector_id";
    public static final String CN_ROOM_SECTOR = "room_sector_id";
    public static final String CN_ALARM_SECTOR = "alarm_sector_id";
    public static final String CN_FDP_ID = "fdp_id";
    public static final String CN_DETAILED_MAP = "detailed_map_id";

    public static final String CN_ROW  = "row";
    public static final String CN_COL  = "col";

    @DatabaseField(columnName = CN_FDP_ID)
    public String fdpID;

    @DatabaseField(columnName = CN_ROW)
    public int row;

    @DatabaseField(columnName = CN_COL)
    public int col;

    @DatabaseField(foreign = true, columnName = CN_BUILDING_SECTOR)
    public DbBuildingSector buildingSector;

    @DatabaseField(foreign = true, columnName = CN_ROOM_SECTOR)
    public DbRoomSector roomSector;

    @DatabaseField(foreign = true, columnName = CN_ALARM_SECTOR)
    public DbAlarmSector alarmSector;

    /**
     * Without foreignAutoRefresh, ORMLite fills only the map's id when reading a position, so its
     * other fields stay empty until the map is refreshed.
     */
    @DatabaseField(foreign = true, columnName = CN_DETAILED_MAP)
    public DbFDDetailedMap detailedMap;

    /**
     * Empty constructor needed for ORMLite.
     */
    public DbMapPosition() { }

    /**
     * Arguments are taken column first, then row, the reverse of the order the fields are declared
     * in, so callers must pass them in that order.
     */
    public DbMapPosition(DbBuildingSector buildingSector, int col, int row) {

        this.buildingSector = buildingSector;
        this.col = col;
        this.row = row;
    }

    public DbMapPosition(DbAlarmSector alarmSector, int col, int row) {

        this.alarmSector = alarmSector;
        this.col = col;
        this.row = row;
    }

    public DbMapPosition(DbRoomSector roomSector, int col, int row) {

        this.roomSector = roomSector;
        this.col = col;
        this.row = row;
    }

    /**
     * Reads the plan id from detailedMap straight away, so a null map throws a
     * NullPointerException. The id is copied once at construction, so later changes to the map's
     * plan id are not reflected in fdpID.
     */
    public DbMapPosition(DbFDDetailedMap detailedMap, int col, int row) {

        this.detailedMap = detailedMap;
        this.fdpID = detailedMap.fireDepartmentPlanId;

        this.col = col;
        this.row = row;
    }

}
