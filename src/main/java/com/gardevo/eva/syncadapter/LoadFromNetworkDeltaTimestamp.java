/*
 * Runs one pass of pulling data from the application server for the sync adapter and keeps what
 * arrives in public result fields that callers read through the interface getters after invoke
 * returns. invoke loads the stored DbTimestamps record and compares each category's stored date
 * with the matching server date from the alarm list's timestamps, using getLastUpdatedTimestamp.
 * That comparison decides whether a category is skipped, fetched in full, or fetched as changes
 * since the stored date. After each successful download, the category's date in the in-memory
 * record moves forward. doAlarmStuff fills the task status map for each active alarm and depends
 * on invoke having created that map first. syncSuccessfully is set to true only when the whole
 * session block runs without an exception escaping.
 */
package com.gardevo.eva.syncadapter;

import com.gardevo.eva.events.Event;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbTimestamps;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.events.Event.NetworkSyncRunning;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.network.model.EvaNetBaseListWrapper;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.NetParticipationOptionList;
import com.gardevo.eva.network.model.response.NetResponsibilitiesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortParticipationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortStatusesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmStatusesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTypesList;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsList;
import com.gardevo.eva.network.model.response.alarm.NetInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemsList;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.NetRBACList;
import com.gardevo.eva.network.model.response.alarm.NetTimestamps;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGetsList;
import com.gardevo.eva.network.model.response.company.NetLocationItem;
import com.gardevo.eva.network.model.response.company.NetLocationKey;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactListDescriptorsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsListDescriptor;
import com.gardevo.eva.network.model.response.dictionaries.NetRolesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.network.model.response.documents.NetDocumentFilesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentGroup;
import com.gardevo.eva.network.model.response.documents.NetDocumentsGroupList;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuation;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatConfigObject;
import com.gardevo.eva.network.model.response.maps.NetFDDetailedMapsList;
import com.gardevo.eva.network.model.response.maps.NetFireDepartmentPlan;
import com.gardevo.eva.network.model.response.maps.NetFireDepartmentPlanList;
import com.gardevo.eva.network.model.response.maps.NetRouteMapsList;
import com.gardevo.eva.network.model.response.push_schedule.NetPushSchedule;
import com.gardevo.eva.network.model.response.push_schedule.NetPushScheduleBase;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSectorsList;
import com.gardevo.eva.network.model.response.services.NetExternalService;
import com.gardevo.eva.network.model.response.services.NetExternalServicesList;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskListsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatusList;
import com.gardevo.eva.network.model.response.user.NetSectorInsiderList;
import com.gardevo.eva.network.model.response.user.NetTabPermissions;
import com.gardevo.eva.network.model.response.user.NetUser;
import com.gardevo.eva.network.model.response.user.NetUsersList;
import com.gardevo.eva.network.model.response.user.NetVisitorList;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.LogWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.RetrofitError;

/**
 * Each result field stays null when its category was skipped in this run, was unchanged on the
 * server, or its request returned null. The exceptions are the fields that start with empty lists
 * and the boolean flags. Callers read the results and the updated timestamp record through the
 * getters after invoke has run.
 */
public class LoadFromNetworkDeltaTimestamp implements ILoadFromNetworkStrategyTimestamp {
    /**
     * Used as the log tag, and copied into methodName inside invoke for every log call there.
     */
    public final String TAG = "LoadFromNetwork";

    /**
     * Source of every DAO used here: stored timestamps, alarms, alarm types, fire department
     * plans, locations, and the active alarm queries in step 29.
     */
    public final EVADatabaseHelper helper;

    // result
    public DbTimestamps dbTimestamps;
    /**
     * Keyed by the NetInternalAlarmGet itself, with that alarm's task status list as the value.
     * invoke recreates it before step 5, and doAlarmStuff fills it. Alarms whose list came back
     * empty get no entry.
     */
    public HashMap mapAlarmTaskStatusLists;
    public NetTaskItemsList taskItemsList;
    public NetTaskListsList taskListsList;
    public NetInfoItemsList infoItemsList;
    public NetAnnouncementsList announcementsList;
    /**
     * Holds the full list on a first sync and only the changes since the stored alarm date
     * otherwise. Its timestamps object supplies the server-side dates that every later category is
     * compared against.
     */
    public NetAlarmGetsList alarmsList;
    /**
     * Only requested when the session role is not GUEST. Its items get isArchived set to true in
     * step 6.
     */
    public NetAlarmGetsList alarmsArchiveList;
    public NetExternalAlarmGetsList externalAlarmGetsList;
    public NetExternalAlarmGetsList externalAlarmArchiveGetsList;
    public NetAlarmTypesList alarmTypesList;
    public NetAlarmLevelsList alarmLevelsList;
    public NetParticipationOptionList participationOptionList;
    public NetBuildingSectorsList buildingSectorsList;
    public NetAlarmSectorsList alarmSectorsList;
    public NetRoomSectorsList roomSectorsList;
    public NetLocationItem myLocationItem;
    public NetResponsibilitiesList responsibilitiesList;
    public NetAnnouncementsList unreadAnnouncements;
    public NetSectorInsiderList sectorInsiderList;
    public NetContactsList contactsList;
    public NetContactListDescriptorsList contactListDescriptorsList;
    public NetPushScheduleBase pushScheduleList;
    public NetRBACList roleBaseAccessControlList;
    public HashMap mapRemoteAlarmConfirmations;
    public HashMap mapAlarmConfirmations;
    /**
     * Set only when the server returns a non-empty plan list. While it stays null, step 25
     * rebuilds the plan list from the plans stored in the database.
     */
    public List fireDepartmentPlanList;
    public NetRouteMapsList routeMapsList;
    /**
     * Keyed by fire department plan id. Plans whose detailed map list came back empty are left
     * out.
     */
    public Map fdDetailedMapsMap;
    /**
     * Created up front because step 29 appends each 50-id window's answer to its items. With no
     * active alarms it stays empty rather than null.
     */
    public NetAlarmShortStatusesList alarmStatusesList = new NetAlarmShortStatusesList();
    public NetAlarmShortStatusesList externalAlarmStatusesList = new NetAlarmShortStatusesList();
    /**
     * Starts empty and is not filled anywhere in invoke, so the getter returns an empty list.
     */
    public NetAlarmShortParticipationList alarmParticipationList = new NetAlarmShortParticipationList();
    public NetUsersList usersList;
    public NetRolesList rolesList;
    /**
     * Keyed by alarm id. It is only replaced when an alarm type with the id 8000000000 is stored,
     * so otherwise it keeps its earlier value.
     */
    public Map mapEvacuationList;
    /**
     * Maps a contact list descriptor to the contact id strings of that list. It is reset on each
     * session run and filled in step 19 only for descriptors whose contact count is above zero.
     */
    public Map mapOfContactsList;
    /**
     * Same keying as mapOfContactsList, holding the user ids of each list whose user count is
     * above zero.
     */
    public Map mapOfUsersList;
    public NetDocumentsGroupList documentsGroupList;
    /**
     * Starts empty and collects the document files that pass the group filter in step 28. It is
     * set to null when no group has assigned ids.
     */
    public NetDocumentFilesList documentsList = new NetDocumentFilesList();
    public NetVisitorList visitorList;
    public NetLocationKey locationKey;
    /**
     * Same keying as the other two descriptor maps, holding the sector insider ids of each list
     * whose insider count is above zero.
     */
    public Map mapOfInsidersList;
    /**
     * Taken from the server's external alarm support flag. It gates the external archive request,
     * step 23, and the external status windows in step 29.
     */
    public boolean isExternalAlarmAvailable = false;
    public NetHeartbeatConfigObject heartbeatConfigObject;
    public NetTabPermissions myTabsPermission;
    /**
     * Reset to false on each session run before the external services scan. Only an external
     * service that is both in maintenance mode and of the matching type sets it back to true.
     */
    public boolean isMaintenanceModeOn = false;
    /**
     * Fetched again on every run that has a session, without a timestamp comparison.
     */
    public String[] myResponsibilities;

