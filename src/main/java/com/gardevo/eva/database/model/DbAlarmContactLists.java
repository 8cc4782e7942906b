/*
 * Join row linking an alarm to a contact list through two plain string id columns, with no foreign
 * references, in the table named by TABLE_NAME; getLinkingClassFor answers null for every class.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = DbAlarmContactLists.TABLE_NAME)
public class DbAlarmContactLists extends EvaDbEntity implements Serializable {

    public static final String TABLE_NAME = "dbalarmcontactlists";

    public static final String CN_ALARM_ID = "alarm_id";
    public static final String CN_CONTACT_LIST_ID = "contact_list_id";

    @DatabaseField(columnName = CN_ALARM_ID)
    public String alarmId;

    @DatabaseField(columnName = CN_CONTACT_LIST_ID)
    public String contactListId;

    public DbAlarmContactLists() {
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }
}
