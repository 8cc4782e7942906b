/*
 * Holds one row of dates as an ORMLite entity, with one DATE_LONG column for each data kind named
 * in the constants, plus the flags syncSuccessfully and isFirstInit. Every instance built with the
 * no-argument constructor gets the fixed id TIMESTAMP_ID, so all such instances describe the same
 * row. That constructor also marks first initialisation and sets both archive dates to seven days
 * before construction. Every other date starts null.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbTimestamps extends EvaDbEntity {

    /**
     * Shared id for every instance made by the no-argument constructor; here the value is used
     * only as an identifier.
     */
    public static final String TIMESTAMP_ID = "1337";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. Seven days give 604,800,000,
     * still below the int maximum of 2,147,483,647, so the int product in the constructor does not
     * overflow. A multiplier of 25 or more would overflow.
     */
    public static int WHOLE_DAY = 1000 * 60 * 60 * 24;

    // Column names
    public static final String CN_ROLE = "role";
    /**
     * Starting from CN_ROLE, each constant names the column of exactly one field below, so
     * renaming a constant renames the stored column.
     */
    public static final String CN_USER = "user";
    public static final String CN_SECTOR_INSIDER = "sector_insider";
    public static final String CN_VISITOR = "visitor";
    public static final String CN_ALARM_TYPE = "alarm_type";
    public static final String CN_ALARM_LEVEL = "alarm_level";
    public static final String CN_ALARM_SECTOR = "alarm_sector";
    public static final String CN_PARTICIPATION_OPTION = "participation_option";
    public static final String CN_ROOM_SECTOR = "room_sector";
    public static final String CN_BUILDING_SECTOR = "building_sector";
    public static final String CN_CONTACT_LIST = "contact_list";
    public static final String CN_CONTACT = "contact";
    public static final String CN_ALARMS = "alarms";
    public static final String CN_TASK_LIST = "task_list";
    public static final String CN_TASK = "task";
    public static final String CN_INFO_ITEM = "info_item";
    public static final String CN_ANNOUNCEMENTS = "announcements";
    public static final String CN_FIRE_DEPARTMENT_PLAN = "fire_department_plan";
    public static final String CN_ROUTE_MAP = "route_map";
    public static final String CN_DOCUMENT_GROUP = "document_group";
    public static final String CN_DOCUMENT = "document";
    public static final String CN_EXTERNAL_ALARMS = "external_alarms";
    public static final String CN_RBAC = "rbac";
    public static final String CN_FD_DETAILED_MAP = "fd_detailed_map";
    /**
     * Names a boolean column, not a date column.
     */
    public static final String CN_IS_FIRST_INIT = "is_first_init";
    public static final String CN_ALARMS_ARCHIVE = "alarms_archive";
    public static final String CN_EXTERNAL_ALARMS_ARCHIVE = "external_alarms_archive";
    public static final String CN_RESPONSIBILITY = "responsibility";
    public static final String CN_LOCATION = "location";
    /**
     * Names a boolean column. This and CN_IS_FIRST_INIT are the only constants here for fields
     * that are not dates.
     */
    public static final String CN_SYNC_SUCCESSFULLY = "sync_successfully";

    /**
     * Every Date column here uses DATE_LONG, stored as epoch milliseconds; a field left null stays
     * null in the row.
     */
    @DatabaseField(columnName = CN_ROLE, dataType = DataType.DATE_LONG)
    public Date role;

    @DatabaseField(columnName = CN_USER, dataType = DataType.DATE_LONG)
    public Date user;

    @DatabaseField(columnName = CN_SECTOR_INSIDER, dataType = DataType.DATE_LONG)
    public Date sectorInsider;

    @DatabaseField(columnName = CN_VISITOR, dataType = DataType.DATE_LONG)
    public Date visitor;

    @DatabaseField(columnName = CN_ALARM_TYPE, dataType = DataType.DATE_LONG)
    public Date alarmType;

    @DatabaseField(columnName = CN_ALARM_LEVEL, dataType = DataType.DATE_LONG)
    public Date alarmLevel;

    @DatabaseField(columnName = CN_ALARM_SECTOR, dataType = DataType.DATE_LONG)
    public Date alarmSector;

    @DatabaseField(columnName = CN_PARTICIPATION_OPTION, dataType = DataType.DATE_LONG)
    public Date participationOption;

    @DatabaseField(columnName = CN_ROOM_SECTOR, dataType = DataType.DATE_LONG)
    public Date roomSector;

    @DatabaseField(columnName = CN_BUILDING_SECTOR, dataType = DataType.DATE_LONG)
    public Date buildingSector;

    @DatabaseField(columnName = CN_CONTACT_LIST, dataType = DataType.DATE_LONG)
    public Date contactList;

    @DatabaseField(columnName = CN_CONTACT, dataType = DataType.DATE_LONG)
    public Date contact;

    @DatabaseField(columnName = CN_ALARMS, dataType = DataType.DATE_LONG)
    public Date alarms;

    @DatabaseField(columnName = CN_TASK_LIST, dataType = DataType.DATE_LONG)
    public Date taskList;

    @DatabaseField(columnName = CN_TASK, dataType = DataType.DATE_LONG)
    public Date task;

    @DatabaseField(columnName = CN_INFO_ITEM, dataType = DataType.DATE_LONG)
    public Date infoItem;

    @DatabaseField(columnName = CN_ANNOUNCEMENTS, dataType = DataType.DATE_LONG)
    public Date announcements;

    @DatabaseField(columnName = CN_FIRE_DEPARTMENT_PLAN, dataType = DataType.DATE_LONG)
    public Date fireDepartmentPlan;

    @DatabaseField(columnName = CN_DOCUMENT_GROUP, dataType = DataType.DATE_LONG)
    public Date documentGroup;

    @DatabaseField(columnName = CN_DOCUMENT, dataType = DataType.DATE_LONG)
    public Date document;

    @DatabaseField(columnName = CN_EXTERNAL_ALARMS, dataType = DataType.DATE_LONG)
    public Date externalAlarms;

    @DatabaseField(columnName = CN_ROUTE_MAP, dataType = DataType.DATE_LONG)
    public Date routeMap;

    /**
     * The field name differs from its column: roleBaseAccessControl is stored under rbac.
     */
    @DatabaseField(columnName = CN_RBAC, dataType = DataType.DATE_LONG)
    public Date roleBaseAccessControl;

    @DatabaseField(columnName = CN_FD_DETAILED_MAP, dataType = DataType.DATE_LONG)
    public Date fdDetailedMap;

    @DatabaseField(columnName = CN_RESPONSIBILITY, dataType = DataType.DATE_LONG)
    public Date responsibility;

    /**
     * The two archive dates are the only dates that get a default value in the constructor.
     */
    @DatabaseField(columnName = CN_ALARMS_ARCHIVE, dataType = DataType.DATE_LONG)
    public Date alarmsArchive;

    @DatabaseField(columnName = CN_EXTERNAL_ALARMS_ARCHIVE, dataType = DataType.DATE_LONG)
    public Date externalAlarmsArchive;

    /**
     * Plain boolean column; it starts false because the constructor leaves it unset.
     */
    @DatabaseField(columnName = CN_SYNC_SUCCESSFULLY)
    public boolean syncSuccessfully;

    @DatabaseField(columnName = CN_LOCATION, dataType = DataType.DATE_LONG)
    public Date location;

    /**
     * The constructor sets this to true, so a newly built object reports first initialisation
     * until the flag is cleared.
     */
    @DatabaseField(columnName = CN_IS_FIRST_INIT)
    public boolean isFirstInit;

    /**
     * ORMLite also needs this constructor when loading, and it overwrites these defaults with the
     * stored column values.
     */
    public DbTimestamps() {
        // The fixed id makes each new instance refer to the same row.
        this.id = TIMESTAMP_ID;

        this.isFirstInit = true;
        // Example: built at time t milliseconds, both dates become t - 604,800,000, exactly seven
        // days earlier. Each line reads the clock on its own, so the two values can differ by a
        // few milliseconds.
        this.alarmsArchive = new Date(System.currentTimeMillis() - (7 * WHOLE_DAY));
        this.externalAlarmsArchive = new Date(System.currentTimeMillis() - (7 * WHOLE_DAY));
    }

    /**
     * Returns null for any class, so no linking relation class is declared.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> other) {
        return null;
    }

}
