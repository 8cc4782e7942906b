/*
 * Persists a time-stamped JSON string as an ORMLite entity with no linking relation class.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbRFIDCreations extends EvaDbEntity {

    /**
     * Stored under the column timestamp as epoch milliseconds.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG)
    public Date timestamp;

    @DatabaseField
    public String jsonString;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }

}
