/*
 * Persists an alarm sector, the middle level of the sector chain, with a reference to one parent
 * building sector. Chain lookups return that parent for the building level, itself for the alarm
 * level and null for the room level. Its map positions load eagerly, and a static table names the
 * relation class that links it many-to-many to room sectors.
 */
package com.gardevo.eva.database.model.sectors;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.maps.DbMapPosition;
import com.gardevo.eva.database.model.relation.LnkAlarmSector_RoomSector;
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
 * This class stores sectors of FLS. Every sector has a name optional description.
 */
@DatabaseTable
public class DbAlarmSector extends AbsSector implements Serializable {

    // ---- Model attributes column names

    public static final String CN_BUILDING_ID = "building_id";

    // ---- Model attributes

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    /**
     * DATE_LONG stores the timestamp as a long count of milliseconds rather than as a date string.
     */
    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_LONG)
    public Date updatedAt;

    @DatabaseField(columnName = CN_BUILDING_ID)
    public String buildingSectorId;

    /**
     * Stored independently of buildingSectorId; setParentBuildingSector changes only this foreign
     * column, not the string id.
     */
    @DatabaseField(columnName = CN_PARENT_BUILDING, foreign = true)
    public DbBuildingSector parentBuildingSector;

    @DatabaseField
    public String floor;

    /**
     * Eager, so ORMLite fills this collection whenever the sector is read; rows match through the
     * alarmSector field of DbMapPosition.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "alarmSector")
    public ForeignCollection<DbMapPosition> positions;

    // ---- Standard constructors

    public DbAlarmSector() {
    }

    /**
     * Keyed by the other entity class and filled once by the static block when the class is
     * initialised, so its only entry maps DbRoomSector to its link class.
     */
    static final transient public Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany        = new HashMap<>();

    static {
        manyToMany.put(DbRoomSector.class, LnkAlarmSector_RoomSector.class);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> aClass) {
        // Returns null for any class without an entry, e.g. DbBuildingSector.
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
    public AbsSector getChainBuildingSector() { return parentBuildingSector; }

    public void setParentBuildingSector(DbBuildingSector parentBuildingSector) {
        this.parentBuildingSector = parentBuildingSector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DbAlarmSector that = (DbAlarmSector) o;

        // Two separately loaded copies with the same id, name, description, floor and updatedAt
        // are equal; the parent and buildingSectorId do not take part.
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal sectors always hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        return result;
    }

    @Override
    public AbsSector getChainAlarmSector()
    {
        return this;
    }

    @Override
    public AbsSector getChainRoomSector()
    {
        return null;
    }
}
