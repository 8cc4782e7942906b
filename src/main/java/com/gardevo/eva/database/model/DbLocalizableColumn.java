/*
 * Persists a table name and column name pair; both columns are indexed and marked uniqueCombo, so
 * the database accepts each pair only once.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbLocalizableColumn extends EvaDbBaseObject {

    public static final String TABLE_NAME_CN = "table_name";
    public static final String COLUMN_NAME_CN = "column_name";

    @DatabaseField(columnName = TABLE_NAME_CN, uniqueCombo = true, index = true)
    public String tableName;

    @DatabaseField(columnName = COLUMN_NAME_CN, uniqueCombo = true, index = true)
    public String columnName;

    //needed by ormlite
    public DbLocalizableColumn() {
        // ORMLite needs a no-argument constructor to build rows it reads.
        super();
    }

    public DbLocalizableColumn(String tableName, String columnName) {
        super();
        this.tableName = tableName;
        this.columnName = columnName;
    }

}
