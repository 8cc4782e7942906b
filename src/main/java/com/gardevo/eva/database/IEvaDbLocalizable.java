package com.gardevo.eva.database;

import java.util.List;
import java.util.Map;

/**
 * Specifies methods needed to retrieve and store localizable strings of columns
 * kept in a normalized, localizable table.
 */

public interface IEvaDbLocalizable {

    /**
     * Returns the names of the localizable columns.
     */
    List<String> getLocalizableColumnNames();

    /**
     * Returns all localizable strings stored for a certain column.
     */
    Map<String, String> getLocalizationsForColumn(String columnName);

    /**
     * Returns the table name used to store the localizable strings.
     */
    String getTableName();

    /**
     * Retrieves the localizable string for a column in the given locale.
     */
    String getColumnValueForLocale(final String columnName, final String locale);

    /**
     * Sets a localized string for a column.
     */
    void addLocalizationForColumn(final String columnName, final String locale, final String newValue);

    /**
     * Sets the localizations for a certain column.
     */
    void saveLocalizationsForColumn(final String columnName,final Map<String, String> localizations);

}
