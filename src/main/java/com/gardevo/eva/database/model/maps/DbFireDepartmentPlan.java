/*
 * Maps a fire department plan: its key, name, description, grid size in rows and columns, and
 * status flags for default, existing, deleted and downloaded. It also records how many detailed
 * maps it has and when they were last synced. It holds no foreign collection of those maps;
 * detailed maps refer back to a plan by storing its id as a string.
 */
package com.gardevo.eva.database.model.maps;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbFireDepartmentPlan extends EvaDbEntity {

    public static final String CN_NAME = "name";
    public static final String CN_DESCRIPTION = "description";
    public static final String CN_DETAILED_MAPS_COUNT = "detailed_maps_count";
    public static final String CN_DETAILED_MAP_SYNC = "detailed_maps_sync";
    public static final String CN_IS_DEFAULT = "is_default";
    public static final String CN_IS_EXISTING = "is_existing";
    public static final String CN_IS_DELETED = "is_deleted";

    /**
     * These column names are words that SQL often treats specially; ORMLite builds its statements
     * from the constant values, so renaming them changes the schema.
     */
    public static final String CN_ROWS = "rows";
    public static final String CN_COLUMNS = "columns";

    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_UPDATED_AT = "updatedAt";
    public static final String CN_IS_DOWNLOADED = "is_downloaded";

    @DatabaseField
    public String key;

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String descr;

    @DatabaseField(columnName = CN_IS_DEFAULT)
    public boolean isDefault;

    @DatabaseField(columnName = CN_IS_EXISTING)
    public boolean isExisting;

    @DatabaseField(columnName = CN_ROWS)
    public int rows;

    @DatabaseField(columnName = CN_COLUMNS)
    public int cols;

    /**
     * Stored as a date string like the creation and update stamps; null until a sync time has been
     * set.
     */
    @DatabaseField(columnName = CN_DETAILED_MAP_SYNC, dataType = DataType.DATE_STRING)
    public Date detailedMapSync;

    /**
     * A stored count, not computed from detailed map rows, so it changes only when this field is
     * set and saved.
     */
    @DatabaseField(columnName = CN_DETAILED_MAPS_COUNT)
    public int detailedMapsCount;

    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    /**
     * Deletion is a flag on the row rather than removal, so queries that should skip deleted plans
     * must filter on this column themselves.
     */
    @DatabaseField(columnName = CN_IS_DELETED)
    public boolean isDeleted;

    @DatabaseField(columnName = CN_IS_DOWNLOADED)
    public boolean isDownloaded;

    /**
     * Returns null for every type, so no relation class is linked to a plan.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        return null;
    }
}
