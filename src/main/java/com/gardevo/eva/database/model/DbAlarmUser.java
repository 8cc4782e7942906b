/*
 * Persists one user's record within an alarm through ORMLite: push receipt, seen and participation
 * times, the chosen option, the participation state, and a copy of the user's name and contact
 * fields. Dates are stored as formatted strings. Two instances are equal when their ids match, and
 * no many-to-many links are declared.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbAlarmUser extends EvaDbEntity {

    public static final String CN_ALARM = "alarm_id";
    public static final String CN_PUSH_RECEIVED_AT = "push_received_at";
    public static final String CN_SEEN_AT = "seen_at";
    public static final String CN_HAS_SEEN = "has_seen";
    public static final String CN_PARTICIPATE_AT = "participate_at";
    public static final String CN_PARTICIPATION_OPTION = "option";
    public static final String CN_STATE = "state";
    public static final String CN_UPDATED_AT = "updatedAt";
    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_FIRST_NAME = "first_name";
    public static final String CN_LAST_NAME = "last_name";
    public static final String CN_TITLE = "title";
    public static final String CN_PARTICIPATION_OPTION_ID = "option_id";

    /**
     * As a foreign field only the alarm's id is stored; after a query the DbAlarm has just its id
     * filled in unless it is refreshed. The index speeds lookups by alarm.
     */
    @DatabaseField(columnName = CN_ALARM, foreign = true, index = true, uniqueCombo = true)
    public DbAlarm alarm;

    @DatabaseField
    public boolean pushReceived;

    /**
     * DATE_STRING writes the date as formatted text; null dates stay null.
     */
    @DatabaseField(columnName = CN_PUSH_RECEIVED_AT, dataType = DataType.DATE_STRING)
    public Date pushReceivedAt;

    @DatabaseField(columnName = CN_SEEN_AT, dataType = DataType.DATE_STRING)
    public Date seenAt;

    @DatabaseField(columnName = CN_HAS_SEEN)
    public boolean hasSeen;

    @DatabaseField(columnName = CN_PARTICIPATE_AT, dataType = DataType.DATE_STRING)
    public Date participateAt;

    /**
     * Stored as the option's id in the "option" column; a separate plain string id is kept in
     * optionId.
     */
    @DatabaseField(columnName = CN_PARTICIPATION_OPTION, foreign = true)
    public DbParticipationOption option;

    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering DbAlarm.AlarmParticipationState
     * would change what existing rows mean.
     */
    @DatabaseField(columnName = CN_STATE, dataType = DataType.ENUM_INTEGER)
    public DbAlarm.AlarmParticipationState state;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    /** user data item begin **/

    @DatabaseField
    public String userId;

    @DatabaseField(columnName = CN_FIRST_NAME)
    public String firstName;

    @DatabaseField(columnName = CN_LAST_NAME)
    public String lastName;

    @DatabaseField
    public String companyName;

    @DatabaseField
    public String locationName;
    /** user data item end **/

    @DatabaseField
    public String company;

    @DatabaseField
    public String department;

    @DatabaseField(columnName = CN_TITLE)
    public String title;

    @DatabaseField
    public String phone;

    @DatabaseField
    public String cell;

    @DatabaseField
    public String email;

    @DatabaseField
    public String position;

    @DatabaseField
    public String locationId;

    @DatabaseField
    public String additionalInformation;

    @DatabaseField(columnName = CN_PARTICIPATION_OPTION_ID)
    public String optionId;

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        if (!(object instanceof DbAlarmUser))
            return false;

        EvaDbEntity entity = (DbAlarmUser) object;
        // Needs a non-null id on this instance; two rows with the same id are equal even when
        // every other field differs.
        return this.id.equals(entity.id);
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        // No many-to-many relations, so every class gives null.
        return null;
    }

}
