/*
 * Maps one alarm row through ORMLite. Scalar columns hold display text, state enums and "_changed"
 * flags. Foreign fields point to a user, an alarm type and coordinate rows, and four foreign
 * collections load child rows whose "alarm" field refers back to this alarm. Enum columns marked
 * ENUM_STRING are stored by constant name, so renaming a constant orphans stored values while
 * reordering is harmless. isActive, isRunning and isArchived all derive from currentStatus, and
 * isArchived also reads updatedAt; hadChanges and resetAlarmChanges work on the same seven change
 * flags. The static manyToMany map tells getLinkingClassFor which relation class joins an alarm to
 * each sector type.
 */
package com.gardevo.eva.database.model;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.relation.LnkAlarmSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkBuildingSector_Alarm;
import com.gardevo.eva.database.model.relation.LnkRoomSector_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable
public class DbAlarm extends EvaDbEntity {

    /**
     * Stored by name in currentStatus here, but DbAlarmStatus stores it with ENUM_INTEGER, that is
     * by ordinal, so inserting or reordering constants changes how existing status rows read back.
     */
    public enum State {
        UNCONFIRMED, CONFIRMED, CANCELLED, STOPPED, AUTOCLOSED
    }

    public enum Category {
        ALARM, INFO, ANNOUNCEMENT
    }

    public enum InterventionState {
        NULL, ONWAY, ONSITE
    }

    public enum AlarmParticipationState {
        NULL, NON, FALSE, TRUE
    }

    public enum AlarmReadConfirmationState {
        NOT_READ, READ, CONFIRMED
    }

    public enum SubState {
        NONE, NEW, UPDATED
    }

    public enum TelcoState {
        NONE, INACTIVE, ACTIVE
    }

    public enum DetailsViewedState {
        NOT_VIEWED, VIEWED, SENDED
    }

    public enum AlarmSoundState {
        LOUD, VIBRATE, MUTE
    }

    /**
     * Column names used by the annotations below, so queries built against this table can name the
     * same columns.
     */
    public static final String CN_ATOMIC_ID = "atomic_id";
    public static final String CN_TITLE_CHANGED_FLAG = "title_changed";
    public static final String CN_ALARM_TYPE = "alarm_type_id";
    public static final String CN_ALARM_TYPE_ID = "alarm_type_server_id";
    public static final String CN_PRIO_KEY = "prio_key";
    public static final String CN_ALARM_INTENSITY = "alarm_intensity";
    public static final String CN_ALARM_INTENSITY_CHANGED_FLAG = "alarm_intensity_changed";
    public static final String CN_ALARM_LEVELS_LIST_CHANGED_FLAG = "alarm_levels_list_changed";
    public static final String CN_SECTOR_COORDINATES = "sector_coordinates";
    public static final String CN_LOCATION_ID = "location_id";
    public static final String CN_INITIATOR_ID = "initiator_server_id";
    public static final String CN_MESSAGE_CHANGED_FLAG = "message_changed";
    public static final String CN_LOCATION_CHANGED_FLAG = "location_changed";
    public static final String CN_SUBSTATE_FLAG = "substate";
    public static final String CN_INFO_ITEMS_LIST_CHANGED_FLAG = "info_items_list_changed";
    public static final String CN_STATUSES_LIST_CHANGED_FLAG = "statuses_list_changed";
    public static final String CN_CREATED_AT = "createdAt";
    public static final String CN_UPDATED_AT = "updatedAt";
    public static final String CN_ATTACHMENT_CHANGED_FLAG = "attachment_changed";
    public static final String CN_COORDINATES_CHANGED_FLAG = "coordinates_changed";
    public static final String CN_IS_HIDDEN = "is_hidden";
    public static final String CN_IS_ARCHIVED = "is_archived";
    public static final String CN_ENCAPSULATED_ENTITIES = "encapsulated_entities";
    public static final String CN_CONFIRMED = "confirmed";
    public static final String CN_TASK_LIST_IDS = "task_list_ids";
    public static final String CN_TASK_LISTS_COUNT = "task_lists_count";
    public static final String CN_ALARM_COORDINATES = "alarm_coordinates";
    public static final String CN_ALARM_MESSAGE = "alarm_message";
    public static final String CN_CONTACT_LIST_IDS = "contact_lists_ids";
    public static final String CN_CONTACT_LISTS_COUNT = "contact_lists_count";
    public static final String CN_ALARM_TITLE = "alarm_title";
    public static final String CN_ALARM_CATEGORY = "alarm_category";
    public static final String CN_GPS_TRACKING_FLAG = "gps_tracking";
    public static final String CN_UNDERWAY = "underway";
    public static final String CN_IS_EXTERNAL = "is_external";
    public static final String CN_ALARM_READ_CONFIRMATION_STATE = "alarm_read_confirmation_state";
    public static final String CN_ALARM_PARTICIPATION_STATE = "alarm_participation_state";
    public static final String CN_INTERVENTION_STATE = "intervention_state";
    public static final String CN_ALARM_READ_AT = "alarm_read_at";
    public static final String CN_CURRENT_STATUS = "current_status";
    public static final String CN_DETAILS_VIEWED = "details_viewed";
    public static final String CN_CURRENT_STATUS_CHANGED_FLAG = "current_status_changed";
    public static final String CN_ALARM_UPDATE_ACTION_AT = "alarm_update_action_at";
    public static final String CN_ALARM_SOUND_STATE = "alarm_sound_state";

