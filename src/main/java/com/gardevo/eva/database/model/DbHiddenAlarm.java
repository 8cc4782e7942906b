/*
 * Stores nothing but the inherited id, set by the one-argument constructor; the no-argument one
 * serves ORMLite.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbHiddenAlarm extends EvaDbEntity {

    public DbHiddenAlarm(String id) {
        super();
        this.id = id;
    }

    public DbHiddenAlarm() {
        super();
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        return null;
    }

}
