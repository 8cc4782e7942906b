/*
 * Maps one row of a link table joining a task list (entity_id column) to a task item (related_id
 * column), so task lists and items can relate many-to-many. Each setter passes its value to the
 * base relation and also keeps it in the annotated field that ORMLite reads and writes.
 */
package com.gardevo.eva.database.model.relation;

import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class LnkTaskItem_TaskList extends EvaDbRelation<DbTaskList, DbTaskItem> {

    /**
     * Together with related_id this forms a unique combination, so the same list and item pair can
     * be stored only once.
     */
    @DatabaseField(columnName = "entity_id", foreign = true, index = true, uniqueCombo = true)
    protected DbTaskList      taskList;

    @DatabaseField(columnName = "related_id", foreign = true, index = true, uniqueCombo = true)
    protected DbTaskItem dbTaskItem;

    public LnkTaskItem_TaskList() {}

    @Override
    public void setRelatedEntity(DbTaskItem relatedEntity) {
        super.setRelatedEntity(relatedEntity);
        this.dbTaskItem = relatedEntity;
    }

    @Override
    public DbTaskItem getRelatedEntity() { return dbTaskItem; }

    @Override
    public void setMainEntity(DbTaskList mainEntity) {
        super.setMainEntity(mainEntity);
        this.taskList = mainEntity;
    }

    @Override
    public DbTaskList getMainEntity() {
        return taskList;
    }

}