    /**
     * Keeps only the database helper. Each server call below goes through getTasServer at the
     * moment it is made.
     */
    public LoadFromNetworkDeltaTimestamp(WSITenantsApplicationServer tasServerParam, EVADatabaseHelper helperParam) {

        super();
        helper = helperParam;
    }

    @Override
    public NetTabPermissions getMyTabsPermission() {
        return myTabsPermission;
    }

    @Override
    public boolean isExternalAlarmAvailable() {
        return isExternalAlarmAvailable;
    }

    @Override
    public NetAlarmGetsList getAlarmsList() {
        return alarmsList;
    }

    @Override
    public NetAlarmGetsList getAlarmsArchiveList() {
        return alarmsArchiveList;
    }

    @Override
    public NetAlarmTypesList getAlarmTypesList() {
        return alarmTypesList;
    }

    @Override
    public NetAlarmLevelsList getTypeLevelList() {
        // Returns the alarm levels fetched in step 8, or null when their date was unchanged.
        return alarmLevelsList;
    }

    @Override
    public NetParticipationOptionList getParticipationOptionsList() {
        return participationOptionList;
    }

    @Override
    public NetInfoItemsList getTypeInfoItemList() {
        // Returns the info items fetched in step 10 through the alarm type info item request.
        return infoItemsList;
    }

    @Override
    public NetBuildingSectorsList getBuildingSectorsList() {
        return buildingSectorsList;
    }

    @Override
    public NetAlarmSectorsList getAlarmSectorsList() {
        return alarmSectorsList;
    }

    @Override
    public NetRoomSectorsList getRoomSectorsList() {
        return roomSectorsList;
    }

    /**
     * Null when the stored user date is not older than the server's. On a first sync it holds the
     * full list; otherwise only the changes.
     */
    @Override
    public NetUsersList getFullUsersList() {
        return usersList;
    }

    @Override
    public NetRolesList getRolesList() {
        return rolesList;
    }

    /**
     * Raw map of alarm id to evacuation list. It is null until an evacuation alarm type is stored
     * locally.
     */
    @Override
    public Map getEvacuationList() {
        return mapEvacuationList;
    }

    @Override
    public NetContactsList getContactsList() {
        return contactsList;
    }

    @Override
    public NetLocationItem getMyLocationItem() {
        return myLocationItem;
    }

    @Override
    public NetResponsibilitiesList getResponsibilitiesList() {
        return responsibilitiesList;
    }

    @Override
    public String[] getMyResponsibilities() {
        return myResponsibilities;
    }

    @Override
    public NetAnnouncementsList getUnreadAnnouncements() {
        return unreadAnnouncements;
    }

    @Override
    public NetAnnouncementsList getAllAnnouncements() {
        // Only filled on a first sync when the announcements license is present; later runs fetch
        // unread announcements only.
        return announcementsList;
    }

    @Override
    public Map getMapOfContactsList() {
        return mapOfContactsList;
    }

    @Override
    public Map getMapOfUsersList() {
        return mapOfUsersList;
    }

    @Override
    public Map getMapOfInsidersList() {
        return mapOfInsidersList;
    }

    @Override
    public NetTaskItemsList getTaskItems() {
        return taskItemsList;
    }

    @Override
    public NetTaskListsList getTasksList() {
        return taskListsList;
    }

    @Override
    public Map getTaskStatusLists() {
        // Returns the map that doAlarmStuff filled, keyed by alarm object.
        return mapAlarmTaskStatusLists;
    }

    @Override
    public NetContactListDescriptorsList getContactListDescriptorsList() {
        return contactListDescriptorsList;
    }

    @Override
    public NetExternalAlarmGetsList getExternalAlarmsList() {
        return externalAlarmGetsList;
    }

    @Override
    public NetExternalAlarmGetsList getExternalAlarmsArchiveList() {
        return externalAlarmArchiveGetsList;
    }

    @Override
    public List getFireDepartmentPlanList() {
        return fireDepartmentPlanList;
    }

    @Override
    public NetRouteMapsList getRouteMapsList() {
        return routeMapsList;
    }

    @Override
    public Map getFDDetailedMapsList() {
        return fdDetailedMapsMap;
    }

    @Override
    public NetPushScheduleBase getPushScheduleList() {
        return pushScheduleList;
    }

    @Override
    public NetRBACList getRBACList() {
        return roleBaseAccessControlList;
    }

    @Override
    public HashMap getMapOfAlarmConfirmationList() {
        return mapAlarmConfirmations;
    }

    @Override
    public HashMap getMapOfRemoteAlarmConfirmationList() {
        return mapRemoteAlarmConfirmations;
    }

    @Override
    public NetAlarmShortStatusesList getAlarmShortStatusesList() {
        // Holds the answers of all the 50-id windows in step 29 merged together; it is empty, not
        // null, when no active alarm is stored.
        return alarmStatusesList;
    }

    @Override
    public NetAlarmShortStatusesList getExternalAlarmShortStatusesList() {
        return externalAlarmStatusesList;
    }

    @Override
    public NetAlarmShortParticipationList getAlarmShortParticipationList() {
        return alarmParticipationList;
    }

    @Override
    public NetDocumentsGroupList getDocumentsGroupList() {
        return documentsGroupList;
    }

    @Override
    public NetDocumentFilesList getDocumentsList() {
        // May be null when step 28 found no document group with assigned ids.
        return documentsList;
    }

    @Override
    public NetVisitorList getVisitorList() {
        return visitorList;
    }

    @Override
    public NetSectorInsiderList getSectorInsiderList() {
        return sectorInsiderList;
    }

    @Override
    public NetLocationKey getMyLocationKey() {
        return locationKey;
    }

    @Override
    public NetHeartbeatConfigObject getHeartbeatConfigObject() {
        return heartbeatConfigObject;
    }

    @Override
    public boolean isMaintenanceModeOn() {
        return isMaintenanceModeOn;
    }

    @Override
    public DbTimestamps getLastTimestamps() {
        // Returns the record invoke updated in memory, including syncSuccessfully. invoke itself
        // does not write this record back to the database.
        return dbTimestamps;
    }

