/*
 * Holds the per-alarm state of one task list: server ids of the list and alarm, the list name and
 * description, and counters for read reminders, doable tasks, done tasks and a general count. Like
 * the item state, setAlarm copies the alarm's id into its own column alongside the foreign
 * reference.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.DbAlarm;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbTaskList_State extends EvaDbEntity {
    //========== DATABASE COLUMN NAMES ==========
    public static final String CN_ALARM = "alarm_id";

    public static final String CN_ALARM_SERVER_ID = "alarm_server_id";

    public static final String CN_TASK_LIST_SERVER_ID = "task_list_server_id";

    public static final String CN_DOABLE_TASKS_COUNTER = "doable_tasks_counter";

    public static final String CN_LIST_NAME = "list_name";
    public static final String CN_LIST_DESCRIPTION = "list_description";
    /**
     * Private, unlike the other column names, so only this class can refer to it.
     */
    private static final String CN_REMINDER_READ_COUNTER = "reminder_read_counter";
    public static final String CN_GENERAL_COUNTER = "general_counter";
    public static final String CN_TASKS_DONE_COUNTER = "tasks_done_counter";


    //========== DATABASE FIELDS ==========
    @DatabaseField(columnName = CN_REMINDER_READ_COUNTER)
    private int reminderReadCounter;

    @DatabaseField(columnName = CN_DOABLE_TASKS_COUNTER)
    private int doableTasksCounter;

    /**
     * Public, unlike the other counters, which are private fields.
     */
    @DatabaseField(columnName = CN_GENERAL_COUNTER)
    public int generalCounter;

    @DatabaseField(columnName = CN_TASKS_DONE_COUNTER)
    private int tasksDoneCounter;

    @DatabaseField(columnName = CN_TASK_LIST_SERVER_ID)
    public String taskListServerId;

    @DatabaseField(columnName = CN_ALARM_SERVER_ID)
    private String alarmServerId;

    @DatabaseField(columnName = CN_LIST_NAME)
    public String listName;

    /**
     * Uses the literal "list_description", the same string as CN_LIST_DESCRIPTION, so changing
     * only one of them would split them.
     */
    @DatabaseField(columnName = "list_description")
    public String listDescription;

    //========== RELATION FIELDS ==========

    @DatabaseField(columnName = CN_ALARM, uniqueCombo = true, foreign = true, foreignAutoRefresh = true)
    private DbAlarm alarm;

    public DbAlarm getAlarm() {
        return alarm;
    }

    /**
     * alarm must not be null because its id is read; after this call alarmServerId matches the
     * alarm reference.
     */
    public void setAlarm(DbAlarm alarm) {
        this.alarm = alarm;
        this.alarmServerId = alarm.id;
    }

    public void setTaskList(String taskListID) {
        this.taskListServerId = taskListID;
    }

    public int getReminderReadCounter() {
        return reminderReadCounter;
    }

    public void setReminderReadCounter(int reminderReadCounter) {
        this.reminderReadCounter = reminderReadCounter;
    }

    public int getDoableTasksCounter() {
        return doableTasksCounter;
    }

    public void setDoableTasksCounter(int doableTasksCounter) {
        this.doableTasksCounter = doableTasksCounter;
    }

    /**
     * Returns null for any class, so list states declare no linking relation class.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        return null;
    }
}
