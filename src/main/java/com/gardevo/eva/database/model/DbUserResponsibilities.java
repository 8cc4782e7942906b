/*
 * Keeps the user's responsibilities as one serialized string array in a single row.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbUserResponsibilities extends EvaDbEntity {
    /**
     * SERIALIZABLE writes the whole array as one Java-serialized value, so single entries cannot
     * be queried by column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] responsibilities;

    public DbUserResponsibilities() {
        //must be present
    }

    public DbUserResponsibilities(String[] responsibilities) {
        // Every instance built this way gets the fixed id "1", so they all address the same row.
        this.id = "1";
        this.responsibilities = responsibilities;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }
}
