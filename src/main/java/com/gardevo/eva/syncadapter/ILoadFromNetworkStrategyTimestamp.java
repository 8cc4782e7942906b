/*
 * Declares the read side of a network load as one argument-free getter per server dataset. The
 * datasets cover alarms and their archives, external alarms, announcements, contacts, users and
 * visitors, documents, sectors, tasks, route maps, roles and permissions, push schedules and
 * heartbeat settings. Most getters return a typed response object from the network model package.
 * getLastTimestamps instead returns a DbTimestamps database model, and two boolean methods report
 * whether external alarms are available and whether maintenance mode is on. No getter takes a
 * parameter, so the implementation alone decides what each call returns.
 */
package com.gardevo.eva.syncadapter;

import com.gardevo.eva.database.model.DbTimestamps;
import com.gardevo.eva.network.model.response.NetParticipationOptionList;
import com.gardevo.eva.network.model.response.NetResponsibilitiesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortParticipationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortStatusesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTypesList;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsList;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemsList;
import com.gardevo.eva.network.model.response.alarm.NetRBACList;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGetsList;
import com.gardevo.eva.network.model.response.company.NetLocationItem;
import com.gardevo.eva.network.model.response.company.NetLocationKey;
import com.gardevo.eva.network.model.response.contacts.NetContactListDescriptorsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.dictionaries.NetRolesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentFilesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentsGroupList;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatConfigObject;
import com.gardevo.eva.network.model.response.maps.NetRouteMapsList;
import com.gardevo.eva.network.model.response.push_schedule.NetPushScheduleBase;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetRoomSectorsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskListsList;
import com.gardevo.eva.network.model.response.user.NetSectorInsiderList;
import com.gardevo.eva.network.model.response.user.NetTabPermissions;
import com.gardevo.eva.network.model.response.user.NetUsersList;
import com.gardevo.eva.network.model.response.user.NetVisitorList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ILoadFromNetworkStrategyTimestamp {
    NetAlarmGetsList getAlarmsArchiveList();

    NetAlarmGetsList getAlarmsList();

    NetAnnouncementsList getAllAnnouncements();

    /**
     * External alarm getters return NetExternalAlarmGetsList, a separate type from the
     * NetAlarmGetsList used for internal alarms, so the two lists cannot be used in place of each
     * other without conversion.
     */
    NetExternalAlarmGetsList getExternalAlarmsArchiveList();

    NetExternalAlarmGetsList getExternalAlarmsList();

    /**
     * The Map, List and HashMap results are raw types, so their keys and values come back as
     * Object and callers must cast them to the entry types they expect.
     */
    Map getTaskStatusLists();

    Map getEvacuationList();

    Map getFDDetailedMapsList();

    List getFireDepartmentPlanList();

    NetHeartbeatConfigObject getHeartbeatConfigObject();

    DbTimestamps getLastTimestamps();

    /**
     * Declared as HashMap rather than Map, so an implementation cannot return any other Map type
     * here.
     */
    HashMap getMapOfAlarmConfirmationList();

    HashMap getMapOfRemoteAlarmConfirmationList();

    boolean isExternalAlarmAvailable();

    boolean isMaintenanceModeOn();

    NetTabPermissions getMyTabsPermission();

    NetSectorInsiderList getSectorInsiderList();

    Map getMapOfContactsList();

    NetLocationItem getMyLocationItem();

    NetLocationKey getMyLocationKey();

    /**
     * Returns a plain string array, unlike getResponsibilitiesList, which returns the
     * NetResponsibilitiesList response type.
     */
    String[] getMyResponsibilities();

    NetAnnouncementsList getUnreadAnnouncements();

    NetAlarmLevelsList getTypeLevelList();

    NetAlarmSectorsList getAlarmSectorsList();

    NetAlarmTypesList getAlarmTypesList();

    NetInfoItemsList getTypeInfoItemList();

    NetParticipationOptionList getParticipationOptionsList();

    NetRolesList getRolesList();

    NetAlarmShortParticipationList getAlarmShortParticipationList();

    NetAlarmShortStatusesList getAlarmShortStatusesList();

    /**
     * Shares its return type with getAlarmShortStatusesList, so only the method called tells
     * external statuses apart from internal ones.
     */
    NetAlarmShortStatusesList getExternalAlarmShortStatusesList();

    NetContactsList getContactsList();

    NetContactListDescriptorsList getContactListDescriptorsList();

    NetDocumentFilesList getDocumentsList();

    NetDocumentsGroupList getDocumentsGroupList();

    NetUsersList getFullUsersList();

    NetVisitorList getVisitorList();

    Map getMapOfUsersList();

    Map getMapOfInsidersList();

    NetBuildingSectorsList getBuildingSectorsList();

    NetRoomSectorsList getRoomSectorsList();

    NetTaskListsList getTasksList();

    NetTaskItemsList getTaskItems();

    NetRouteMapsList getRouteMapsList();

    NetRBACList getRBACList();

    NetResponsibilitiesList getResponsibilitiesList();

    NetPushScheduleBase getPushScheduleList();
}
