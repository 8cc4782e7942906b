/*
 * Base class for entities whose columns carry per-locale values. It holds these in memory as a
 * nested map from column name to locale to value. Subclasses supply the table name, the list of
 * localizable columns and the per-locale value lookup.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.IEvaDbLocalizable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EvaDbLocalizableEntity extends EvaDbEntity implements IEvaDbLocalizable {
    //<columnName, <localeString, value>
    private Map<String, Map<String, String>> localizations = new HashMap<>();

    @Override
    public void saveLocalizationsForColumn(String columnName, Map<String, String> localizations) {
        // Replaces the whole locale map for the column and keeps the caller's map object itself,
        // not a copy.
        this.localizations.put(columnName, localizations);
    }

    @Override
    public void addLocalizationForColumn(String columnName, String locale, String value) {
        // Creates the inner map on first use. For example, adding ("name", "de", "X") to an empty
        // entity yields {name={de=X}}.
        Map<String, String> values = this.localizations.get(columnName);
        if (values == null) {
            values = new HashMap<>();
            this.localizations.put(columnName, values);
        }

        values.put(locale, value);
    }

    @Override
    public Map<String, String> getLocalizationsForColumn(String columnName) {
        // Returns null for a column with no localizations. Otherwise it returns the stored map
        // itself, so changes to it alter this entity.
        return localizations.get(columnName);
    }

    @Override
    public abstract String getTableName();

    @Override
    public abstract List<String> getLocalizableColumnNames();

    @Override
    public abstract String getColumnValueForLocale(String locale, String columnName);
}
