/*
 * Persists one task action as a row: string ids for the task, alarm and list, an item number, an
 * int action code, a message, an attachment and a timestamp. It links to no relation class.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbTaskInProgress extends EvaDbEntity {
    @DatabaseField
    public String taskId;
    @DatabaseField
    public String alarmId;
    @DatabaseField
    public String listId;
    @DatabaseField
    public int taskItemID;

    public final int ACTION_DONE = 0;
    public final int ACTION_UNDONE = 1;

    @DatabaseField
    public int action;
    @DatabaseField
    public String message;
    @DatabaseField
    public String attachment;
    @DatabaseField(columnName = "timestamp")
    public long timestamp;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        return null;
    }
}
