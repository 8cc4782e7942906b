/*
 * Holds the per-alarm state of one task item: status, pending status, read flag, timestamps and
 * who completed it, keyed by server ids of the item, list and alarm. The alarm and task item
 * setters also copy the related id, and the item type, into plain columns, so those values persist
 * even though the task item object itself is not stored. Two helpers build attachment titles from
 * a list state's name and this item's name, one shortened for a label and one capped in length.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbTaskItem_State extends EvaDbEntity {

    public enum ItemStatus{
        TO_DO, REMINDER, DONE
    }

    public enum ItemRead{
        NOT_READ, READ
    }

    //========== DATABASE COLUMN NAMES ==========
    public static final String CN_PENDING_STATUS = "pending_status";

    public static final String CN_TASK_ITEM_SERVER_ID = "task_item_server_id";

    public static final String CN_TASK_LIST_SERVER_ID = "task_list_server_id";

    public static final String CN_ALARM_SERVER_ID = "alarm_server_id";

    public static final String CN_STATUS = "status";

    public static final String CN_READ = "read";

    public static final String CN_ALARM = "alarm_id";

    public static final String CN_TASK_COMMENT = "task_comment";

    public static final String CN_DONE_BY = "done_by";

    public static final String CN_ITEM_TYPE = "item_type";

    //========== DATABASE FIELDS ==========
    @DatabaseField(columnName = CN_STATUS, dataType = DataType.ENUM_STRING)
    public ItemStatus status = ItemStatus.TO_DO;

    /**
     * Starts as null, unlike status, which starts at TO_DO; both are stored by enum name.
     */
    @DatabaseField(columnName = CN_PENDING_STATUS, dataType = DataType.ENUM_STRING)
    public ItemStatus pendingStatus = null;

    @DatabaseField(columnName = CN_READ, dataType = DataType.ENUM_STRING)
    public ItemRead read = ItemRead.NOT_READ;

    @DatabaseField
    public boolean hasComments = false;

    @DatabaseField
    public Date pendingAt;

    @DatabaseField
    public Date sentAt;

    @DatabaseField
    public Date readAt;

    @DatabaseField
    public Date doneAt;

    @DatabaseField
    public String doneByUser;

    @DatabaseField(columnName = CN_TASK_ITEM_SERVER_ID)
    public String taskItemServerId;

    @DatabaseField(columnName = CN_TASK_LIST_SERVER_ID)
    public String taskListServerId;

    @DatabaseField(columnName = CN_ALARM_SERVER_ID)
    private String alarmServerId;

    @DatabaseField
    public String listName;

    @DatabaseField
    public String name;

    @DatabaseField(columnName = CN_ITEM_TYPE, dataType = DataType.ENUM_STRING)
    public DbTaskItem.ItemType itemType;

    //========== RELATION FIELDS ==========
    @DatabaseField(columnName = CN_ALARM, uniqueCombo = true, foreign = true, foreignAutoRefresh = true)
    private DbAlarm alarm;

    /**
     * Marked uniqueCombo together with alarm, so the pair of alarm and last comment forms part of
     * the table's unique column combination.
     */
    @DatabaseField(columnName = CN_TASK_COMMENT, uniqueCombo = true, foreign = true, foreignAutoRefresh = true)
    public DbTaskItem_Comments lastComment;

    /**
     * This field is not annotated, so it lives only in memory and a row loaded from the database
     * has it null until setTaskItem runs. taskItemServerId and itemType carry its data instead.
     */
    private DbTaskItem taskItem;

    @DatabaseField(foreign = true)
    public DbContact doneByUserContact;

    public DbAlarm getAlarm() {
        return alarm;
    }

    /**
     * alarm must not be null, since its id is read to fill alarmServerId.
     */
    public void setAlarm(DbAlarm alarm) {
        this.alarm = alarm;
        this.alarmServerId = alarm.id;
    }

    public void setTaskList(String taskListID) {
        this.taskListServerId = taskListID;
    }

    public DbTaskItem getTaskItem() {
        return taskItem;
    }

    /**
     * Same precondition as setAlarm: taskItem must not be null.
     */
    public void setTaskItem(DbTaskItem taskItem) {
        this.taskItem = taskItem;
        this.taskItemServerId = taskItem.id;
        this.itemType = taskItem.itemType;
    }

    /**
     * Example: list "Morning checklist" and item "Check the back door lock" join to 44 characters,
     * over 30, so each part is cut to 10 characters with .. added to any part longer than 10. That
     * gives "Morning ch.. - Check the ..", and a cut result is at most 27 characters.
     */
    public String getAttachmentShortName(DbTaskList_State taskListState) {
        String shortName = String.format("%s - %s", taskListState.listName, name);

        if (shortName.length() > 30) {
            shortName = taskListState.listName.substring(0, Math.min(10, taskListState.listName.length()));
            if (taskListState.listName.length() > 10) shortName += "..";

            shortName += " - ";

            String s = name.substring(0, Math.min(10, name.length()));
            if (name.length() > 10) s += "..";
            shortName += s;
        }

        return shortName;
    }

    /**
     * Joins the two names the same way as getAttachmentShortName but without per-part cutting, so
     * the result never exceeds 127 characters.
     */
    public String getAttachmentName(DbTaskList_State taskListState) {
        String attachedListTitle = String.format("%s - %s", taskListState.listName, name);
        //names longer than 127 characters are cut to 122
        if(attachedListTitle.length() > 127){
            attachedListTitle = attachedListTitle.substring(0, 122);
        }

        return attachedListTitle;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        return null;
    }
}
