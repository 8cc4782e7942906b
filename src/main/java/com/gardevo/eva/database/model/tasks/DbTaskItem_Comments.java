/*
 * Stores one comment on a task item state: its message, a done flag, the completion time, who did
 * it and who started it. It also keeps a foreign key to the DbTaskItem_State row it belongs to.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbTaskItem_Comments extends EvaDbEntity {
    //========== DATABASE COLUMN NAMES ==========
    public static final String CN_TASK_ITEM = "task_item_id";

    public static final String CN_MESSAGE = "message";

    public static final String CN_INITIATOR_ID = "initiator_id";

    public static final String CN_DONE_AT = "done_at";

    //========== DATABASE FIELDS ==========
    @DatabaseField(columnName = CN_DONE_AT)
    public Date doneAt;

    @DatabaseField(columnName = CN_MESSAGE)
    public String message;

    /**
     * With no columnName given, the column takes the field name isDone.
     */
    @DatabaseField
    public boolean isDone;

    @DatabaseField
    public String doneByUser;

    @DatabaseField(columnName = CN_INITIATOR_ID)
    public String initiatorId;

    /**
     * foreign keeps only the state row's id in task_item_id. foreignAutoRefresh loads the full
     * state object when a comment is read, and uniqueCombo adds this column to the table's unique
     * column combination.
     */
    @DatabaseField(columnName = CN_TASK_ITEM, foreign = true, uniqueCombo = true, foreignAutoRefresh = true)
    private DbTaskItem_State taskItem;

    //========== RELATION FIELDS ==========
    @DatabaseField(foreign = true)
    public DbContact doneByUserContact;

    public DbTaskItem_State getItem() {
        return taskItem;
    }

    public void setItem(DbTaskItem_State item) {
        this.taskItem = item;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        return null;
    }
}
