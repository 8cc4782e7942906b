/*
 * Maps an alarm level with name, description and short key into the table named by TABLE_NAME;
 * levels sort by name through compareTo.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DbAlarmLevel.TABLE_NAME)
public class DbAlarmLevel extends EvaDbEntity implements Serializable, Comparable<DbAlarmLevel> {

    public static final String TABLE_NAME = "dbalarmlevel";

    public static final String CN_NAME = "name";

    public static final String CN_DESCRIPTION = "description";

    public static final String CN_SHORT_KEY = "short_key";

    /**
     * String constants for the on-way and on-site keys, kept as plain strings rather than enum
     * values.
     */
    public static final String ON_WAY = "ON_WAY";
    public static final String ON_SITE = "ON_SITE";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    @DatabaseField(columnName = CN_SHORT_KEY)
    public String shortKey;

    public DbAlarmLevel() {}

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }

    /**
     * Orders by name with case-sensitive String comparison, so "B" sorts before "a"; both names
     * must be non-null.
     */
    @Override
    public int compareTo(DbAlarmLevel alarmLevel) {
        return this.name.compareTo(alarmLevel.name);
    }

}