    /**
     * Runs the whole download and returns this so callers can chain the getters. Steps run in a
     * fixed order because later ones read earlier results: the alarm list supplies the server
     * dates, the location item decides licenses and self-management, and step 24 decides where
     * step 25 gets its plans. DAO lookups outside try blocks throw SQLException. Server calls not
     * wrapped in a try let their runtime errors leave invoke, and in that case syncSuccessfully
     * keeps its false value.
     */
    public ILoadFromNetworkStrategyTimestamp invoke() throws SQLException {
        final String methodName = TAG;
        DbTimestamps dbTimestampsDbLevel;
        LogWrapper.d(methodName, "Start loading data from TAS");
        // Posted sticky with a localized status text, so a subscriber that registers during the
        // sync still receives the latest status.
        EVApplication.mInstance.getEventBus().postSticky(Event.NetworkSyncStatusMessageTransport.wrap(new Event.NetworkSyncRunning(EVApplication.mInstance.getString(R.string.syncadapter_status_loading_from_network))));

        // Base date for categories the server sends without their own date (location, roles, and
        // the three sector lists). It is also the base for the first-sync dates of users, sector
        // insiders and external alarms.
        Date newlastTimestampDate = null;
        Date oldTimestampAlarm;

        // The casts assume the helper returns its own DAO class for these entities. getDao throws
        // SQLException, which leaves invoke before any network work.
        final EVABaseDaoImpl<DbAlarm, Long> daoAlarm = (EVABaseDaoImpl<DbAlarm, Long>) helper.getDao(DbAlarm.class);
        final EVABaseDaoImpl<DbAlarmType, Long> daoAlarmType = (EVABaseDaoImpl<DbAlarmType, Long>) helper.getDao(DbAlarmType.class);
        final EVABaseDaoImpl<DbTimestamps, Long> daoTimestamps = (EVABaseDaoImpl<DbTimestamps, Long>) helper.getDao(DbTimestamps.class);
        final EVABaseDaoImpl<DbFireDepartmentPlan, Long> daoFireDepartmentPlan = (EVABaseDaoImpl<DbFireDepartmentPlan, Long>) helper.getDao(DbFireDepartmentPlan.class);
        final EVABaseDaoImpl<DbDocumentFile, Long> daoDocumentFile = (EVABaseDaoImpl<DbDocumentFile, Long>) helper.getDao(DbDocumentFile.class);

        // Read once here and used in step 14 as the fallback self-management switch when no fresh
        // location item arrives.
        DbLocationSettings locationSettings = EVApplication.mInstance.getLocationSettings();

        // ////////////////////////////////////////////////////////////////////////////
        // 0. fetch old timestamps

        dbTimestampsDbLevel = daoTimestamps.queryBuilder().where().eq("id", "1337").queryForFirst();

        // generate initial timestamp and mark it as first init
        if (dbTimestampsDbLevel == null) {
            // A new record is not saved here. Its null category dates make getLastUpdatedTimestamp
            // return a zero date, so each such category is requested from the beginning.
            dbTimestamps = new DbTimestamps();
        } else {
            // timestamps exist already, so this is not the first sync
            dbTimestampsDbLevel.isFirstInit = false;
            // The stored row is reused, so every date not advanced in this run keeps its earlier
            // value.
            dbTimestamps = dbTimestampsDbLevel;
            // Without an app user, clearing the user date makes step 15 request users from a zero
            // date. This is because getLastUpdatedTimestamp returns a zero date whenever the
            // stored date is null.
            if (EVApplication.mInstance.getAppUser() == null) {
                dbTimestamps.user = null;
            }
        }
        // save the timestamps as failed loading first. We update this on success only
        dbTimestamps.syncSuccessfully = false;


        // generate a timestamp for the sync job
        Date loadstartTimestampDate = new Date();
        // replaced by the server timestamp of the alarm list, if one arrives
        newlastTimestampDate = loadstartTimestampDate;
        // The date of the last alarm delta; a null value becomes the epoch, so the delta request
        // asks for everything.
        oldTimestampAlarm = dbTimestamps.alarms;
        if (oldTimestampAlarm == null) {
            oldTimestampAlarm = new Date(0);
        }

        // The server takes seconds, so the milliseconds are divided by 1000 and the remainder is
        // dropped. For example, 5,000,999 ms becomes 5,000 s.
        final long oldTimestampAlarmLong = oldTimestampAlarm.getTime() / 1000L;

        // ////////////////////////////////////////////////////////////////////////////
        // 1. Before we get data from network, make sure we have a valid session.
        if (EVApplication.mInstance.getConnection().getActiveSession() == null || getTasServer() == null || EVApplication.mInstance.getConnection().isSessionStolen()) {
            // Returning here leaves syncSuccessfully false and every result field at its initial
            // value. getTasServer yields null once a logout is requested.
            return this;
        }

        // just let the application server know we are still alive
        getTasServer().sessionInformation(EVApplication.mInstance.getConnection().getSession().id);

        // On a first sync the full alarm list is requested with no date. Later runs pass the
        // stored alarm date in seconds.
        if (dbTimestamps.isFirstInit) {
            // get full list
            alarmsList = getTasServer().getAlarmsList();
            if (alarmsList != null) {
                // decrease timestamp.... somehow alarms need timestamp + 1
                alarmsList.timestamp = new Date(loadstartTimestampDate.getTime() - 1001);
            }
        } else {
            // get only updated
            alarmsList = getTasServer().getAlarmsListUpdated(oldTimestampAlarmLong);
        }

        // Server-side dates per category, delivered with the alarm list. Each later step compares
        // one of them with the matching stored date.
        NetTimestamps newTimestamps = null;

        if (alarmsList != null) {
            newTimestamps = alarmsList.timestamps;
            // The alarm list's timestamp replaces the local load start as the date used for the
            // following categories.
            newlastTimestampDate = alarmsList.timestamp;

            // On a delta run, a server timestamp of 10,000,000 ms is stored as 9,998,999 ms, which
            // becomes 9,998 s on the next request. The next window therefore overlaps the previous
            // one by about two seconds instead of starting exactly at its end.
            dbTimestamps.alarms = new Date(newlastTimestampDate.getTime() - 1001);

            SyncAdapter.logNet(NetInternalAlarmGet.class, alarmsList.size(), null, null);
        }

        // no timestamps, so now need to create new one
        if (newTimestamps == null) {
            // With an empty object every server date is null. getLastUpdatedTimestamp then returns
            // null for categories that have a stored date and a zero date for those without one,
            // so only never-fetched categories are loaded.
            newTimestamps = new NetTimestamps();
        }

        String role;
        // Both flags start true, so if the role cannot be read, doAlarmStuff and the task steps 21
        // and 22 do nothing.
        boolean isGuest = true;
        boolean isUI = true;
        boolean hasArchiveRole = false;

        // Everything from here to the success flag runs only with a session. Without one, invoke
        // returns with syncSuccessfully still false.
        if (EVApplication.mInstance.getConnection().getSession() != null) {
            try {
                // A missing userSettings or role throws a NullPointerException here. It is logged,
                // and the defaults set above stay in place.
                role = EVApplication.mInstance.getConnection().getSession().userSettings.role;
                isGuest = role.equals("GUEST");
                isUI = role.equals("UI");
            } catch (NullPointerException e) {
                LogWrapper.e(methodName, "getSession", e);
            }
            // ////////////////////////////////////////////////////////////////////////////
            // 10. download PushSchedules
            if (dbTimestamps.isFirstInit) {
                // Requested only on a first sync. On later runs pushScheduleList stays null.
                final NetPushSchedule pushSchedule = getTasServer().getPushSchedule();
                if (pushSchedule != null) {
                    final NetPushScheduleBase schedule = pushSchedule.pushSchedule;
                    if (schedule != null) {
                        pushScheduleList = schedule;
                    }
                }
            }

            // Not wrapped in a try, so an error thrown by this request leaves invoke.
            myResponsibilities = getTasServer().getMyResponsibilities();

            try {
                // Every role except GUEST counts as having archive access, including UI. If this
                // line throws, the external alarm flag below is not read and stays false.
                hasArchiveRole = !EVApplication.mInstance.getConnection().getSession().userSettings.role.equals("GUEST");
                isExternalAlarmAvailable = getTasServer().isSupportingExternalAlarms().externalAlarmsSupport;
            } catch (Throwable e) {
                LogWrapper.e(methodName, "NullPointerException", e);
            }

            //download archive alarms

            if (hasArchiveRole) {
                try {
                    // Delta of the archive since the stored archive date, in seconds.
                    alarmsArchiveList = getTasServer().getArchiveAlarmsListUpdated(dbTimestamps.alarmsArchive.getTime() / 1000L);

                    if (alarmsArchiveList != null) {
                        // Moves the archive date to the server's timestamp for the list just
                        // received.
                        dbTimestamps.alarmsArchive = alarmsArchiveList.timestamp;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // On any failure, the archive date is moved to this run's date, so the next
                    // run requests the archive from there.
                    dbTimestamps.alarmsArchive = newlastTimestampDate;
                }
            }

            // download archive external alarms
            if (isExternalAlarmAvailable) {
                // Outside any try block, so an error from this request leaves invoke.
                externalAlarmArchiveGetsList = getTasServer().getArchiveExternalAlarmsListUpdated(dbTimestamps.externalAlarmsArchive.getTime() / 1000L);
                if (externalAlarmArchiveGetsList != null) {

                    dbTimestamps.externalAlarmsArchive = externalAlarmArchiveGetsList.timestamp;
                }
            }


            // ////////////////////////////////////////////////////////////////////////////
            // Tab permissions of this login session have to be updated every time

            myTabsPermission = getTasServer().getMyTabPermissions();

            // ////////////////////////////////////////////////////////////////////////////
            // 1.5 download own location if modified or not stored yet

            DbLocation dbLocation = helper.getDao(DbLocation.class).queryBuilder().queryForFirst();
            if (getLastUpdatedTimestamp(dbTimestamps.location, newTimestamps.location) != null || dbLocation == null) {
                // Fetched when the server's location date is newer, when no location date is
                // stored yet, or when no location row exists.
                myLocationItem = getTasServer().getMyLocationItem();
                if (myLocationItem != null) {

                    try {
                        // A failure of the key request is logged, but the location item already
                        // received is kept and still advances the location date.
                        locationKey = getTasServer().getMyLocationKey();
                    } catch (RetrofitError e) {
                        LogWrapper.e(methodName, "getMyLocationKey", e);
                    }

                    // The location date is set to this run's base date, because the item arrives
                    // without a date of its own.
                    SyncAdapter.logNet(NetLocationItem.class, 1, null, null);
                    // Set timestamp
                    dbTimestamps.location = newlastTimestampDate;
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 2. download heartbeat config object if available

            boolean hasHeatbeatLicenses = false;
            // The flag starts false, so the |= operator acts like a plain assignment. The fresh
            // location item's module list wins; otherwise the stored location's flag is used.
            try {
                if (myLocationItem != null) {
                    hasHeatbeatLicenses |= myLocationItem.item.licenses.modules.contains("heartbeat");
                } else if (EVApplication.mInstance.getLocation() != null) {
                    hasHeatbeatLicenses |= EVApplication.mInstance.getLocation().hasHeartbeatModule;
                }
            } catch (Throwable t) {
                // Any failure while reading licenses, such as a missing item or module list,
                // leaves the flag false and skips the heartbeat request.
                LogWrapper.e(methodName, "hasHeartbeatLicenses", t);
            }

            if (hasHeatbeatLicenses) {
                try {
                    // A failing heartbeat request is logged and leaves heartbeatConfigObject null.
                    heartbeatConfigObject = getTasServer().getHeartbeatConfig();
                } catch (Throwable t) {
                    LogWrapper.e(methodName, "getHeartbeatConfig", t);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 3. download announcements
            Date oldTimestamp;

            boolean hasAnnouncementsLicense = false;
            try {
                if (myLocationItem != null) {
                    // Same source order as the heartbeat license: the fresh location item first,
                    // then the stored location.
                    hasAnnouncementsLicense = myLocationItem.item.licenses.modules.contains("announcements");
                } else if (EVApplication.mInstance.getLocation() != null) {
                    hasAnnouncementsLicense = EVApplication.mInstance.getLocation().hasAnnouncementsModule;
                }
            } catch (Throwable t) {
                LogWrapper.e(methodName, "hasAnnouncementLicense", t);
            }

            // The full announcement list is requested only on a first sync.
            if (dbTimestamps.isFirstInit) {
                if (hasAnnouncementsLicense) {
                    try {
                        announcementsList = getTasServer().getAnnouncementsList();
                    } catch (Throwable t) {
                        LogWrapper.e(methodName, "getAnnouncementsList", t);
                    }
                }
            }

            if (hasAnnouncementsLicense) {
                try {
                    // Unread announcements are requested on every run that has the license. A
                    // failure is printed and leaves the list null.
                    unreadAnnouncements = getTasServer().getAnnouncementsUnreadList();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 4. download RBAC list if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.roleBaseAccessControl, newTimestamps.roleBaseAccessControl);
            // Null means the server's access control date is not newer, so the request is skipped.
            if (oldTimestamp != null) {
                // The request passes the stored date in seconds; the returned timestamp becomes
                // the new stored date.
                roleBaseAccessControlList = getTasServer().getRBACUpdated(oldTimestamp.getTime() / 1000L);

                if (roleBaseAccessControlList != null) {

                    SyncAdapter.logNet(NetRBACList.class, roleBaseAccessControlList.size(), null, null);

                    // Set timestamp
                    dbTimestamps.roleBaseAccessControl = roleBaseAccessControlList.timestamp;
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 5. download alarm details to each alarm
            mapAlarmTaskStatusLists = new HashMap<>();
            // Created before step 5 because doAlarmStuff puts into mapAlarmTaskStatusLists. On a
            // new instance that field is null until this point.
            mapAlarmConfirmations = new HashMap<>();

            // for each alarm
            if (alarmsList != null && alarmsList.getItemsList() != null) {
                for (NetInternalAlarmGet netAlarmGet : alarmsList.getItemsList()) {
                    // Cleared before doAlarmStuff runs, so it picks the external or regular
                    // request rather than the archive one.
                    netAlarmGet.isArchived = false;

                    // only start httprequests if alarm actually is still active
                    if (netAlarmGet.isActive()) {
                        // Only active alarms cause per-alarm requests; the others are kept in the
                        // list without task statuses.
                        doAlarmStuff(netAlarmGet, isGuest, isUI);
                    }
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 6. mark archived alarms
            if (hasArchiveRole && alarmsArchiveList != null && alarmsArchiveList.getItemsList() != null) {
                for (NetInternalAlarmGet netAlarmGet : alarmsArchiveList.getItemsList()) {
                    // Marks every archive item so consumers can tell it apart from the active
                    // list.
                    netAlarmGet.isArchived = true;
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 7. download alarmTypes if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.alarmType, newTimestamps.alarmType);
            if (oldTimestamp != null) {
                // Fetched as changes since the stored alarm type date. On success, that date moves
                // to the list's timestamp.
                alarmTypesList = getTasServer().getAlarmTypesListUpdated(oldTimestamp.getTime() / 1000L);

                if (alarmTypesList != null) {
                    dbTimestamps.alarmType = alarmTypesList.timestamp;

                    SyncAdapter.logNet(NetAlarmType.class, alarmTypesList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 8. download alarmLevels if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.alarmLevel, newTimestamps.alarmLevel);
            if (oldTimestamp != null) {
                // Same delta pattern as alarm types, using the stored alarm level date.
                alarmLevelsList = getTasServer().getAlarmLevelsUpdated(oldTimestamp.getTime() / 1000L);

                if (alarmLevelsList != null) {
                    dbTimestamps.alarmLevel = alarmLevelsList.timestamp;

                    SyncAdapter.logNet(NetAlarmLevel.class, alarmLevelsList.size(), NetAlarmType.class, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 9. download participation options if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.participationOption, newTimestamps.participationOption);
            if (oldTimestamp != null) {
                // Same delta pattern, using the stored participation option date.
                participationOptionList = getTasServer().getParticipationOptionListUpdated(oldTimestamp.getTime() / 1000L);

                if (participationOptionList != null) {
                    dbTimestamps.participationOption = participationOptionList.timestamp;

                    SyncAdapter.logNet(NetAlarmLevel.class, participationOptionList.size(), NetParticipationOption.class, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 10. download infoItems if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.infoItem, newTimestamps.infoItem);
            if (oldTimestamp != null) {
                // Same delta pattern, using the stored info item date.
                infoItemsList = getTasServer().getAlarmTypeInfoItemsListUpdated(oldTimestamp.getTime() / 1000L);

                if (infoItemsList != null) {

                    dbTimestamps.infoItem = infoItemsList.timestamp;

                    SyncAdapter.logNet(NetInfoItem.class, infoItemsList.size(), NetAlarmType.class, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 11. download buildingSectorsList if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.buildingSector, newTimestamps.buildingSector);
            // Sector lists are requested in full, because the request takes no date. The server's
            // building sector date only decides whether to ask at all.
            if (oldTimestamp != null) {
                // create timestamp for classe
                final Date timestamp = new Date(newlastTimestampDate.getTime());
                // get data
                buildingSectorsList = getTasServer().getBuildingSectorsList();
                // if version at server is different
                if (buildingSectorsList != null) {
                    // update version and timestamp
                    buildingSectorsList.timestamp = timestamp;
                    // The copy gives the list and the record their own Date objects, separate from
                    // newlastTimestampDate. A later change to one of them then does not shift the
                    // others.
                    dbTimestamps.buildingSector = timestamp;

                    SyncAdapter.logNet(NetBuildingSector.class, buildingSectorsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 12. download alarmSectors if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.alarmSector, newTimestamps.alarmSector);
            // Same pattern as building sectors: a full request, stamped with a copy of this run's
            // base date.
            if (oldTimestamp != null) {
                // create timestamp for classe
                final Date timestamp = new Date(newlastTimestampDate.getTime());
                // get data
                alarmSectorsList = getTasServer().getAlarmSectorsList();
                // if version at server is different
                if (alarmSectorsList != null) {
                    // update version and timestamp
                    alarmSectorsList.timestamp = timestamp;
                    dbTimestamps.alarmSector = timestamp;

                    SyncAdapter.logNet(NetAlarmSector.class, alarmSectorsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 13. download roomSectors if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.roomSector, newTimestamps.roomSector);
            // Same pattern as building sectors, applied to room sectors.
            if (oldTimestamp != null) {
                // create timestamp for classe
                final Date timestamp = new Date(newlastTimestampDate.getTime());
                // get data
                roomSectorsList = getTasServer().getRoomSectorsList();
                // if version at server is different
                if (roomSectorsList != null) {
                    // update version and timestamp
                    roomSectorsList.timestamp = timestamp;
                    dbTimestamps.roomSector = timestamp;

                    SyncAdapter.logNet(NetRoomSector.class, roomSectorsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 14. download responsibilities
            // (if selfmanagement is enabled)

            if ((myLocationItem != null && myLocationItem.item != null && myLocationItem.item.settings != null && myLocationItem.item.settings.selfManagement) || (locationSettings != null && locationSettings.selfManagement)) {
                // download responsibilities if modified
                oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.responsibility, newTimestamps.responsibility);
                // Reached only when self-management is enabled in the fresh location item or in
                // the stored location settings.
                if (oldTimestamp != null) {
                    // Requested as changes since the stored responsibility date; on success that
                    // date moves to the list's timestamp.
                    responsibilitiesList = getTasServer().getResponsibilities(oldTimestamp.getTime() / 1000L);

                    if (responsibilitiesList != null) {

                        dbTimestamps.responsibility = responsibilitiesList.timestamp;

                        SyncAdapter.logNet(NetResponsibilitiesList.class, responsibilitiesList.size(), null, null);
                    }
                }

            }

            // ////////////////////////////////////////////////////////////////////////////
            // 15. download all users if modified
            mapOfContactsList = new HashMap<>();
            // All three descriptor maps are reset on each run, even when step 19 is skipped, so
            // they only describe this run's downloads.
            mapOfUsersList = new HashMap<>();
            mapOfInsidersList = new HashMap<>();


            // Null means the server's user date is not newer; this also covers a cleared user date
            // with no server date, which returns a zero date instead.
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.user, newTimestamps.user);
            if (oldTimestamp != null) {
                // First sync: the full list, stamped 1001 ms before the base date. Later runs ask
                // for changes since the stored date.
                if (dbTimestamps.isFirstInit) {
                    usersList = getTasServer().getFullUsersList();
                    if (usersList != null) {
                        // add a delta if we are firt init
                        // the timestamp timestamp.getTime() - 1001
                        // So first we have: ALL ALARMS and next request we have DELTA ALARMS only
                        usersList.timestamp = new Date(newlastTimestampDate.getTime() - 1001);
                    }
                } else {
                    // After an app user was cleared, oldTimestamp is the zero date here, so this
                    // delta request covers all users.
                    usersList = getTasServer().getFullUsersListUpdated(oldTimestamp.getTime() / 1000L);
                }

                if (usersList != null) {

                    // timestamp of users differs, so we have received an updated list
                    dbTimestamps.user = usersList.timestamp;

                    SyncAdapter.logNet(NetUser.class, usersList.size(), null, null);
                }
            }


            // ////////////////////////////////////////////////////////////////////////////
            // 16. download all Evacuation lists if modified
            // Then we go through the all Alarms: Which AlarmType of them is 8000000000?
            // All these Alarms needs evacuation list

            DbAlarmType dataAlarmEvacuationType = daoAlarmType.queryBuilder().where().eq("id", "8000000000").queryForFirst();

            // overwrites mapEvacuationList
            if (dataAlarmEvacuationType != null) {

                // Stored alarms of the evacuation type whose current status is neither CANCELLED
                // nor STOPPED.
                List<DbAlarm> successfulAlarms = daoAlarm.queryBuilder().where().eq("alarm_type_id", dataAlarmEvacuationType._id).and().notIn("current_status", DbAlarm.State.CANCELLED, DbAlarm.State.STOPPED).query();

                // Replaced only inside this branch. Without a stored evacuation type, the map from
                // earlier keeps its value.
                mapEvacuationList = new HashMap();
                // first we fetch data for all successful alarms
                for (DbAlarm dbAlarm : successfulAlarms) {
                    try {
                        // One request per stored alarm. Retrofit errors are logged at info level
                        // and the loop moves on, while other errors leave invoke.
                        EvaNetBaseListWrapper evacuationList = getTasServer().getEvacuationList(dbAlarm.id);
                        if (evacuationList != null) {
                            mapEvacuationList.put(dbAlarm.id, evacuationList);
                            SyncAdapter.logNet(NetEvacuation.class, evacuationList.size(), DbAlarm.class, dbAlarm.id);
                        }

                    } catch (RetrofitError e) {
                        LogWrapper.i("LoadFromNetworkDelta, getEvacuationList", "no evacuation List:" + e);
                    }
                }

                // Then the alarms from this run's list. An alarm already handled above is
                // requested again, and the later put replaces its entry.
                if (alarmsList != null && alarmsList.getItemsList() != null) {
                    for (NetInternalAlarmGet netAlarmGet : alarmsList.getItemsList()) {
                        if (DbAlarmType.isEvacuation(netAlarmGet.alarmTypeId)) {

                            // skip alarms with status 3 or 4
                            if (netAlarmGet.currentStatus != 4 && netAlarmGet.currentStatus != 3) {
                                try {
                                    EvaNetBaseListWrapper evacuationList = getTasServer().getEvacuationList(netAlarmGet.id);
                                    if (evacuationList != null) {
                                        mapEvacuationList.put(netAlarmGet.id, evacuationList);
                                        SyncAdapter.logNet(NetEvacuation.class, evacuationList.size(), NetInternalAlarmGet.class, netAlarmGet.id);
                                    }

                                } catch (RetrofitError e) {
                                    LogWrapper.i("LoadFromNetworkDelta, getEvacuationList", "no evacuation List:" + e);
                                }
                            }
                        }
                    }
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 17. download all roles if there is no role timestamp yet

            if (dbTimestamps.role == null) {
                // Roles are fetched only while no role date exists. Once set, this method does not
                // request roles again unless that date is cleared.
                rolesList = getTasServer().getRolesList();
                if (rolesList != null) {
                    // Roles have no server date, so this run's base date is stored.
                    dbTimestamps.role = newlastTimestampDate;

                    SyncAdapter.logNet(NetRolesList.class, rolesList.size(), null, null);
                }
            }


            // ////////////////////////////////////////////////////////////////////////////
            // 18. download all contacts if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.contact, newTimestamps.contact);
            if (oldTimestamp != null) {
                // Delta since the stored contact date. On success, that date moves to the list's
                // timestamp.
                contactsList = getTasServer().getAllContactsUpdated(oldTimestamp.getTime() / 1000L);
                if (contactsList != null) {

                    dbTimestamps.contact = contactsList.timestamp;

                    SyncAdapter.logNet(NetContact.class, contactsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 19. download all contactListDescriptors if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.contactList, newTimestamps.contactList);
            if (oldTimestamp != null) {
                // Delta since the stored contact list date; each descriptor can trigger up to
                // three further requests below.
                contactListDescriptorsList = getTasServer().getAllContactListsUpdated(oldTimestamp.getTime() / 1000L);
                if (contactListDescriptorsList != null) {

                    if (!contactListDescriptorsList.isEmpty()) {
                        for (NetContactsListDescriptor contactsListDescriptor : contactListDescriptorsList.getItemsList()) {
                            // Each member request is made only when the descriptor reports a count
                            // above zero. Empty or null answers get no map entry.
                            if (contactsListDescriptor.contactsCount > 0) {
                                final ArrayList<String> contactsOfContactsList = getTasServer().getContactsOfContactsList(contactsListDescriptor.id);
                                if (contactsOfContactsList != null && !contactsOfContactsList.isEmpty()) {
                                    mapOfContactsList.put(contactsListDescriptor, contactsOfContactsList);
                                }
                            }
                            if (contactsListDescriptor.usersCount > 0) {
                                final ArrayList<String> usersOfContactsList = getTasServer().getUsersOfContactsList(contactsListDescriptor.id);
                                if (usersOfContactsList != null && !usersOfContactsList.isEmpty()) {
                                    mapOfUsersList.put(contactsListDescriptor, usersOfContactsList);
                                }
                            }
                            if (contactsListDescriptor.insiderCount > 0) {
                                final ArrayList<String> sectorInsiderOfContactsList = getTasServer().getSectorInsiderOfContactsList(contactsListDescriptor.id);
                                if (sectorInsiderOfContactsList != null && !sectorInsiderOfContactsList.isEmpty()) {
                                    mapOfInsidersList.put(contactsListDescriptor, sectorInsiderOfContactsList);
                                }
                            }

                        }
                    }
                    // Set only after every descriptor was processed; an error thrown inside the
                    // loop leaves this date unchanged.
                    dbTimestamps.contactList = contactListDescriptorsList.timestamp;

                    SyncAdapter.logNet(NetAlarmStatusesList.class, contactListDescriptorsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 20. download all sectorInsiderList if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.sectorInsider, newTimestamps.sectorInsider);
            if (oldTimestamp != null) {
                // Same first-sync and delta handling as the user list in step 15.
                if (dbTimestamps.isFirstInit) {
                    sectorInsiderList = getTasServer().getSectorInsiderList();
                    if (sectorInsiderList != null) {
                        // add a delta if we are firt init
                        // the timestamp timestamp.getTime() - 1001
                        // So first we have: ALL ALARMS and next request we have DELTA ALARMS only
                        sectorInsiderList.timestamp = new Date(newlastTimestampDate.getTime() - 1001);
                    }
                } else {
                    // Changes since the stored sector insider date, in seconds.
                    sectorInsiderList = getTasServer().getSectorInsiderListUpdated(oldTimestamp.getTime() / 1000L);
                }

                if (sectorInsiderList != null) {

                    // timestamp of sector insiders differs, so we have received an updated list
                    dbTimestamps.sectorInsider = sectorInsiderList.timestamp;

                    SyncAdapter.logNet(NetVisitorList.class, sectorInsiderList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 21. download all task items if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.task, newTimestamps.task);
            // The date is computed even for UI and guest sessions, but the request runs only when
            // the session is neither.
            if (!isUI && !isGuest && oldTimestamp != null) {
                taskItemsList = getTasServer().getAllTaskItemsUpdated(oldTimestamp.getTime() / 1000L);
                if (taskItemsList != null) {

                    dbTimestamps.task = taskItemsList.timestamp;

                    SyncAdapter.logNet(NetTaskItemsList.class, taskItemsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 22. download all task lists if modified
            oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.taskList, newTimestamps.taskList);
            // Same gate as task items: not UI, not guest, and a newer server date.
            if (!isUI && !isGuest && oldTimestamp != null) {
                taskListsList = getTasServer().getAllTaskListsUpdated(oldTimestamp.getTime() / 1000L);
                if (taskListsList != null) {

                    dbTimestamps.taskList = taskListsList.timestamp;

                    SyncAdapter.logNet(NetTaskListsList.class, taskListsList.size(), null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 23. download external alarms if available

            try {
                // Because of the &&, oldTimestamp is only reassigned when external alarms are
                // available.
                if (isExternalAlarmAvailable && (oldTimestamp = this.getLastUpdatedTimestamp(dbTimestamps.externalAlarms, newTimestamps.externalAlarms)) != null) {
                    try {
                        if (dbTimestamps.isFirstInit) {
                            // get full list
                            externalAlarmGetsList = getTasServer().getExternalAlarms();
                            if (externalAlarmGetsList != null) {
                                // decrease timestamp.... somehow alarms need timestamp + 1
                                externalAlarmGetsList.timestamp = new Date(newlastTimestampDate.getTime() - 1001);
                            }
                        } else {
                            // get only updated
                            externalAlarmGetsList = getTasServer().getExternalAlarmsUpdated(oldTimestamp.getTime() / 1000L);

                        }
                        if (externalAlarmGetsList != null) {

                            // The list's timestamp becomes the stored external alarm date for the
                            // next delta request.
                            dbTimestamps.externalAlarms = externalAlarmGetsList.timestamp;

                            SyncAdapter.logNet(NetExternalAlarmGetsList.class, externalAlarmGetsList.size(), null, null);
                        }
                    } catch (RetrofitError retrofitError) {
                        // After a Retrofit error the stored date becomes the epoch. If the server
                        // later reports a newer date, getLastUpdatedTimestamp returns the epoch,
                        // so the next delta covers everything.
                        dbTimestamps.externalAlarms = new Date(0);
                        LogWrapper.e("LoadFromNetwork", "getExternalAlarmsUpdated", retrofitError);
                    }
                }

            } catch (Throwable t) {
                // Errors other than Retrofit errors end up here and leave the stored external date
                // unchanged.
                LogWrapper.e(methodName, "externalAlarms", t);
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 24. download fire department plan
            mapRemoteAlarmConfirmations = new HashMap<>();
            // The plan list is requested in full; the dates only decide whether to ask.
            oldTimestamp = getLastUpdatedTimestamp(dbTimestamps.fireDepartmentPlan, newTimestamps.fdp);
            if (oldTimestamp != null) {
                try {
                    NetFireDepartmentPlanList netFireDepartmentPlanList = getTasServer().getFireDepartmentPlans();
                    if (netFireDepartmentPlanList != null) {
                        // Both dates null led here through a zero date. Storing the epoch then
                        // makes the next run skip plans: a stored epoch with no server date
                        // returns null.
                        if(newTimestamps.fdp == null) {
                            dbTimestamps.fireDepartmentPlan = new Date(0);
                        } else {
                            dbTimestamps.fireDepartmentPlan = newTimestamps.fdp;
                        }

                        // An empty answer still advances the date, but leaves
                        // fireDepartmentPlanList null, so step 25 uses the stored plans.
                        if (!netFireDepartmentPlanList.getItemsList().isEmpty()) {
                            fireDepartmentPlanList = netFireDepartmentPlanList.getItemsList();
                        }
                    }
                } catch (Throwable t) {
                    // Any failure resets the plan date to the epoch, so a later newer server date
                    // triggers a fresh request.
                    dbTimestamps.fireDepartmentPlan = new Date(0);
                    LogWrapper.e(methodName, "getFireDepartmentPlan", t);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 25. download FD detailed maps
            oldTimestamp = getLastUpdatedTimestamp(dbTimestamps.fdDetailedMap, newTimestamps.detailedMap);
            if (oldTimestamp != null) {

                final List<NetFireDepartmentPlan> netFireDepartmentPlans = new ArrayList<>();

                // Without plans from this run, each stored plan is turned into a
                // NetFireDepartmentPlan from its id, map count and last detailed map sync date.
                if (fireDepartmentPlanList == null) {
                    final List<DbFireDepartmentPlan> dbFireDepartmentPlans = daoFireDepartmentPlan.queryBuilder().query();

                    for (DbFireDepartmentPlan dbFireDepartmentPlan : dbFireDepartmentPlans) {
                        netFireDepartmentPlans.add(new NetFireDepartmentPlan(dbFireDepartmentPlan.id, dbFireDepartmentPlan.detailedMapsCount, dbFireDepartmentPlan.detailedMapSync));
                    }
                } else {
                    netFireDepartmentPlans.addAll(fireDepartmentPlanList);

                }

                // Recreated whenever step 25 runs, so it only holds plans answered in this run.
                fdDetailedMapsMap = new HashMap();
                boolean detailedMapFailed = false;
                for (final NetFireDepartmentPlan detailedMap : netFireDepartmentPlans) {

                    // Outside the try, so a database error here leaves invoke.
                    final DbFireDepartmentPlan dbFireDepartmentPlan = daoFireDepartmentPlan.queryBuilder().where().eq("id", detailedMap.id).queryForFirst();
                    try {
                        // load if this plan is already known and has sync date
                        // or load this plan if its unknown at once
                        final Date dbDetailedMapTimestamp;
                        // A plan not stored locally gets the epoch, which requests all of its
                        // detailed maps.
                        if (dbFireDepartmentPlan != null) {
                            dbDetailedMapTimestamp = dbFireDepartmentPlan.detailedMapSync;
                        } else {
                            dbDetailedMapTimestamp = new Date(0);
                        }

                        // Per-plan delta in seconds since that plan's own last sync date.
                        final EvaNetBaseListWrapper detailedMapsList = getTasServer().getFDDetailedMapsUpdated(detailedMap.id, dbDetailedMapTimestamp.getTime() / 1000L);

                        if (detailedMapsList != null) {

                            // The global detailed map mark is overwritten once per plan, so it
                            // ends up with the timestamp of the last plan that answered. A failure
                            // resets it to epoch, and later plans then leave that reset in place.
                            if (!detailedMapFailed) {
                                dbTimestamps.fdDetailedMap = detailedMapsList.timestamp;
                            }

                            SyncAdapter.logNet(NetFDDetailedMapsList.class, detailedMapsList.size(), null, null);
                            // Empty answers still move the dates forward but get no map entry.
                            if (!detailedMapsList.isEmpty()) {
                                fdDetailedMapsMap.put(detailedMap.id, detailedMapsList);
                            }

                            // Unlike the timestamp record, the plan's own sync date is written to
                            // the database right away. A failed write is only logged.
                            if (dbFireDepartmentPlan != null && detailedMapsList != null) {
                                try {
                                    dbFireDepartmentPlan.detailedMapSync = detailedMapsList.timestamp;
                                    daoFireDepartmentPlan.createOrUpdate(dbFireDepartmentPlan);
                                } catch (Throwable t) {
                                    LogWrapper.e(methodName, "getFDDetailedMapsUpdated", t);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Once any plan fails, later successful plans no longer overwrite the
                        // epoch reset.
                        detailedMapFailed = true;
                        dbTimestamps.fdDetailedMap = new Date(0);
                        LogWrapper.e(methodName, "getFDDetailedMapsUpdated", t);
                    }
                }
            }
            // ////////////////////////////////////////////////////////////////////////////
            // 26. download RouteMaps
            try {
                // Route maps are only requested when the application reports route map access. Any
                // error is logged without changing the route map date.
                if (EVApplication.mInstance.hasRMAccess()) {
                    oldTimestamp = getLastUpdatedTimestamp(dbTimestamps.routeMap, newTimestamps.routeMap);
                    if (oldTimestamp != null) {

                        routeMapsList = getTasServer().getRouteMapsUpdated(oldTimestamp.getTime() / 1000L);
                        if (routeMapsList != null) {

                            dbTimestamps.routeMap = routeMapsList.timestamp;

                            SyncAdapter.logNet(NetRouteMapsList.class, routeMapsList.size(), null, null);
                        }
                    }
                }
            } catch (Throwable t) {
                LogWrapper.e(methodName, "routeMapLoad", t);
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 27. get group ID's of group with assignes ID's
            final Set<String> groupId = new HashSet<>();
            // Always requests every group (date 0). Only groups that carry a non-empty id list go
            // into the filter set used in step 28.
            documentsGroupList = getTasServer().getDocumentsGroupListUpdated(0);
            if (documentsGroupList != null) {
                for (NetDocumentGroup documentGroup1 : documentsGroupList.getItemsList()) {
                    if (documentGroup1.idList != null && documentGroup1.idList.length != 0) {
                        groupId.add(documentGroup1.id);
                    }
                }

                // Stored even though the group request above always starts from 0.
                dbTimestamps.documentGroup = documentsGroupList.timestamp;

                SyncAdapter.logNet(NetAlarmType.class, documentsGroupList.size(), null, null);
            }


            // ////////////////////////////////////////////////////////////////////////////
            // 28. download document list
            oldTimestamp = getLastUpdatedTimestamp(dbTimestamps.document, newTimestamps.document);
            if (oldTimestamp != null) {
                // Delta since the stored document date; files are then filtered against groupId.
                final NetDocumentFilesList documentFilesList = getTasServer().getDocumentsListUpdated(oldTimestamp.getTime() / 1000L);
                if (documentFilesList != null) {
                    if (!groupId.isEmpty()) {
                        for (final NetDocumentFile documentFile : documentFilesList.getItemsList()) {
                            try {
                                // filter files according to their group assignment
                                if (documentFile.groupIds != null && documentFile.groupIds.length > 0) {
                                    boolean shouldSaveFile = false;
                                    for (final String groupID : documentFile.groupIds) {
                                        if (groupId.contains(groupID)) {
                                            shouldSaveFile = true;
                                            break;

                                        }
                                    }

                                    if (shouldSaveFile) {
                                        documentsList.addFile(documentFile);
                                    }
                                }
                            } catch (Throwable t) {
                                // A failure on one file is logged, and the remaining files are
                                // still checked.
                                LogWrapper.e(methodName, "documentIds", t);
                            }

                        }
                    } else {
                        // With no groups carrying ids, no file can match, and the result is null
                        // instead of an empty list.
                        documentsList = null;
                    }

                    // save timestamp
                    dbTimestamps.document = documentFilesList.timestamp;

                    SyncAdapter.logNet(NetAlarmType.class, documentsList != null ? documentsList.size() : 0, null, null);
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 29. (DOWNLOAD MISSING NETWORK DATA) download missing data which seems to have been deleted
            // 29.1: download alarms if previous sync failed
            final List<DbAlarm> dbActiveAlarms = helper.getAllActiveAlarms();
            // Re-checks every locally active alarm, not only the changed ones.
            if (dbActiveAlarms != null) {
                try {
                    if (!dbActiveAlarms.isEmpty()) {

                        final List<String> alarmIds = new ArrayList<>();
                        for (DbAlarm dbActiveAlarm : dbActiveAlarms) {
                            alarmIds.add(dbActiveAlarm.id);
                        }

                        // Windows of 50 ids. With 120 ids the requests cover 0–50, 50–100 and
                        // 100–120, and the loop stops once windowEnd reaches 150. The isEmpty
                        // check keeps the first window from being empty.
                        int windowEnd, windowBegin = 0, windowSize = 50;
                        do {
                            windowEnd = windowBegin;

                            if (alarmIds.size() > windowEnd) {
                                windowEnd += windowSize;
                            }

                            final NetAlarmShortStatusesList statusesList = getTasServer().getAlarmShortStatusesList(alarmIds.subList(windowBegin, Math.min(windowEnd, alarmIds.size())));
                            if (statusesList != null && !statusesList.isEmpty()) {

                                SyncAdapter.logNet(NetAlarmShortStatusesList.class, statusesList.size(), null, null);

                                // Each non-empty answer overwrites the timestamp, so the last
                                // answering window's timestamp remains.
                                alarmStatusesList.timestamp = statusesList.timestamp;
                                alarmStatusesList.items.addAll(statusesList.getItemsList());
                            }
                            windowBegin = windowEnd;
                        } while (windowEnd < alarmIds.size());
                    }
                } catch (Throwable e) {
                    // A failure in any window stops the remaining windows, but the statuses
                    // already merged are kept.
                    e.printStackTrace();
                }
            }
            if (isExternalAlarmAvailable) {
                try {
                    // Same windowing as above, applied to active external alarms and their own
                    // status request.
                    final List<DbAlarm> dbExternalActiveAlarms = helper.getAllActiveExternalAlarms();
                    if (dbExternalActiveAlarms != null && !dbExternalActiveAlarms.isEmpty()) {

                        final List<String> extrernalAlarmIds = new ArrayList<>();
                        for (DbAlarm dbExternalActiveAlarm : dbExternalActiveAlarms) {
                            extrernalAlarmIds.add(dbExternalActiveAlarm.id);
                        }

                        int windowEnd, windowBegin = 0, windowSize = 50;
                        do {
                            windowEnd = windowBegin;

                            if (extrernalAlarmIds.size() > windowEnd) {
                                windowEnd += windowSize;
                            }
                            final NetAlarmShortStatusesList statusesList = getTasServer().getExternalAlarmShortStatusesList(extrernalAlarmIds.subList(windowBegin, Math.min(windowEnd, extrernalAlarmIds.size())));
                            if (statusesList != null && !statusesList.isEmpty()) {

                                SyncAdapter.logNet(NetAlarmShortStatusesList.class, statusesList.size(), null, null);

                                externalAlarmStatusesList.timestamp = statusesList.timestamp;
                                externalAlarmStatusesList.items.addAll(statusesList.getItemsList());
                            }
                            windowBegin = windowEnd;
                        } while (windowEnd < extrernalAlarmIds.size());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // ////////////////////////////////////////////////////////////////////////////
            // 20. External Services (MaintenanceMode)
            isMaintenanceModeOn = false;
            // The scan runs only for administrators with maintenance access; otherwise the flag
            // stays false.
            if (EVApplication.mInstance.isAdminWithMaintenance()) {
                try {
                    NetExternalServicesList externalServicesList = getTasServer().getESPAExternalServices();

                    if (externalServicesList != null && externalServicesList.getItemsList() != null && !externalServicesList.getItemsList().isEmpty()) {
                        for (final NetExternalService netExternalService : externalServicesList.getItemsList()) {
                            // only not deleted
                            if (!netExternalService.deleted) {
                                // is in maintenance mode?
                                if (netExternalService.isInMaintenanceMode()) {
                                    // Per-service try: a service whose handler data cannot be read
                                    // is skipped without ending the scan. The break stops at the
                                    // first matching service.
                                    try {
                                        // is espa maintenance mode?
                                        if ((netExternalService.type.equals("espa") && netExternalService.active) || (netExternalService.type.equals("transducer") && netExternalService.handlers.get(0).get("type").getAsString().equals("espa"))) {
                                            // local
                                            isMaintenanceModeOn = true;
                                            break;
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                } catch (Throwable e) {
                    LogWrapper.e(methodName, "getExternalServices", e);
                }
            }


            // ////////////////////////////////////////////////////////////////////////////
            // 30. mark the sync as successful

            dbTimestamps.syncSuccessfully = true;
            // Reached only when nothing escaped the session block. This is the sole place where
            // syncSuccessfully becomes true.
            LogWrapper.d(methodName, "FINISH to loading data from TAS");
        }
        // Also the return of a run without a session, so callers must check
        // getLastTimestamps().syncSuccessfully rather than the returned object.
        return this;
    }

    /**
     * Checked again on every call, so the server reference can become null partway through invoke
     * once a logout is requested.
     */
    public final WSITenantsApplicationServer getTasServer() {
        return EVApplication.mInstance.getConnection().isLogoutRequested() ? null : WebServicesFactory.getInstance().getWsTas();
    }

    /**
     * Works only for sessions that are neither UI nor guest, and only for alarms already stored
     * locally. The result goes into mapAlarmTaskStatusLists, which invoke must have created
     * beforehand.
     */
    public final void doAlarmStuff(NetInternalAlarmGet netAlarmGet, boolean isGuest, boolean isUI) {
        if (!isUI) {
            if (!isGuest) {

                // ////////////////////////////////////////////////////////////////////
                // 5.1 download task items status to each alarm

                DbAlarm dataAlarm = null;
                try {
                    // A database error is printed and handled as if the alarm were unknown, so no
                    // request is made.
                    dataAlarm = helper.getDao(DbAlarm.class).queryBuilder().where().eq("id", netAlarmGet.id).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (dataAlarm != null) {
                    // Seconds since the alarm's last task sync. A null or zero date leaves 0,
                    // which asks for all task statuses.
                    long timeStampOfalarmTaskStatus = 0;
                    if (dataAlarm.lastTasksSync != null && dataAlarm.lastTasksSync.getTime() != 0)
                        timeStampOfalarmTaskStatus = dataAlarm.lastTasksSync.getTime() / 1000L;

                    EvaNetBaseListWrapper taskItemsStatusList = null;

                    // if archive alarm
                    if (netAlarmGet.isArchived) {
                        // The archive request takes no date and returns the full status list.
                        taskItemsStatusList = getTasServer().getTaskItemsStatusOfAlarmArchiveUpdated(netAlarmGet.id);
                        // external Alarm
                    } else if (dataAlarm.isExternal) {
                        // The alarm's stored external flag decides between the external and the
                        // regular request.
                        taskItemsStatusList = getTasServer().getExternalTaskItemsStatusOfAlarmUpdated(netAlarmGet.id, timeStampOfalarmTaskStatus);
                        // regular internal alarm
                    } else {
                        taskItemsStatusList = getTasServer().getTaskItemsStatusOfAlarmUpdated(netAlarmGet.id, timeStampOfalarmTaskStatus);
                    }

                    if (taskItemsStatusList != null) {
                        SyncAdapter.logNet(NetTaskStatusList.class, taskItemsStatusList.size(), NetInternalAlarmGet.class, netAlarmGet.id);

                        if (!taskItemsStatusList.isEmpty()) {
                            // Only non-empty lists are kept, keyed by the alarm object passed in.
                            mapAlarmTaskStatusLists.put(netAlarmGet, taskItemsStatusList);
                        }
                    }
                }
            }
        }
    }


    // Returns the timestamp to request changes since, a zero date to request everything,
    // or null if the server has nothing newer than the stored timestamp.
    public Date getLastUpdatedTimestamp(Date lastTimestamp, Date currentTimestamp) {

        // Nothing stored and no server date: request everything. Example: stored null and server
        // null give a zero date.
        if (currentTimestamp == null && lastTimestamp == null) {
            return new Date(0);
        }

        // A stored date with no server date counts as unchanged, so the step is skipped.
        if (currentTimestamp == null) {
            return null;
        }

        // A server date with nothing stored requests everything from a zero date.
        if (lastTimestamp == null) {
            return new Date(0);
        }

        // Strictly newer only. With a stored 100 s and server 200 s, 100 s is returned as the
        // delta start; with equal dates, the result is null and the step is skipped.
        if (currentTimestamp.after(lastTimestamp)) {
            return lastTimestamp;
        } else {
            return null;
        }
    }

}