    /**
     * Filled once by the static block below with sector entity class to link class pairs;
     * getLinkingClassFor returns null for any class not put here.
     */
    public static final transient Map<Class<? extends EvaDbEntity>, Class<? extends EvaDbRelation>> manyToMany = new HashMap<>();
    public static final String CN_FIRST_USER_COORDINATE = "first_user_coordinate";
    public static final String CN_ORIGINATOR_TYPE = "originator_type";
    public static final String CN_LAST_TASKS_SYNC = "last_tasks_sync";

    static {
        manyToMany.put(DbBuildingSector.class, LnkBuildingSector_Alarm.class);
        manyToMany.put(DbAlarmSector.class, LnkAlarmSector_Alarm.class);
        manyToMany.put(DbRoomSector.class, LnkRoomSector_Alarm.class);
    }

    /**
     * Name of the back-reference field on child rows; each ForeignCollectionField here passes it
     * so ORMLite finds the child column pointing at this alarm, as the "alarm" fields of
     * DbAlarmInfoItem and DbAlarmStatus do.
     */
    public static final String CLASS_FOREIGN_FIELD_NAME_ALARM = "alarm";

    /**
     * Info items load ordered by sort_key, highest first.
     */
    @ForeignCollectionField(foreignFieldName = CLASS_FOREIGN_FIELD_NAME_ALARM, orderColumnName = "sort_key", orderAscending = false)
    protected ForeignCollection<DbAlarmInfoItem> infoItemsList;

    /**
     * Statuses load oldest first, since orderAscending defaults to true, using the same server
     * timestamp that DbAlarmStatus.compareTo sorts by.
     */
    @ForeignCollectionField(foreignFieldName = CLASS_FOREIGN_FIELD_NAME_ALARM, orderColumnName = DbAlarmStatus.CN_TIMESTAMP_SERVER)
    protected ForeignCollection<DbAlarmStatus> statuses;

    /**
     * Attachments load newest first by their timestamp column.
     */
    @ForeignCollectionField(foreignFieldName = CLASS_FOREIGN_FIELD_NAME_ALARM, orderColumnName = "timestamp", orderAscending = false)
    protected ForeignCollection<DbAttachment> attachmentList;

    @ForeignCollectionField(foreignFieldName = CLASS_FOREIGN_FIELD_NAME_ALARM)
    protected ForeignCollection<DbExternalAlarmBundle> externalAlarmBundles;

    public ForeignCollection<DbAlarmInfoItem> getInfoItemsList() {
        return infoItemsList;
    }

    public ForeignCollection<DbAttachment> getAttachmentList() {
        return attachmentList;
    }

    @DatabaseField
    public int alarmSectorsCount;

    @DatabaseField
    public int roomSectorsCount;

