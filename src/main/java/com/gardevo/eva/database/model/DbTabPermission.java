/*
 * Stores an array of permission strings as one entity row.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbTabPermission extends EvaDbEntity {

    /**
     * SERIALIZABLE writes the whole array as Java-serialized bytes in one column, so single
     * elements cannot be queried in SQL.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] permissions;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }
}
