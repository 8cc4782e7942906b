/*
 * Maps one alarm type row in the "dbalarmtype" table through ORMLite: its name, description,
 * flags, building sector ids and category. A static map, filled once when the class loads, links
 * each related entity class to the relation class that joins it to alarm types, and
 * getLinkingClassFor reads from that map. Static helpers test a given id against fixed type ids,
 * and the instance helpers apply those tests to the entity's own id.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_AlarmType;
import com.gardevo.eva.database.model.relation.LnkInfoItem_AlarmType;
import com.gardevo.eva.database.model.relation.LnkParticipationOption_AlarmType;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = DbAlarmType.TABLE_NAME)
public class DbAlarmType extends EvaDbEntity implements Serializable {

    /**
     * Shared by all instances and keyed by the exact Class object, so a subclass of a registered
     * entity finds no entry.
     */
    public static final transient Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany = new HashMap<>();

    public static final String CN_NAME = "name";
    public static final String CN_ACTIVE = "active";
    public static final String CN_BUILDING_SECTOR_ID = "building_sector_ids";
    public static final String CN_DESCRIPTION = "description";
    public static final String CN_ALARM_TYPE_CATEGORY = "alarm_type_category";
    public static final String CN_FOLD_ALARMS = "fold_alarms";
    public static final String CN_ALLOW_DUPLICATES = "allow_duplicates";


    public static final String TABLE_NAME = "dbalarmtype";
    /**
     * Fixed alarm type ids compared by the is* helpers with String.equals, so an id matches only
     * as this exact string.
     */
    public static final String ALARM_TYPE_ID_EVACUATION = "8000000000";
    public static final String ALARM_TYPE_ID_TECHNICAL = "1100000000";
    public static final String ALARM_TYPE_ID_SW = "1200000000";
    public static final String ALARM_TYPE_ID_SOS = "9000000000";
    public static final String ALARM_TYPE_ID_AMOK = "4000000000";
    public static final String ALARM_TYPE_CATEGORY_ANNOUNCEMENT = "announcement";

    @DatabaseField(columnName = CN_NAME)
    public String name;

    @DatabaseField(columnName = CN_DESCRIPTION)
    public String description;

    @DatabaseField(columnName = CN_ACTIVE)
    public boolean active;

    /**
     * SERIALIZABLE stores the whole array as Java-serialized bytes in one column, so SQL cannot
     * query single elements; a null array stays null.
     */
    @DatabaseField(columnName = CN_BUILDING_SECTOR_ID, dataType = DataType.SERIALIZABLE)
    public String[] buildingIds;

    @DatabaseField
    public String icon;

    @DatabaseField
    public String shortKey;

    @DatabaseField
    public int prioKey;

    /**
     * ENUM_STRING stores the constant's name, e.g. "INFO", so renaming a constant leaves older
     * rows with names that no longer match.
     */
    @DatabaseField(columnName = CN_ALARM_TYPE_CATEGORY, dataType = DataType.ENUM_STRING)
    public Category category;
    /**
     * The default is written into the column definition when ORMLite creates the table; in Java
     * the field is false until set.
     */
    @DatabaseField(defaultValue = "false")
    public boolean gpsTracking;
    @DatabaseField(defaultValue = "false")
    public boolean geoPositionOnCreate;
    @DatabaseField(columnName = CN_FOLD_ALARMS, defaultValue = "false")
    public boolean foldAlarms;
    @DatabaseField(columnName = CN_ALLOW_DUPLICATES, defaultValue = "false")
    public boolean allowDuplicates;

    public static enum Category {
        ALARM,
        INFO,
        ANNOUNCEMENT
    }

    static {
        // Registers the three many-to-many relations; the static block runs at class load, before
        // any instance can call getLinkingClassFor.
        manyToMany.put(DbInfoItem.class, LnkInfoItem_AlarmType.class);
        manyToMany.put(DbAlarmLevel.class, LnkAlarmLevel_AlarmType.class);
        manyToMany.put(DbParticipationOption.class, LnkParticipationOption_AlarmType.class);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        // Yields null for any class not registered above, e.g. DbAlarmUser.class.
        return manyToMany.get(otherClass);
    }

    public static boolean isEvacuation(String alarmTypeId) {
        // Calling equals on the constant makes a null id give false instead of throwing.
        return ALARM_TYPE_ID_EVACUATION.equals(alarmTypeId);
    }

    public static boolean isSos(String alarmTypeId) {
        return ALARM_TYPE_ID_SOS.equals(alarmTypeId);
    }

    public static boolean isSW(String alarmTypeId) {
        return ALARM_TYPE_ID_SW.equals(alarmTypeId);
    }

    public boolean isInfoAlarm() {
        // A null category counts as not INFO.
        return this.category == Category.INFO;
    }

    public boolean isEvacuationAlarm() {
        // Uses the inherited id, so a type with a null id is never the evacuation type.
        return isEvacuation(this.id);
    }

    public boolean isSOSAlarm() {
        return isSos(this.id);
    }

}
