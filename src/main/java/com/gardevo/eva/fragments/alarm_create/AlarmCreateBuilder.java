/*
 * Collects the user's choices across the alarm-creation wizard and turns them into a
 * NetAlarmCreate request in create(). The choices are the alarm type, intensity, levels, sectors
 * split by kind, info-item answers, attachments, message, title, coordinates and flags. Pages
 * write through append, add and set methods and read back through getters that return the live
 * internal collections, so changes made by callers alter the builder itself. A type change can be
 * announced on an attached EventBus. The bus is transient and is not serialized with the rest.
 */
package com.gardevo.eva.fragments.alarm_create;

import android.text.TextUtils;

import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetAlarmFlags;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AlarmCreateBuilder implements Serializable {

    private DbAlarmType alarmType;

    private int intensity = 2;

    public transient EventBus eventBus;

    private ArrayList<File> attachmentList = new ArrayList<>();

    private SimpleDateFormat mDateFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private boolean alarmManualCreate = false;
    private boolean sendEmail = false;
    private boolean isAlarmConfirmed;
    private String alarmMessage;

    private NetAlarmCoordinates alarmCoordinates;

    private String announcementsTitle;

    public String missingAlarmType;

    public List<String> missedLevels = new ArrayList<>();
    public List<String> missedBuildings = new ArrayList<>();
    public List<String> missedAlarms = new ArrayList<>();
    public List<String> missedRooms = new ArrayList<>();

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }


    public void appendType(DbAlarmType type, boolean notify) {
        // The type changes only when it differs: null to a type, or one type to another or to
        // null. Setting the same type again does nothing and posts no event.
        if (alarmType == null && type != null
                || alarmType != null && !alarmType.equals(type)) {
            alarmType = type;
            // The change event is posted only when a bus is attached and the caller asked for
            // notification.
            if (eventBus != null && notify) {
                eventBus.post(new Event.CreateAlarmTypeChanged());
            }
        }
    }

    public DbAlarmType getAlarmType() {
        return alarmType;
    }

    public void appendIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getIntensity() {
        return intensity;
    }

    private List<DbAlarmLevel> alarmLevelsList = new ArrayList<>();
    private List<DbSectorsMapEntry> buildingSectorList = new ArrayList<>();
    private List<DbSectorsMapEntry> roomSectorList = new ArrayList<>();
    private List<DbSectorsMapEntry> alarmSectorList = new ArrayList<>();

    private Map<DbInfoItem, String> statusesMap = new HashMap<>();


    /*

      ALARM LEVEL

     */
    public void clearAlarmLevelsAnswers() {
        alarmLevelsList.clear();
    }

    public void clearAlarmMessage(){
        alarmMessage = null;
    }

    public void addAlarmLevelAnswer(DbAlarmLevel alarmLevel) {
        this.alarmLevelsList.add(alarmLevel);
    }

    public void addAlarmLevelAnswer(List<DbAlarmLevel> alarmLevel) {
        this.alarmLevelsList.addAll(alarmLevel);
    }

    public List<DbAlarmLevel> getAlarmLevelAnswers() {
        return alarmLevelsList;
    }

    /*

      PRODUCE DATA

     */

    public NetAlarmCreate create() {
        NetAlarmCreate create = new NetAlarmCreate();

        // A type must have been chosen first; a null alarmType fails here with a
        // NullPointerException.
        create.alarmTypeId = alarmType.id;

        create.alarmIntensity = intensity;

        create.alarmManualCreate = this.alarmManualCreate;
        // Status 2 is sent for a confirmed alarm, otherwise 1.
        create.currentStatus = this.isAlarmConfirmed ? 2 : 1;
        create.flags = new NetAlarmFlags(sendEmail);
        // Empty values and the literal text "null" are both treated as absent and left off the
        // request.
        if (!TextUtils.isEmpty(alarmMessage) && !alarmMessage.equals("null")) {
            create.alarmMessage = alarmMessage;
        }
        if (!TextUtils.isEmpty(announcementsTitle) && !announcementsTitle.equals("null")) {
            create.title = announcementsTitle;
        }
        create.coordinates = this.alarmCoordinates;

        // collect additional statuses

        for (DbInfoItem info : statusesMap.keySet()) {
            NetInfoItemOutgoing item = new NetInfoItemOutgoing();
            item.id = info.id;
            // Only non-empty answers are sent. For example, {A:"x", B:null, C:""} produces a
            // single item, for A.
            if (!TextUtils.isEmpty(statusesMap.get(info))) {
                item.answer = statusesMap.get(info);
            }

            if (item.answer != null && !item.answer.isEmpty()) {
                create.infoItemsList.add(item);
            }
        }


        // alarm Levels

        for (DbAlarmLevel level : alarmLevelsList) {
            create.alarmLevelIds.add(level.id);
        }

        // sectors

        for (DbSectorsMapEntry entry : buildingSectorList) {
            // Each sector list must contain only its own kind. setAllSectors sorts entries that
            // way, but the add methods do not check, so a mismatched entry makes create() throw.
            if(!entry.isBuildingSector())
                throw new IllegalStateException();
            create.buildingSectorIds.add(entry.buildingSector.id);
        }
        for (DbSectorsMapEntry entry : roomSectorList) {
            if(!entry.isRoomSector())
                throw new IllegalStateException();
            create.roomSectorIds.add(entry.roomSector.id);

        }
        for (DbSectorsMapEntry entry : alarmSectorList) {
            if(!entry.isAlarmSector())
                throw new IllegalStateException();
            create.alarmSectorIds.add(entry.alarmSector.id);
        }

        create.setESPADetectorId(espaDetectorId);
        return create;
    }


    /*

      SECTOR API

     */

    public void clearSectorsLists() {
        buildingSectorList.clear();
        roomSectorList.clear();
        alarmSectorList.clear();
    }

    public void addBuildingSector(DbSectorsMapEntry entry) {
        buildingSectorList.add(entry);
    }

    public void addBuildingSector(List<DbSectorsMapEntry> list) {
        buildingSectorList.addAll(list);
    }

    public void addRoomSector(DbSectorsMapEntry entry) {
        roomSectorList.add(entry);
    }

    public void addRoomSector(List<DbSectorsMapEntry> list) {
        roomSectorList.addAll(list);
    }

    public void setAllSectors(List<DbSectorsMapEntry> entries) {
        clearSectorsLists();
        // Entries are classified in order as building, then alarm, then room. An entry matching
        // none of the three is dropped.
        for (DbSectorsMapEntry entry : entries) {
            if (entry.isBuildingSector()) buildingSectorList.add(entry);
            else if (entry.isAlarmSector()) alarmSectorList.add(entry);
            else if (entry.isRoomSector()) roomSectorList.add(entry);
        }
    }

    public void addAlarmSector(DbSectorsMapEntry entry) {
        alarmSectorList.add(entry);
    }

    public void addAlarmSector(List<DbSectorsMapEntry> list) {
        alarmSectorList.addAll(list);
    }

    public List<DbSectorsMapEntry> getBuildingSectorList() {
        return buildingSectorList;
    }

    public List<DbSectorsMapEntry> getRoomSectorList() {
        return roomSectorList;
    }

    public List<DbSectorsMapEntry> getAlarmSectorList() {
        return alarmSectorList;
    }

    /*

      Info Items

     */
    public void clearAdditionalInfoMap() {
        statusesMap.clear();
    }

    public Map<DbInfoItem, String> getAdditionalInfoMap() {
        return statusesMap;
    }

    /**
     * Entries are copied, so later edits to the passed map do not affect the builder. A null map
     * simply leaves the answers empty.
     */
    public void setAdditionalInfoMap(Map<DbInfoItem, String> map) {
        statusesMap.clear();
        if (map != null)
            statusesMap.putAll(map);
    }

    public List<Integer> getBuildingSectorIds() {
        List<Integer> list = new ArrayList<>();
        for (DbSectorsMapEntry entry : buildingSectorList) {
            if(!entry.isBuildingSector())
                throw new IllegalStateException();
            // Collects the _id field, whereas create() sends the id field.
            list.add(entry.buildingSector._id);
        }

        return list;
    }

    public List<Integer> getAlarmSectorIds() {
        List<Integer> list = new ArrayList<>();
        for (DbSectorsMapEntry entry : alarmSectorList) {
            if(!entry.isAlarmSector())
                throw new IllegalStateException();
            list.add(entry.alarmSector._id);
        }

        return list;
    }

    public List<Integer> getRoomSectorIds() {
        List<Integer> list = new ArrayList<>();
        for (DbSectorsMapEntry entry : roomSectorList) {
            if(!entry.isRoomSector())
                throw new IllegalStateException();
            list.add(entry.roomSector._id);
        }
        return list;
    }

    /*

      FLow Flags

     */

    public void setAlarmConfirmed(boolean alarmConfirmed) {
        isAlarmConfirmed = alarmConfirmed;
    }

    public void setAlarmCoordinates(NetAlarmCoordinates coordinates) {
        // A null value is ignored, so previously set coordinates are kept.
        if(coordinates == null)
            return;
        this.alarmCoordinates = coordinates;
    }

    public void setAlarmManualCreate(boolean isManulaCrete) {
        this.alarmManualCreate = isManulaCrete;
    }

    public boolean isAlarmManualCreated() {
        return this.alarmManualCreate;
    }

    public void setAlarmMessage(String message) {
        this.alarmMessage = message;
    }

    public String getAlarmMessage() {
        return this.alarmMessage;
    }

    public void setAnnouncementsTitle(String title) {
        this.announcementsTitle = title;
    }
    public String getAnnouncementsTitle() {
        return this.announcementsTitle;
    }

    public boolean containsAttachment(File file) {
        for (File f : attachmentList) {
            // A file counts as present only if both files exist on disk and their path strings are
            // identical. Two different spellings of the same file, such as relative and absolute
            // paths, are not matched.
            if (f.exists() && file.exists() && f.getPath().equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    public void addAttachment(File attachmentFile) {

        // A null or missing file is ignored silently, and a path already in the list is not added
        // twice.
        if (attachmentFile != null && attachmentFile.exists()) {
            if(!containsAttachment(attachmentFile))
                attachmentList.add(attachmentFile);
        }
    }

    public void clearAttachments() {
        attachmentList.clear();
    }

    private String espaDetectorId;
    public void setEspaDetectorId(String id) {
        espaDetectorId = id;
    }

    /**
     * Returns the live raw list; getAttachments().get(0) is cast to File by callers.
     */
    public ArrayList getAttachments() {
        return attachmentList;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    public boolean getSendEmail() {
        return sendEmail;
    }

}
