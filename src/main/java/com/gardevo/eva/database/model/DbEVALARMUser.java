/*
 * Persists a credentials string together with a saveData flag and declares no many-to-many links.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Stores connected evalarm user credentials.
 */
@DatabaseTable
public class DbEVALARMUser extends EvaDbEntity
                              implements Serializable {

    @DatabaseField
    public String credentials;

    @DatabaseField
    public boolean saveData;

    /**
     * The no-argument constructor lets ORMLite build rows it reads.
     */
    public DbEVALARMUser() {
        super();
    }

    public DbEVALARMUser(String credentials, boolean saveData) {
        super();
        this.credentials = credentials;
        this.saveData = saveData;
        // The id comes from the current time in milliseconds, so two instances made in the same
        // millisecond share an id.
        this.id = String.valueOf(System.currentTimeMillis());
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