    /**
     * Foreign reference to the initiating user; the server id and name below are stored alongside
     * it in their own columns.
     */
    @DatabaseField(foreign = true)
    public DbUser initiator;

    @DatabaseField(columnName = CN_INITIATOR_ID)
    public String initiatorId;

    @DatabaseField
    public String initiatorName;

    @DatabaseField
    public String initiatorInfoJSON;

    @DatabaseField
    public String location;

    @DatabaseField
    public String locationName;

    @DatabaseField(defaultValue = "false")
    public boolean hasTelcoAccess;

    @DatabaseField
    public String locationNamespace;

    @DatabaseField
    public String companyName;

    @DatabaseField
    public String alarmTypeIcon;

    @DatabaseField
    public String singleAlarmSectorName;

    @DatabaseField
    public String singleRoomSectorName;

    @DatabaseField
    public String singleTaskListID;

    @DatabaseField
    public String customAttachmentId;

    @DatabaseField
    public String alarmParticipationOptionId;

    public ForeignCollection<DbAlarmStatus> getStatuses() {
        return statuses;
    }

    @DatabaseField(columnName = CN_ATOMIC_ID)
    public String atomicId;

    /**
     * The foreign alarm type row sits in column alarm_type_id, while alarmTypeId below holds a
     * separate string in alarm_type_server_id; the two are not kept in step by this class.
     */
    @DatabaseField(columnName = CN_ALARM_TYPE, foreign = true)
    public DbAlarmType alarmType;

    @DatabaseField(columnName = CN_TITLE_CHANGED_FLAG)
    public boolean alarmTitle_changed;

    @DatabaseField(columnName = CN_ALARM_TYPE_ID)
    public String alarmTypeId;

    @DatabaseField
    public String alarmTypeName;

    @DatabaseField(columnName = CN_PRIO_KEY)
    public int prioKey;

    @DatabaseField (columnName = CN_ALARM_INTENSITY)
    public int alarmIntensity;

    @DatabaseField(columnName = CN_ALARM_INTENSITY_CHANGED_FLAG)
    public boolean alarmIntensity_changed;

    @DatabaseField(columnName = CN_ALARM_LEVELS_LIST_CHANGED_FLAG)
    public boolean alarmLevelsList_changed;

    /**
     * uniqueCombo makes locationId part of a combined unique constraint with the table's other
     * uniqueCombo columns; it is the only one declared in this class.
     */
    @DatabaseField(columnName = CN_LOCATION_ID, uniqueCombo = true)
    public String locationId;

    @DatabaseField(columnName = CN_MESSAGE_CHANGED_FLAG)
    public boolean alarmMessage_changed;

    @DatabaseField(columnName = CN_LOCATION_CHANGED_FLAG)
    public boolean alarmLocation_changed;

    @DatabaseField(columnName = CN_COORDINATES_CHANGED_FLAG)
    public boolean coordinates_changed;

    @DatabaseField(columnName = CN_IS_HIDDEN, defaultValue = "false")
    public boolean isHidden;

    @DatabaseField(columnName = CN_IS_ARCHIVED, defaultValue = "false")
    public boolean isArchived;

    /**
     * Starts as NONE, so a freshly built alarm never carries a null substate.
     */
    @DatabaseField(columnName = CN_SUBSTATE_FLAG, dataType = DataType.ENUM_STRING)
    public SubState subState = SubState.NONE;

    @DatabaseField(columnName = CN_INFO_ITEMS_LIST_CHANGED_FLAG)
    public boolean infoItemsList_changed;

    @DatabaseField(columnName = CN_STATUSES_LIST_CHANGED_FLAG)
    public boolean statusesList_changed;

    /**
     * DATE_STRING stores createdAt and updatedAt as formatted text, unlike readAt, userReadAt,
     * updateActionAt and lastTasksSync, which use DATE_LONG milliseconds.
     */
    @DatabaseField(columnName = CN_CREATED_AT, dataType = DataType.DATE_STRING)
    public Date createdAt;

    @DatabaseField(columnName = CN_UPDATED_AT, dataType = DataType.DATE_STRING)
    public Date updatedAt;

    @DatabaseField(columnName = CN_ATTACHMENT_CHANGED_FLAG)
    public boolean attachment_changed;

