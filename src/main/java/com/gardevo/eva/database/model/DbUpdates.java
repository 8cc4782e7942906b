/*
 * Logs counts of added, updated and deleted records for each request and time as an ORMLite row.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbBaseObject;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbUpdates extends EvaDbBaseObject {

    public static final String CN_REQUEST = "request";
    public static final String CN_WHEN = "when";

    @DatabaseField(columnName = CN_REQUEST, uniqueCombo = true, index = true)
    public String request;

    /**
     * DATE_STRING stores the date as formatted text. Together with request it forms a unique pair,
     * so a second row with the same request and time is rejected.
     */
    @DatabaseField(columnName = CN_WHEN, dataType = DataType.DATE_STRING, uniqueCombo = true, index = true)
    public Date when;

    @DatabaseField
    public int added;

    @DatabaseField
    public int updated;

    @DatabaseField
    public int deleted;

}
