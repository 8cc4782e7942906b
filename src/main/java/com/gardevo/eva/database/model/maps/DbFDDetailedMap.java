/*
 * Maps one detailed map sheet that belongs to a fire department plan. It refers to the plan by its
 * server id string rather than by a foreign key. ORMLite loads its grid positions eagerly through
 * a foreign collection that points back at it.
 */
package com.gardevo.eva.database.model.maps;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbFDDetailedMap extends EvaDbEntity {

    public static final String CN_FIRE_DEPARTMENT_PLAN_SERVER_ID = "fire_department_plan_server_id";
    public static final String CN_IS_DOWNLOADED = "is_downloaded";

    public static final String CN_NAME = "name";
    public static final String CN_FLOOR = "floor";

    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_UPDATED_AT = "updatedAt";

    @DatabaseField
    public String key;

    @DatabaseField(columnName = CN_FIRE_DEPARTMENT_PLAN_SERVER_ID)
    public String fireDepartmentPlanId;

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_IS_DOWNLOADED)
    public boolean isDownloaded;

    @DatabaseField(columnName = CN_FLOOR)
    public String floor;

    /**
     * foreignFieldName must match the detailedMap field in DbMapPosition; eager = true loads every
     * position whenever the map is read, so a large map costs one extra query and a fully built
     * list.
     */
    @ForeignCollectionField(foreignFieldName = "detailedMap", eager = true)
    public ForeignCollection<DbMapPosition> positions;

    /**
     * DATE_STRING stores both timestamps as formatted text rather than numbers, so ordering in SQL
     * follows string comparison of that format.
     */
    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    /**
     * Returns null for every type, so nothing is linked through a relation class.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        return null;
    }
}