    @DatabaseField(columnName = CN_ORIGINATOR_TYPE)
    public String originatorType;

    @DatabaseField(columnName = CN_ENCAPSULATED_ENTITIES)
    public String encapsulatedEntitiesJSON;

    @DatabaseField(columnName = CN_CONFIRMED, defaultValue = "false")
    public boolean confirmed;

    /**
     * Stored as one Java-serialized blob, so single ids cannot be matched in a query;
     * taskListsCount sits in its own column.
     */
    @DatabaseField(columnName = CN_TASK_LIST_IDS, dataType = DataType.SERIALIZABLE)
    public String[] taskListIds;

    @DatabaseField(columnName = CN_TASK_LISTS_COUNT)
    public int taskListsCount;

    /**
     * coordinates and sectorCoordinates both point at DbAlarmCoordinates rows; without
     * foreignAutoRefresh, ORMLite fills only the id of these objects when the alarm is loaded.
     */
    @DatabaseField(columnName = CN_ALARM_COORDINATES, foreign = true)
    public DbAlarmCoordinates coordinates;

    @DatabaseField(columnName = CN_SECTOR_COORDINATES, foreign = true)
    public DbAlarmCoordinates sectorCoordinates;

    @DatabaseField(columnName = CN_ALARM_MESSAGE)
    public String message;

    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date userReadAt;

    @DatabaseField(columnName = CN_CONTACT_LIST_IDS, dataType = DataType.SERIALIZABLE)
    public String[] contactListIds;

    @DatabaseField(columnName = CN_CONTACT_LISTS_COUNT)
    public int contactListsCount;

    @DatabaseField(columnName = CN_ALARM_TITLE)
    public String title;

    @DatabaseField(columnName = CN_ALARM_CATEGORY, dataType = DataType.ENUM_STRING)
    public Category category;

    @DatabaseField(columnName = CN_GPS_TRACKING_FLAG, defaultValue = "false")
    public boolean gpsTracking;

    @DatabaseField(columnName = CN_UNDERWAY)
    public boolean underway;

    @DatabaseField(columnName = CN_IS_EXTERNAL)
    public boolean isExternal = false;

    @DatabaseField
    public boolean externalCanUpdate = false;

    /**
     * Read-confirmation, participation and intervention states start at NOT_READ, NULL and NULL
     * rather than null.
     */
    @DatabaseField(columnName = CN_ALARM_READ_CONFIRMATION_STATE, dataType = DataType.ENUM_STRING)
    public AlarmReadConfirmationState alarmReadConfirmationState = AlarmReadConfirmationState.NOT_READ;

    @DatabaseField(columnName = CN_ALARM_PARTICIPATION_STATE, dataType = DataType.ENUM_STRING)
    public AlarmParticipationState alarmParticipationState = AlarmParticipationState.NULL;

    @DatabaseField(columnName = CN_INTERVENTION_STATE, dataType = DataType.ENUM_STRING)
    public InterventionState interventionState = InterventionState.NULL;

    @DatabaseField
    public boolean gotPush = false;

    @DatabaseField(defaultValue = "false")
    public boolean participationRequested;

    @DatabaseField
    public boolean externalCanViewRecipients = false;

    @DatabaseField
    public boolean hasMaps;

    @DatabaseField(defaultValue = "false")
    public boolean hasSectorStructure;

    /**
     * No default is set, so a null status counts as neither active nor running.
     */
    @DatabaseField(columnName = CN_CURRENT_STATUS, dataType = DataType.ENUM_STRING)
    public State currentStatus;

    @DatabaseField(columnName = CN_DETAILS_VIEWED, dataType = DataType.ENUM_STRING)
    public DetailsViewedState detailsViewed;

    /** The attachment the details screen is fetching; not stored. */
    public DbAttachment fetchedAttachment;

    @DatabaseField(columnName = CN_CURRENT_STATUS_CHANGED_FLAG)
    public boolean currentStatus_changed;

    @DatabaseField(columnName = CN_ALARM_READ_AT, dataType = DataType.DATE_LONG)
    public Date readAt;

