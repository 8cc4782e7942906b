/*
 * Maps a route map document with its key, name, description, downloaded and available flags, and
 * timestamps. It records the building, room and alarm sector it belongs to as plain id strings
 * rather than foreign references. It also supplies the name suffixes and path segments for the
 * front and back sides of a document, stored locally or fetched online.
 */
package com.gardevo.eva.database.model.maps;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbRouteMap extends EvaDbEntity {

    public static final String CN_NAME = "name";
    public static final String CN_DESCRIPTION = "description";

    // local catalogue path
    public static final String FRONT_SITE = "_front.pdf";
    /**
     * The local names are suffixes that end in the file extension, while the online ones are
     * slash-delimited path segments, so the two sets cannot be swapped for one another.
     */
    public static final String BACK_SITE = "_back.pdf";

    // online catalogue path
    public static final String FRONT_SITE_ONLINE = "/front/";
    public static final String BACK_SITE_ONLINE = "/back/";

    public static final String CN_BUILDING_SECTOR_ID = "building_sector_id";
    public static final String CN_ROOM_SECTOR_ID = "room_sector_id";
    public static final String CN_ALARM_SECTOR_ID = "alarm_sector_id";

    public static final String CN_IS_DOWNLOADED = "is_downloaded";
    public static final String CN_IS_AVAILABLE = "is_available";

    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_UPDATED_AT = "updatedAt";

    @DatabaseField
    public String key;

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String descr;

    @DatabaseField(columnName = CN_IS_DOWNLOADED)
    public boolean isDownloaded;

    @DatabaseField(columnName = CN_IS_AVAILABLE)
    public boolean isAvailable;

    /**
     * Unlike DbMapPosition, these sector columns hold id strings, so ORMLite never loads the
     * sector objects and nothing ties the values to existing sector rows.
     */
    @DatabaseField(columnName = CN_BUILDING_SECTOR_ID)
    public String buildingSector;

    @DatabaseField(columnName = CN_ROOM_SECTOR_ID)
    public String roomSector;

    @DatabaseField(columnName = CN_ALARM_SECTOR_ID)
    public String alarmSector;

    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    /**
     * Returns null for every type, so no relation class is linked to a route map.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        return null;
    }
}
