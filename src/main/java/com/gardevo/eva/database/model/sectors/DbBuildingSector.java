/*
 * Persists a building sector, the top of the sector chain: chain lookups return itself for the
 * building level and null for the alarm and room levels. Map positions load eagerly, and a static
 * table names the relation class that links it many-to-many to alarm sectors. Equality and hash
 * code rest on the same six values, including the inherited sortKey.
 */
package com.gardevo.eva.database.model.sectors;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.maps.DbMapPosition;
import com.gardevo.eva.database.model.relation.LnkBuildingSector_AlarmSector;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores sectors of FLS.<br/> Every sector has a name and optional description.
 */
@DatabaseTable
public class DbBuildingSector extends AbsSector implements Serializable {

    // ---- Model attributes column names

    public static final String CN_FDP_ID  = "fdp_id";

    // ---- Model attributes

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    /**
     * Kept as a long of epoch milliseconds through DATE_LONG.
     */
    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_LONG)
    public Date updatedAt;

    /**
     * No column name is given, so ORMLite derives it from the field name.
     */
    @DatabaseField()
    public String shortKey;

    @DatabaseField(columnName = CN_FDP_ID)
    public String fdpID;

    /**
     * Loaded together with the sector; positions match through the buildingSector field of
     * DbMapPosition.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "buildingSector")
    public ForeignCollection<DbMapPosition> positions;

    // ---- Standard constructors

    public DbBuildingSector() {
    }

    /**
     * Filled once by the static block; only DbAlarmSector has a link class, so lookups for any
     * other class return null.
     */
    static final transient public Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany        = new HashMap<>();

    static {
        manyToMany.put(DbAlarmSector.class, LnkBuildingSector_AlarmSector.class);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> aClass) {
        return manyToMany.get(aClass);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DbBuildingSector that = (DbBuildingSector) o;

        // sortKey is compared by value first, then description, id, name, shortKey and updatedAt;
        // fdpID and positions are not compared.
        if (sortKey != that.sortKey) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (shortKey != null ? !shortKey.equals(that.shortKey) : that.shortKey != null)
            return false;
        return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

    }

    @Override
    public int hashCode() {
        // Uses the six fields that equals checks, so equal buildings land in the same hash bucket.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + sortKey;
        result = 31 * result + (shortKey != null ? shortKey.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }

    @Override
    public AbsSector getChainBuildingSector()
    {
        return this;
    }

    @Override
    public AbsSector getChainAlarmSector()
    {
        // A building has no enclosing alarm or room sector, so both lower chain lookups are null.
        return null;
    }

    @Override
    public AbsSector getChainRoomSector()
    {
        return null;
    }
}