    @DatabaseField(columnName = CN_ALARM_UPDATE_ACTION_AT, dataType = DataType.DATE_LONG)
    public Date updateActionAt;

    @DatabaseField(columnName = CN_ALARM_SOUND_STATE, dataType = DataType.ENUM_STRING)
    public AlarmSoundState alarmSoundState;

    @DatabaseField (columnName = CN_FIRST_USER_COORDINATE, foreign = true)
    public DbUserCoordinates firstUserCoordinate;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    public TelcoState telcoState;

    @DatabaseField (columnName = CN_LAST_TASKS_SYNC, dataType = DataType.DATE_LONG)
    public Date lastTasksSync;

    /**
     * AUTOCLOSED counts as active but not as running; CANCELLED, STOPPED and null are neither.
     */
    public boolean isActive() {
        return (currentStatus == State.CONFIRMED) || (currentStatus == State.UNCONFIRMED) || (currentStatus == State.AUTOCLOSED);
    }

    public boolean isRunning() {
        return (currentStatus == State.CONFIRMED) || (currentStatus == State.UNCONFIRMED);
    }

    /**
     * Only these seven flags are ORed; alarmIntensity_changed, statusesList_changed and
     * currentStatus_changed are not read, so setting only those leaves the result false.
     */
    public boolean hadChanges() {
        return alarmMessage_changed || alarmTitle_changed || alarmLevelsList_changed ||
                alarmLocation_changed || infoItemsList_changed ||
                attachment_changed || coordinates_changed;
    }

    public boolean isInfoAlarm() {
        return category == Category.INFO;
    }

    public boolean isAnnouncementAlarm() {
        return category == Category.ANNOUNCEMENT;
    }

    /**
     * Null-safe, case-sensitive match of originatorType against "amwin".
     */
    public boolean isFromAmWin() {
        return originatorType != null && originatorType.equals("amwin");
    }

    /**
     * True only when both the intervention state is ONSITE and participation is TRUE.
     */
    public boolean isReadyForAmWin() {
        return interventionState == InterventionState.ONSITE && alarmParticipationState == AlarmParticipationState.TRUE;
    }

    /**
     * The stored isArchived flag wins outright; otherwise an inactive alarm counts as archived
     * once updatedAt plus archivalTimeout seconds falls before now, both truncated to whole
     * seconds. Example: updatedAt 1000 s, timeout 600, now 1601 s gives 1600 < 1601, so true.
     * updatedAt must be non-null when the flag is false and the alarm is inactive.
     */
    public boolean isArchived(int archivalTimeout) {
        return isArchived || (!isActive() && updatedAt.getTime() / 1000 + archivalTimeout < System.currentTimeMillis() / 1000);
    }

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public DbAlarm() {}

    /**
     * Plain lookup in manyToMany, giving null for classes that are not sector types.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> clazz) {
        return manyToMany.get(clazz);
    }

    /**
     * Clears exactly the seven flags hadChanges reads, so hadChanges returns false afterwards;
     * intensity, statuses and current-status flags keep their values.
     */
    public void resetAlarmChanges() {
        alarmMessage_changed = false;
        alarmTitle_changed = false;
        alarmLevelsList_changed = false;
        alarmLocation_changed = false;
        infoItemsList_changed = false;
        attachment_changed = false;
        coordinates_changed = false;
    }

    @Override
    public String toString() {
        return "DbAlarm{" +
                "_id=" + _id +
                ", id=" + id +
                ", currentStatus=" + currentStatus +
                ", updatedAt=" + updatedAt +
                ", alarmTypeName='" + alarmTypeName + '\'' +
                ", location='" + location + '\'' +
                ", locationId='" + locationId + '\'' +
                ", isExternal=" + isExternal +
                '}';
    }

    public ForeignCollection<DbExternalAlarmBundle> getExternalAlarmBundles() {
        return externalAlarmBundles;
    }

    /**
     * Derives the id from the string id's hashCode, so the same alarm always gets the same number;
     * a null id yields 0, and different ids can collide.
     */
    public int getNotificationID() {
        if (id != null){
            return id.hashCode();
        } else {
            return 0;
        }
    }
}
