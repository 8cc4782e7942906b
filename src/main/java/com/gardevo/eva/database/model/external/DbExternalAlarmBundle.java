package com.gardevo.eva.database.model.external;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Holds one external alarm's data as text columns, linked to a DbAlarm by foreign key. alarm is
 * the only uniqueCombo field, so the table allows at most one bundle per alarm.
 */
@DatabaseTable
public class DbExternalAlarmBundle extends EvaDbEntity {

    /**
     * The stored foreign key to {@link DbAlarm} instances.
     *
     */
    @DatabaseField(uniqueCombo = true, foreign = true)
    public DbAlarm alarm;

    /**
     * The server ID of the source location that has sent this external alarm.
     */
    public String sourceOriginId;

    /**
     * The namespace of the source location that has sent the external alarm.
     */
    @DatabaseField
    public String sourceOriginNamespace;

    /**
     * The name of the source location that has sent this external alarm.
     */
    @DatabaseField
    public String sourceOriginName;

    /**
     * These columns hold plain text only, so the database cannot query or check what is inside
     * them.
     */
    @DatabaseField
    public String alarmLevelsListSerialized;

    @DatabaseField
    public String statusesSerialized;

    @DatabaseField
    public String participationOptionsSerialized;

    @DatabaseField
    public String taskListsSerialized;

    @DatabaseField
    public String infoItemsSerialized;

    @DatabaseField
    public String infoItemsAllSerialized;

    @DatabaseField
    public String encapsulatedEntriesSerialized;

    @DatabaseField
    public String alarmTypeSerialized;

    @DatabaseField
    public String alarmLevelsHistoryListSerialized;

    @DatabaseField
    public String contactListsSerialized;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        return null;
    }

}
