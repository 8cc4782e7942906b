/*
 * Persists a named responsibility with a deleted flag as an ORMLite entity.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DbResponsibility extends EvaDbEntity implements Serializable {
    public static final String CN_NAME = "name";

    public static final String DELETED_CN = "deleted";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    /**
     * Not annotated, so it is not stored. Every loaded row starts as false, and a selection lives
     * only in the object.
     */
    public boolean isSelected = false;

    @DatabaseField(columnName = DELETED_CN)
    public boolean deleted;

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }

    public DbResponsibility () {

    }

    /**
     * Sets the inherited id directly, along with the name.
     */
    public DbResponsibility(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
