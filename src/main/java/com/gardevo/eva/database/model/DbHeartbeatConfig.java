/*
 * Persists three heartbeat settings, an interval and two warning levels, using the same column
 * names that DbHeartbeat uses for its matching values.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DbHeartbeatConfig extends EvaDbEntity implements Serializable {

    public static final String CN_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String CN_HEARTBEAT_WARNING1 = "heartbeat_warning1";
    public static final String CN_HEARTBEAT_WARNING2 = "heartbeat_warning2";

    @DatabaseField(columnName = CN_HEARTBEAT_INTERVAL)
    public int heartbeatInterval;
    @DatabaseField(columnName = CN_HEARTBEAT_WARNING1)
    public int heartbeatWarning1;
    @DatabaseField(columnName = CN_HEARTBEAT_WARNING2)
    public int heartbeatWarning2;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public DbHeartbeatConfig() {

    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        // No many-to-many relations, so every class gives null.
        return null;
    }

}
