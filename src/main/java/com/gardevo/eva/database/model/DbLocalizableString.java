/*
 * Stores one localized text value as an ORMLite row, keyed by a column reference, a target row id
 * and a locale. The uniqueCombo flags on these three fields make them a unique combination, so
 * each column and row pair holds at most one value per locale.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbLocalizableString extends EvaDbBaseObject {

    public static final String LOCALE_CN = "locale";
    public static final String VALUE_CN = "value";

    @DatabaseField(columnName = LOCALE_CN, uniqueCombo = true, index = true)
    public String locale;
    @DatabaseField(columnName = VALUE_CN)
    public String value;

    /**
     * Foreign reference without auto refresh: a loaded row fills in only the referenced column's
     * id, and its other fields stay unset until refreshed.
     */
    @DatabaseField(foreignAutoRefresh = false, foreign = true, uniqueCombo = true, index = true)
    DbLocalizableColumn column;
    @DatabaseField(uniqueCombo = true, index = true)
    public int targetRowId;

    public DbLocalizableString() {
        // empty constructor is necessary for orm
    }

    public DbLocalizableString(final DbLocalizableColumn column, final int targetId, final String locale, final String value) {
        this.column = column;
        this.targetRowId = targetId;
        this.locale = locale;
        this.value = value;
    }

}
