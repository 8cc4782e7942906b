/*
 * Persists a room sector, the bottom of the sector chain, holding foreign references to both its
 * building sector and its alarm sector. Chain lookups return those two parents for the building
 * and alarm levels and the room itself for the room level. It has no many-to-many link class, and
 * its positions load eagerly through the foreign collection.
 */
package com.gardevo.eva.database.model.sectors;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.maps.DbMapPosition;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * This class stores sectors of FLS.<br/> Every sector has a name and optional description.<br/>
 * It has an parent alarm zone/building and building sector Id
 */
@DatabaseTable
public class DbRoomSector extends AbsSector implements Serializable {

    // ---- Model attributes column names

    public static final String CN_BUILDING_ID             = "building_id";

    // ---- Model attributes

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    /**
     * Stored as epoch milliseconds because of DATE_LONG.
     */
    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_LONG)
    public Date updatedAt;

    /**
     * Plain string column written separately from parentBuildingSector; neither setter touches it.
     */
    @DatabaseField(columnName = CN_BUILDING_ID)
    public String buildingSectorId;

    /**
     * Uses the same parent_building_id column name as DbAlarmSector; parent_alarm_id below points
     * to the alarm sector row.
     */
    @DatabaseField(columnName = CN_PARENT_BUILDING, foreign = true)
    public DbBuildingSector parentBuildingSector;

    @DatabaseField(columnName = CN_PARENT_ALARM, foreign = true)
    public DbAlarmSector parentAlarmSector;

    @DatabaseField
    public String floor;

    @DatabaseField
    public String sectorNumber;


    /**
     * Filled when the room is read; positions match via the roomSector field of DbMapPosition.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "roomSector")
    public ForeignCollection<DbMapPosition> positions;

    // ---- Standard constructors

    public DbRoomSector() {
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public AbsSector getChainBuildingSector()
    {
        // May be null if no parent was set; without a refresh ORMLite fills a foreign field with
        // only its id, so the parent's name can be null.
        return parentBuildingSector;
    }

    @Override
    public AbsSector getChainAlarmSector()
    {
        return parentAlarmSector;
    }

    @Override
    public AbsSector getChainRoomSector()
    {
        return this;
    }

    /**
     * Sets only the foreign reference; buildingSectorId keeps its previous value.
     */
    public void setParentBuildingSector(DbBuildingSector parentBuildingSector) {
        this.parentBuildingSector = parentBuildingSector;
    }

    public void setParentAlarmSector(DbAlarmSector parentAlarmSector) {
        this.parentAlarmSector = parentAlarmSector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DbRoomSector that = (DbRoomSector) o;

        // Compares sortKey, description, floor, id, name, sectorNumber and updatedAt; the parents
        // and buildingSectorId are left out.
        if (sortKey != that.sortKey) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (sectorNumber != null ? !sectorNumber.equals(that.sectorNumber) :
                that.sectorNumber != null) return false;
        return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

    }

    @Override
    public int hashCode() {
        // Hashes the seven fields that equals compares; the different order still keeps equal
        // rooms hashing alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + sortKey;
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (sectorNumber != null ? sectorNumber.hashCode() : 0);
        return result;
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> aClass)
    {
        // Null for every class: rooms reach their parents only through the foreign columns above.
        return null;
    }
}
