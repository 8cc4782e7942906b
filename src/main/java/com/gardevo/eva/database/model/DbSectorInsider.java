/*
 * Adds department, external id, position and additional information to the shared person columns,
 * stored in the table dbsectorinsider.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * TABLE_NAME fixes the table name, so renaming the class does not move the data.
 */
@DatabaseTable(tableName = DbSectorInsider.TABLE_NAME)
public class DbSectorInsider extends DbPersonData implements Serializable {

    //Table names
    public static final String TABLE_NAME = "dbsectorinsider";

    //Column names
    public static final String CN_EXTERNAL_ID = "external_id";

    @DatabaseField
    public String department;

    @DatabaseField(columnName = CN_EXTERNAL_ID)
    public String externalId;

    @DatabaseField
    public String additionalInformation;

    @DatabaseField
    public String position;

    /**
     * Keeps the parent's behavior of returning null for every class.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }
}
