/*
 * Maps a link row whose related_id column points to a task list, on top of the alarm relation base
 * class. The setter hands the list to the base class and stores it in the annotated field that
 * ORMLite persists.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkTaskList_Alarm extends AbsAlarmRelation<DbTaskList> {

    @DatabaseField(columnName = "related_id", foreign = true, index = true, uniqueCombo = true)
    protected DbTaskList taskList;

    public LnkTaskList_Alarm() {}

    @Override
    public void setRelatedEntity(DbTaskList relatedEntity) {
        super.setRelatedEntity(relatedEntity);
        this.taskList = relatedEntity;
    }

    @Override
    public DbTaskList getRelatedEntity() { return taskList; }
}
