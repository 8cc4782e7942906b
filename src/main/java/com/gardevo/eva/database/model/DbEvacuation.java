/*
 * Persists through ORMLite one person's evacuation entry within an alarm: links to the alarm and
 * the user, a status, name and department, origin and sector data, and a pending status change
 * kept until it is confirmed. isEvacuated treats two statuses as done, isKindUser tests the origin
 * kind, and equality goes by id alone.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class DbEvacuation extends EvaDbEntity {

    public static final String CN_ALARM = "alarm_id";
    public static final String CN_USER = "user_id";
    public static final String CN_EVACUATION_STATUS = "evacuation_status";
    public static final String CN_ORIGIN_ID = "origin_id";
    public static final String CN_ORIGIN_EXT_ID = "origin_ext_id";
    public static final String CN_ORIGIN_KIND = "origin_kind";
    public static final String CN_SECTOR_ID = "sector_id";
    public static final String CN_SECTOR_KIND = "sector_kind";
    public static final String CN_FIRST_NAME = "first_name";
    public static final String CN_LAST_NAME = "last_name";
    public static final String CN_POSITION = "position";
    public static final String CN_DEPARTMENT = "department";
    public static final String CN_EVACUATED_BY = "evacuated_by";
    public static final String CN_EVACUATED_AT = "evacuated_at";
    public static final String CN_PENDING_EVACUATION_STATUS = "pending_evacuation_status";
    public static final String CN_IS_STATUS_CHANGE_PENDING = "is_status_change_pending";
    public static final String CN_PENDING_EVACUATION_STATE_TIMESTAMP = "pending_evacuation_state_ts";
    public static final String CN_SEARCH_TEXT = "search_text";

    /**
     * Together with the user column marked uniqueCombo below, this limits the table to one row per
     * alarm and user pair; the index speeds lookups by alarm.
     */
    @DatabaseField(columnName = CN_ALARM, foreign = true, index = true, uniqueCombo = true)
    public DbAlarm alarm;

    /**
     * With foreignAutoRefresh off, a loaded entry's DbUser carries only its id until it is
     * refreshed.
     */
    @DatabaseField(columnName = CN_USER, foreign = true, index = true, uniqueCombo = true, foreignAutoRefresh = false)
    public DbUser user;

    /**
     * Stored by name through ENUM_STRING, so the order of the constants can change safely but
     * their names cannot.
     */
    public enum EvacuationStatus {
        NOT_YET_EVACUATED,
        MISSED_PERSON,
        SELF_EVACUATED,
        ALREADY_EVACUATED
    }

    @DatabaseField(columnName = CN_POSITION)
    public String position;

    @DatabaseField(columnName = CN_DEPARTMENT)
    public String department;

    @DatabaseField(columnName = CN_FIRST_NAME)
    public String firstName;

    @DatabaseField(columnName = CN_LAST_NAME)
    public String lastName;


    @DatabaseField(columnName = CN_EVACUATION_STATUS, dataType = DataType.ENUM_STRING)
    public EvacuationStatus evacuationStatus;

    /**
     * used to store the pending status change while state update is in progress but not confirmed.
     */
    @DatabaseField(columnName = CN_PENDING_EVACUATION_STATUS, dataType = DataType.ENUM_STRING)
    public EvacuationStatus pendingEvacuationStatus = null;

    /**
     * tells if some status update is pending, relates to pendingEvacuationStatus.
     */
    @DatabaseField(columnName = CN_IS_STATUS_CHANGE_PENDING)
    public boolean isStateChangePending;

    /**
     * timestamp of the pending status change, relates to pendingEvacuationStatus.
     */
    @DatabaseField(columnName = CN_PENDING_EVACUATION_STATE_TIMESTAMP)
    public Date pendingStatusChangeTimestamp;

    /**
     * With no dataType set, ORMLite uses its default Date persister for this column, unlike the
     * DATE_STRING columns elsewhere in the model.
     */
    @DatabaseField(columnName = CN_EVACUATED_AT)
    public Date evacuatedAt;

    @DatabaseField(columnName = CN_EVACUATED_BY)
    public String evacuatedBy;

    /**
     * Origin data; originKind is tested for "user" by isKindUser.
     */
    @DatabaseField(columnName = CN_ORIGIN_ID)
    public String originId;

    @DatabaseField(columnName = CN_ORIGIN_KIND)
    public String originKind;

    @DatabaseField(columnName = CN_ORIGIN_EXT_ID)
    public String originExtId;

    @DatabaseField(columnName = CN_SECTOR_ID)
    public String sectorId;

    @DatabaseField(columnName = CN_SECTOR_KIND)
    public String sectorKind;

    @DatabaseField(columnName = CN_SEARCH_TEXT)
    public String searchText;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public DbEvacuation() {

    }

    public boolean isKindUser() {
        // Case-sensitive exact match on originKind, which must not be null.
        return this.originKind.equals("user");
    }

    public boolean isEvacuated() {
        // SELF_EVACUATED and ALREADY_EVACUATED count as evacuated; NOT_YET_EVACUATED,
        // MISSED_PERSON and a null status give false.
        return evacuationStatus == EvacuationStatus.ALREADY_EVACUATED || evacuationStatus == EvacuationStatus.SELF_EVACUATED;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        if (!(object instanceof DbEvacuation))
            return false;

        EvaDbEntity entity = (DbEvacuation) object;
        // Needs a non-null id here; entries with equal ids are equal whatever their status.
        return this.id.equals(entity.id);
    }

    @Override
    public String toString() {
        // Prints names and id only, not the status.
        return "DbEvacuation{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> otherClass) {
        // No many-to-many relations, so every class gives null.
        return null;
    }

}
