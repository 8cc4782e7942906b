/*
 * Maps a task list row: name, description, location, a from-location flag and a task count. It
 * also tells callers which relation class joins it to other entities.
 */
package com.gardevo.eva.database.model.tasks;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable
public class DbTaskList extends EvaDbEntity {

    /**
     * Static, so every instance shares it and it is filled once when the class loads. Keys are
     * entity classes and values are the relation classes that link them to a list.
     */
    public static final transient Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany = new HashMap<>();

    static {
        manyToMany.put(DbTaskItem.class, LnkTaskItem_TaskList.class);
    }

    //========== DATABASE COLUMN NAMES ==========
    public static final String CN_LOCATION = "location";
    public static final String CN_DESCRIPTION = "description";
    public static final String CN_FROM_LOCATION = "from_location";
    public static final String CN_TASKS_COUNT = "tasks_count";
    public static final String CN_NAME = "name";

    //========== DATABASE FIELDS ==========
    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    @DatabaseField(columnName = CN_LOCATION)
    public String location;

    @DatabaseField(columnName = CN_FROM_LOCATION)
    public boolean fromLocation;

    @DatabaseField(columnName = CN_TASKS_COUNT)
    public int tasksCount;

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> cls) {
        // Returns LnkTaskItem_TaskList for DbTaskItem.class and null for any other class, since
        // HashMap.get returns null for absent keys.
        return manyToMany.get(cls);
    }
}
