/*
 * Stores one notification setting per weekday. Each setting has a time window kept as "from" and
 * "till" strings and two boolean flags. The weekday constructor derives the id from the enum
 * ordinal, so MONDAY gets "0" and SUNDAY gets "6". It also defaults the window to the whole day
 * with both flags off.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class DbUserNotificationSettings extends EvaDbEntity {
    public static final String CN_DAY_OF_WEEK = "day_of_week";
    public static final String CN_FROM = "from";
    public static final String CN_TILL = "till";
    public static final String CN_LIMIT_SOUND = "limit_sound";
    public static final String CN_NO_MESSAGE = "no_message";

    /**
     * ENUM_STRING stores the constant's name, so renaming a constant orphans existing rows. The
     * unique constraint allows only one row per day.
     */
    @DatabaseField(columnName = CN_DAY_OF_WEEK, dataType = DataType.ENUM_STRING, unique = true)
    public DayOfWeek dayOfWeek;

    @DatabaseField(columnName = CN_FROM)
    public String from;

    @DatabaseField(columnName = CN_TILL)
    public String till;

    @DatabaseField(columnName = CN_NO_MESSAGE)
    public boolean noMessage;

    @DatabaseField(columnName = CN_LIMIT_SOUND)
    public boolean limitSound;

    public DbUserNotificationSettings(DayOfWeek dayOfWeek) {
        // A null day returns early, leaving the id and every field at Java defaults.
        if (dayOfWeek == null) return;

        this.dayOfWeek = dayOfWeek;
        // Example: WEDNESDAY has ordinal 2, so its id is "2".
        this.id = String.valueOf(dayOfWeek.ordinal());
        // "00:00" to "23:59" covers the whole day in HH:mm text.
        this.from = "00:00";
        this.till = "23:59";
        this.noMessage = false;
        this.limitSound = false;
    }

    public DbUserNotificationSettings() {
        //must be present
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return null;
    }

    /**
     * Declaration order matters here because the constructor turns the ordinal into the row id.
     */
    public enum DayOfWeek {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }
}
