/*
 * Writes one sync cycle's server responses into the local ORMLite database inside a single
 * transaction. The constructor copies each list, map and flag from an
 * ILoadFromNetworkStrategyTimestamp into public fields. saveToDatabase then walks those fields in
 * a fixed order, and each later step relies on rows written by earlier ones: location and
 * settings, then people and contacts, alarm type dictionaries, the building, alarm and room sector
 * hierarchy, tasks, alarms and announcements, evacuations, task states, external alarms, maps,
 * documents, permissions and statuses. The remaining methods save single alarms, update
 * announcement read state, and delete files and sectors together with their links. They read
 * mContext and eventBus, which saveToDatabase sets first.
 */
package com.gardevo.eva.syncadapter;

import com.gardevo.eva.events.Event;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmContactLists;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHeartbeatConfig;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbResponsibility;
import com.gardevo.eva.database.model.DbRole;
import com.gardevo.eva.database.model.DbSectorInsider;
import com.gardevo.eva.database.model.DbTabPermission;
import com.gardevo.eva.database.model.DbTimestamps;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.DbUserNotificationSettings;
import com.gardevo.eva.database.model.DbUserResponsibilities;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.database.model.maps.DbMapPosition;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.database.model.relation.LnkContact_ContactsListDescriptor;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.database.model.sectors.AbsSector;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.database.model.tasks.DbTaskList_State;
import com.gardevo.eva.database.model.visitor.DbVisitor;
import com.gardevo.eva.events.Event.CheckMyLocation;
import com.gardevo.eva.events.Event.ResetHeartbeatIcon;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.model.request.NetPushScheduleDays;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.NetParticipationOptionList;
import com.gardevo.eva.network.model.response.NetResponsibilitiesList;
import com.gardevo.eva.network.model.response.NetResponsibility;
import com.gardevo.eva.network.model.response.alarm.NetAlarmBase;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortParticipation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortParticipationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortStatuses;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortStatusesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTypesList;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsList;
import com.gardevo.eva.network.model.response.alarm.NetAttachment;
import com.gardevo.eva.network.model.response.alarm.NetInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemsList;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.NetRBAC;
import com.gardevo.eva.network.model.response.alarm.NetRBACList;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGetsList;
import com.gardevo.eva.network.model.response.company.NetLocationItem;
import com.gardevo.eva.network.model.response.company.NetLocationKey;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactListDescriptorsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsListDescriptor;
import com.gardevo.eva.network.model.response.dictionaries.NetRole;
import com.gardevo.eva.network.model.response.dictionaries.NetRolesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.network.model.response.documents.NetDocumentFilesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentGroup;
import com.gardevo.eva.network.model.response.documents.NetDocumentsGroupList;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuation;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationList;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatConfigObject;
import com.gardevo.eva.network.model.response.maps.NetFDDetailedMap;
import com.gardevo.eva.network.model.response.maps.NetFDDetailedMapsList;
import com.gardevo.eva.network.model.response.maps.NetFireDepartmentPlan;
import com.gardevo.eva.network.model.response.maps.NetMapPositions;
import com.gardevo.eva.network.model.response.maps.NetRoutMap;
import com.gardevo.eva.network.model.response.maps.NetRouteMapsList;
import com.gardevo.eva.network.model.response.push_schedule.NetPushScheduleBase;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSectorsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskItem;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskList;
import com.gardevo.eva.network.model.response.tasks.NetTaskListsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatus;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatusList;
import com.gardevo.eva.network.model.response.user.NetSectorInsider;
import com.gardevo.eva.network.model.response.user.NetSectorInsiderList;
import com.gardevo.eva.network.model.response.user.NetTabPermissions;
import com.gardevo.eva.network.model.response.user.NetUser;
import com.gardevo.eva.network.model.response.user.NetUsersList;
import com.gardevo.eva.network.model.response.user.NetVisitor;
import com.gardevo.eva.network.model.response.user.NetVisitorList;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds one sync's parsed responses as public fields and turns them into database rows. A null
 * field means that part of the response was not loaded, and its section of saveToDatabase is
 * skipped. An empty list is not handled the same way everywhere: some sections also delete stored
 * rows that the server no longer lists, and others only apply what is sent.
 */
public class NetResponseHandler {

	public final String TAG = NetResponseHandler.class.getSimpleName();
	/**
	 * Assigned at the start of saveToDatabase. It supplies string resources for storage paths, the
	 * shared preferences read on first init, and the context for map downloads. It must therefore
	 * be set before deleteDocumentFileAndEntry or deleteFDPFileAndEntry is called.
	 */
	public Context mContext;
	/**
	 * Assigned by saveToDatabase and used only at the end of saveAlarmObject, to post
	 * CheckMyLocation for guest users.
	 */
	public EventBus eventBus;

	public NetTabPermissions myTabPermission;
	public NetAlarmGetsList alarmsList;
	public NetAlarmGetsList alarmsArchiveList;
	public NetAlarmTypesList alarmTypesList;
	public NetAlarmLevelsList typeLevelList;
	public NetParticipationOptionList participationOptionList;
	public NetInfoItemsList typeInfoItemList;
	public NetBuildingSectorsList buildingSectorsList;
	public NetAlarmSectorsList alarmSectorsList;
	public NetRoomSectorsList roomSectorsList;
	public NetUsersList fullUsersList;
	public NetRolesList rolesList;
	/**
	 * Raw map keyed by alarm server id, as read through dbAlarm.id in the evacuation step, with
	 * NetEvacuationList values.
	 */
	public Map evacuationList;
	public NetContactsList contactsList;
	/**
	 * This map and the next two are keyed by the NetContactsListDescriptor object itself, and each
	 * value is an ArrayList of contact id strings. A lookup therefore matches only when the same
	 * descriptor instance is used as the key, or when that class's equals and hashCode make the
	 * two keys equal.
	 */
	public Map mapOfUsersList;
	public Map mapOfInsidersList;
	public Map mapOfContactsList;
	public NetContactListDescriptorsList contactListDescriptorsList;
	public NetLocationItem myLocationItem;
	public NetTaskItemsList taskItemsList;
	public NetTaskListsList taskListsList;
	/**
	 * Raw map from NetAlarmBase keys to NetTaskStatusList values. The task state step casts both
	 * sides without checking them.
	 */
	public Map taskStatusLists;
	public NetExternalAlarmGetsList externalAlarmsList;
	public NetExternalAlarmGetsList externalArchiveAlarmsList;
	/**
	 * Raw list of NetFireDepartmentPlan objects. A non-null empty list makes saveToDatabase delete
	 * every stored fire department plan.
	 */
	public List netFdPlanList;
	public NetRouteMapsList netRouteMapsList;
	/**
	 * Raw map whose values are NetFDDetailedMapsList. Its keys are used only for iteration.
	 */
	public Map netFDDetailedMapsList;
	public NetPushScheduleBase pushSchedule;
	public NetRBACList netRBACList;
	public NetLocationKey locationKey;
	public NetHeartbeatConfigObject heartbeatConfigObject;
	/**
	 * Both confirmation maps are keyed by the network alarm object passed to saveAlarmObject or
	 * saveExternalAlarmObject, with NetAlarmConfirmationList values. Any confirmation in a list
	 * whose alarm id differs from the saved alarm is skipped.
	 */
	public HashMap mapAlarmConfirmations;
	public HashMap mapRemoteAlarmConfirmations;
	public NetAlarmShortStatusesList alarmShortStatusesList;
	public NetAlarmShortStatusesList externalAlarmShortStatusesList;
	public NetDocumentsGroupList documentsGroupList;
	public NetDocumentFilesList documentFilesList;
	public NetAlarmShortParticipationList alarmShortParticipationList;
	public NetSectorInsiderList sectorInsiderList;
	public NetVisitorList visitorList;
	/**
	 * Both flags default to false and are pushed to the application object at the start of the
	 * transaction. The push happens before any other data is written.
	 */
	public boolean isMaintenanceModeOn = false;
	public boolean isExternalAlarmAvailable = false;
	public NetResponsibilitiesList responsibilitiesList;
	/**
	 * Response ids for the current user. They are stored as the single DbUserResponsibilities row.
	 */
	public String[] myResponsibilities;
	/**
	 * Announcement ids in this list stay unread. Any stored unread announcement missing from it is
	 * marked CONFIRMED by updateAnnouncementsReadState.
	 */
	public NetAnnouncementsList unreadAnnouncements;
	/**
	 * Announcements are saved through the same path as alarms, either merged into alarmsList or on
	 * their own when no alarms were received.
	 */
	public NetAnnouncementsList allAnnouncements;
	/**
	 * saveToDatabase reads its syncSuccessfully and isFirstInit flags directly, so this field must
	 * be set before it runs. After a successful save the object is written back with
	 * syncSuccessfully cleared.
	 */
	public DbTimestamps dbTimestamps;


	/**
	 * Leaves every field null or false. Because the fields are public, they can be filled in
	 * directly before saveToDatabase is called.
	 */
	public NetResponseHandler() {

	}

	/**
	 * Assigns each getter result to the matching field, so the fields refer to the objects the
	 * strategy returns. Null results stay null, which switches off the matching section of
	 * saveToDatabase.
	 */
	public NetResponseHandler(ILoadFromNetworkStrategyTimestamp networkResponse) {
		myTabPermission = networkResponse.getMyTabsPermission();
		alarmsList = networkResponse.getAlarmsList();
		alarmsArchiveList = networkResponse.getAlarmsArchiveList();
		alarmTypesList = networkResponse.getAlarmTypesList();
		typeLevelList = networkResponse.getTypeLevelList();
		participationOptionList = networkResponse.getParticipationOptionsList();
		typeInfoItemList = networkResponse.getTypeInfoItemList();
		buildingSectorsList = networkResponse.getBuildingSectorsList();
		alarmSectorsList = networkResponse.getAlarmSectorsList();
		roomSectorsList = networkResponse.getRoomSectorsList();
		fullUsersList = networkResponse.getFullUsersList();
		rolesList = networkResponse.getRolesList();
		evacuationList = networkResponse.getEvacuationList();
		contactsList = networkResponse.getContactsList();
		mapOfUsersList = networkResponse.getMapOfUsersList();
		mapOfInsidersList = networkResponse.getMapOfInsidersList();
		mapOfContactsList = networkResponse.getMapOfContactsList();
		contactListDescriptorsList = networkResponse.getContactListDescriptorsList();
		myLocationItem = networkResponse.getMyLocationItem();
		taskItemsList = networkResponse.getTaskItems();
		taskListsList = networkResponse.getTasksList();
		taskStatusLists = networkResponse.getTaskStatusLists();
		externalAlarmsList = networkResponse.getExternalAlarmsList();
		externalArchiveAlarmsList = networkResponse.getExternalAlarmsArchiveList();
		netFdPlanList = networkResponse.getFireDepartmentPlanList();
		netRouteMapsList = networkResponse.getRouteMapsList();
		netFDDetailedMapsList = networkResponse.getFDDetailedMapsList();
		pushSchedule = networkResponse.getPushScheduleList();
		netRBACList = networkResponse.getRBACList();
		locationKey = networkResponse.getMyLocationKey();
		heartbeatConfigObject = networkResponse.getHeartbeatConfigObject();
		mapAlarmConfirmations = networkResponse.getMapOfAlarmConfirmationList();
		mapRemoteAlarmConfirmations = networkResponse.getMapOfRemoteAlarmConfirmationList();
		alarmShortStatusesList = networkResponse.getAlarmShortStatusesList();
		externalAlarmShortStatusesList = networkResponse.getExternalAlarmShortStatusesList();
		documentsGroupList = networkResponse.getDocumentsGroupList();
		documentFilesList = networkResponse.getDocumentsList();
		alarmShortParticipationList = networkResponse.getAlarmShortParticipationList();
		sectorInsiderList = networkResponse.getSectorInsiderList();
		visitorList = networkResponse.getVisitorList();
		isMaintenanceModeOn = networkResponse.isMaintenanceModeOn();
		responsibilitiesList = networkResponse.getResponsibilitiesList();
		myResponsibilities = networkResponse.getMyResponsibilities();
		isExternalAlarmAvailable = networkResponse.isExternalAlarmAvailable();
		unreadAnnouncements = networkResponse.getUnreadAnnouncements();
		allAnnouncements = networkResponse.getAllAnnouncements();
		dbTimestamps = networkResponse.getLastTimestamps();

	}

	/**
	 * Fetches the DAOs and the stored location settings outside the transaction, then applies
	 * every section inside TransactionManager.callInTransaction. An SQLException or other
	 * exception that escapes the callable rolls back all writes. Exceptions caught and logged
	 * inside the sections leave the writes before them in place.
	 */
	public void saveToDatabase(final Context context, EVADatabaseHelper helper, EventBus bus) throws
			SQLException {
		// The helper methods called inside the transaction read these two fields, so they are
		// assigned before any work starts.
		eventBus = bus;
		mContext = context;
		final EVABaseDaoImpl alarmsDAO = (EVABaseDaoImpl) helper.getDao(DbAlarm.class);
		final EVABaseDaoImpl alarmTypeDAO = (EVABaseDaoImpl) helper.getDao(DbAlarmType.class);
		final EVABaseDaoImpl buildingSectorDAO = (EVABaseDaoImpl) helper.getDao
				(DbBuildingSector.class);
		final EVABaseDaoImpl alarmSectorDAO = (EVABaseDaoImpl) helper.getDao(DbAlarmSector.class);
		final EVABaseDaoImpl roomSectorDAO = (EVABaseDaoImpl) helper.getDao(DbRoomSector.class);
		final EVABaseDaoImpl alarmSectorMapEntryDao = (EVABaseDaoImpl) helper.getDao
				(DbSectorsMapEntry.class);
		final EVABaseDaoImpl alarmContactListsDAO = (EVABaseDaoImpl) helper.getDao
				(DbAlarmContactLists.class);
		final EVABaseDaoImpl roleDAO = (EVABaseDaoImpl) helper.getDao(DbRole.class);
		final EVABaseDaoImpl lnkContactContactsListDescriptorDAO = (EVABaseDaoImpl) helper.getDao
				(LnkContact_ContactsListDescriptor.class);
		final EVABaseDaoImpl mapPositionDAO = (EVABaseDaoImpl) helper.getDao(DbMapPosition.class);
		final EVABaseDaoImpl routeMapDAO = (EVABaseDaoImpl) helper.getDao(DbRouteMap.class);
		final EVABaseDaoImpl fdDetailedMapDAO = (EVABaseDaoImpl) helper.getDao(DbFDDetailedMap
				.class);
		final EVABaseDaoImpl pushNotificationDAO = (EVABaseDaoImpl) helper.getDao(DbPushNotification
				.class);
		final EVABaseDaoImpl hiddenAlarmDAO = (EVABaseDaoImpl) helper.getDao(DbHiddenAlarm.class);
		final EVABaseDaoImpl lnkTaskItem_TaskListDAO = (EVABaseDaoImpl) helper.getDao
				(LnkTaskItem_TaskList.class);
		final EVABaseDaoImpl taskItemStateDAO = (EVABaseDaoImpl) helper.getDao(DbTaskItem_State
				.class);
		final EVABaseDaoImpl taskListStateDAO = (EVABaseDaoImpl) helper.getDao(DbTaskList_State
				.class);
		final EVABaseDaoImpl taskItemCommentsDAO = (EVABaseDaoImpl) helper.getDao
				(DbTaskItem_Comments.class);

		EVABaseDaoImpl locationSettingsDAO = (EVABaseDaoImpl) helper.getDao
				(DbLocationSettings.class);
		// Only the first settings row is read. On a fresh database it is null, and the converter
		// is then built without settings until the location step supplies new ones.
		DbLocationSettings settings = (DbLocationSettings) locationSettingsDAO
				.queryBuilder().queryForFirst();
		final ModelConverter converter = ModelConverter.getLocalizableInstance(settings);

		TransactionManager.callInTransaction(alarmsDAO.getConnectionSource(), new Callable<Boolean>
				() {

			public Boolean call() throws java.lang.IllegalAccessException, java.lang
					.InstantiationException, SQLException {
				// Writes happen only when a session exists and the timestamps report a successful
				// sync. Otherwise the callable returns true without touching the database, the
				// same value as the success path.
				if (null != EVApplication.mInstance.getConnection().getSession() && dbTimestamps
						.syncSuccessfully) {
					// myID starts as an empty string and role as null. A missing session user
					// therefore matches no initiator and never counts as a guest in
					// saveAlarmObject.
					String myID = "";
					String role = null;
					try {
						myID = EVApplication.mInstance.getConnection().getSession().userSettings.id;
						role = EVApplication.mInstance.getConnection().getSession().userSettings
								.role;
					} catch (NullPointerException e) {
						// A missing userSettings object only produces a warning log, so the rest
						// of the sync still runs with the default id and role.
						LogWrapper.w(TAG, "getUserID", e);
					}

					EVApplication.mInstance.setMaintenanceMode(isMaintenanceModeOn);
					EVApplication.mInstance.setExternalAlarmSupport(isExternalAlarmAvailable);

					// Permissions are stored under the fixed id "1", so each sync overwrites the
					// same single row. The application also receives the new object.
					if (myTabPermission != null && myTabPermission.items != null) {
						DbTabPermission permission = new DbTabPermission();
						permission.id = "1";
						permission.permissions = myTabPermission.items;
						helper.createOrUpdateEntityForId(DbTabPermission.class, permission);
						EVApplication.mInstance.setTabPermissions(permission);
					}

					if (myLocationItem != null) {
						DbLocation myLocation = ModelConverter.locationFromNetworkObject
								(myLocationItem.item);
						// Copying the stored settings' _id makes createOrUpdate update the
						// existing settings row instead of adding a second one. Without a stored
						// row, a new one is created.
						if (settings != null) {
							myLocation.settings._id = settings._id;
						}
						// A non-empty location key replaces the RFID key on the new settings
						// before they are saved. An absent or empty key leaves whatever the
						// converter produced.
						if (locationKey != null && !TextUtils.isEmpty(locationKey.key)) {
							myLocation.settings.setRFIDKey(locationKey.key);
						}
						locationSettingsDAO.createOrUpdate(myLocation.settings);
						helper.createOrUpdateEntityForId(DbLocation.class, myLocation);
						// The shared converter is switched to the new settings at this point.
						// Every conversion later in the transaction, for example of alarm types or
						// sectors, uses them.
						converter.setLocationSettings(myLocation.settings);

						EVApplication.mInstance.setLocation(myLocation);
						EVApplication.mInstance.setLocationSettings(myLocation.settings);
					}

					// The heartbeat configuration is written only when the response carries
					// params. Otherwise the stored configuration is left untouched.
					if (null != heartbeatConfigObject && null != heartbeatConfigObject.params) {
						DbHeartbeatConfig heartbeatConfig = converter.fromNetworkObject
								(heartbeatConfigObject.params);

						helper.createOrUpdateEntityForId(DbHeartbeatConfig.class, heartbeatConfig);
					}

					// Each entry flagged deleted is removed by server id, and every other entry is
					// converted and upserted. The check reads responsibilitiesList.items directly,
					// so a present list must have a non-null items field.
					if (responsibilitiesList != null && !responsibilitiesList.items.isEmpty()) {
						for (NetResponsibility net_responsibility : responsibilitiesList.items) {
							if (net_responsibility.deleted) {
								helper.deleteEntityById(DbResponsibility.class, net_responsibility.id);
							} else {
								DbResponsibility db_responsibility = converter.fromDatabaseObject(net_responsibility);
								helper.createOrUpdateEntityForId(DbResponsibility.class, db_responsibility);
							}
						}
					}

					// The user-responsibilities table is treated as a single row. The first stored
					// row gets the new id array; if no row exists, the converter builds a new row
					// from the array before the upsert.
					if (myResponsibilities != null) {
						EVABaseDaoImpl userResponsibilitiesDAO =(EVABaseDaoImpl) helper.getDao
								(DbUserResponsibilities.class);
						DbUserResponsibilities dbUserResponsibilities = (DbUserResponsibilities) userResponsibilitiesDAO.queryBuilder().queryForFirst();
						if (dbUserResponsibilities != null){
							dbUserResponsibilities.responsibilities =  myResponsibilities;
						} else {
							dbUserResponsibilities = converter.fromNetworkObject(myResponsibilities);
						}
						helper.createOrUpdateEntityForId(DbUserResponsibilities.class, dbUserResponsibilities);
					}

					if (contactsList != null) {
						for (NetContact net_contact : contactsList.getItemsList()) {
							// Links between this contact and any contact list, matched on
							// server_related_id, are removed before the contact row itself, so no
							// link row keeps pointing at a missing contact.
							if (net_contact.deleted) {
								helper.deleteLnkContactsListDescriptorByServerId
										("server_related_id", net_contact.id);
								helper.deleteEntityById(DbContact.class, net_contact.id);
							} else {
								DbContact db_contact = ModelConverter.fromNetworkObject(net_contact);
								helper.createOrUpdateEntityForId(DbContact.class, db_contact);
							}
						}
					}

					if (sectorInsiderList != null) {
						for (NetSectorInsider net_sector_insider : sectorInsiderList
								.getItemsList()) {
							if (net_sector_insider.deleted) {
								helper.deleteEntityById(DbSectorInsider.class, net_sector_insider
										.id);
							} else {
								DbSectorInsider db_sector_insider = converter.fromNetworkObject
										(net_sector_insider);
								helper.createOrUpdateEntityForId(DbSectorInsider.class,
										db_sector_insider);

								// Each sector insider is stored twice, as a DbSectorInsider and as
								// a DbContact. This lets the contact list step find insider ids in
								// the contact table.
								DbContact contact = converter.fromNetworkObjectInsider
										(net_sector_insider);
								helper.createOrUpdateEntityForId(DbContact.class, contact);
							}
						}
					}

					if(visitorList != null){
						for (NetVisitor net_visitor : visitorList.getItemsList()){
							if(net_visitor.deleted){
								helper.deleteEntityById(DbVisitor.class,net_visitor.id);
							} else {
								DbVisitor dbVisitor = converter.fromNetworkObject(net_visitor);
								helper.createOrUpdateEntityForId(DbVisitor.class, dbVisitor);
							}
						}
					}

					// Users are also stored in two tables, DbUser and DbContact, under the same
					// id, and a deleted user is removed from both. The application user is
					// refreshed once after the loop, and only when a user list was received.
					if (fullUsersList != null) {
						for (NetUser net_user : fullUsersList.getItemsList()) {
							if (net_user.deleted) {
								helper.deleteEntityById(DbContact.class, net_user.id);
								helper.deleteEntityById(DbUser.class, net_user.id);
							} else {
								DbUser db_fullUser = converter.fromNetworkObject(net_user);
								DbContact contact = converter.fromNetworkObjectUser(net_user);
								helper.createOrUpdateEntityForId(DbUser.class, db_fullUser);
								helper.createOrUpdateEntityForId(DbContact.class, contact);
							}
						}

						EVApplication.mInstance.updateAppUser();
					}

					if (rolesList != null && rolesList.getItemsList() != null) {
						for (NetRole net_role : rolesList.getItemsList()) {
							DbRole roleToSave = converter.fromNetworkObject(net_role);
							// An existing role is never updated. A role is inserted only when no
							// row matches both its id and its name, where the name is compared
							// after each single quote has been doubled.
							DbRole savedRole = (DbRole) roleDAO.queryBuilder().where().eq("name",
									roleToSave.name.replace("'", "''")).and().eq("id",
									roleToSave.id).queryForFirst();

							if (savedRole == null) {
								roleDAO.createOrUpdate(roleToSave);
							}
						}
					}

					// Runs after contacts, insiders and users have been saved, so that the ids in
					// the three maps can be resolved to stored DbContact rows.
					if (contactListDescriptorsList != null && !contactListDescriptorsList.isEmpty()) {
						List<NetContactsListDescriptor> list = contactListDescriptorsList
								.getItemsList();
						if (list != null && !list.isEmpty()) {
							for (NetContactsListDescriptor net_contactListDescriptor : list) {
								if (net_contactListDescriptor.deleted) {
									// For a deleted descriptor, all link rows whose
									// server_entity_id is this list are removed first, and then
									// the descriptor row itself.
									helper.deleteLnkContactsListDescriptorByServerId
											("server_entity_id", net_contactListDescriptor
													.id);
									helper.deleteEntityById
											(DbContactsListDescriptor.class, net_contactListDescriptor
													.id);
								} else {
									// list1 collects every contact id the server assigns to this
									// list across all three maps, including ids with no stored
									// contact. Links for ids in list1 are kept by the cleanup
									// below even when their contact is missing.
									List<String> list1 = new ArrayList<>();
									DbContactsListDescriptor contactListDescriptor = converter
											.fromNetworkObject(net_contactListDescriptor);
									helper.createOrUpdateEntityForId
											(DbContactsListDescriptor.class, contactListDescriptor);


									// The lookup uses the network descriptor object as the key. A
									// contact id with no stored DbContact is skipped for linking
									// but still kept in list1.
									ArrayList arrayList = (ArrayList) mapOfContactsList.get
											(net_contactListDescriptor);
									if (arrayList != null && !arrayList.isEmpty()) {
										for (Object contactId : arrayList) {
											list1.add((String) contactId);
											DbContact contact = helper.queryEntityForId
													(DbContact.class, (String) contactId);
											if (contact != null) {
												helper.saveRelatedToEntity(contact, DbContact.class,
														contactListDescriptor);
											}
										}
									}
									arrayList = (ArrayList) mapOfInsidersList.get
											(net_contactListDescriptor);
									if (arrayList != null && !arrayList.isEmpty()) {
										for (Object contactId : arrayList) {
											list1.add((String) contactId);
											DbContact contact = helper.queryEntityForId
													(DbContact.class, (String) contactId);
											if (contact != null) {
												helper.saveRelatedToEntity(contact, DbContact.class,
														contactListDescriptor);
											}
										}
									}
									arrayList = (ArrayList) mapOfUsersList.get
											(net_contactListDescriptor);
									if (arrayList != null && !arrayList.isEmpty()) {
										for (Object contactId : arrayList) {
											list1.add((String) contactId);
											DbContact contact = helper.queryEntityForId
													(DbContact.class, (String) contactId);
											if (contact != null) {
												helper.saveRelatedToEntity(contact, DbContact.class,
														contactListDescriptor);
											}
										}
									}

									// Removes the stale links of this list. For example, with
									// stored links to A, B and C and maps now giving A and C, only
									// the B link is deleted. If the maps give no ids at all, list1
									// is empty and every link of the list is deleted.
									DeleteBuilder<LnkContact_ContactsListDescriptor, String>
											deleteBuilder = lnkContactContactsListDescriptorDAO
											.deleteBuilder();
									deleteBuilder.where().eq("server_entity_id", net_contactListDescriptor.id)
											.and().notIn("server_related_id", list1);
									deleteBuilder.delete();
								}
							}
						}
					}

					if (alarmTypesList != null) {
						// Reads the location that the location step may have just set. With no
						// location known, the module checks are skipped and types keep their
						// converted active flag.
						DbLocation location = EVApplication.mInstance.getLocation();
						for (NetAlarmType net_at : alarmTypesList.getItemsList()) {
							if (net_at.deleted) {
								helper.deleteEntityById(DbAlarmType.class, net_at.id);
							} else {
								DbAlarmType at = converter.fromNetworkObject(net_at);

								if (location != null) {
									// Evacuation and SOS types are saved with active false when
									// the location lacks the matching module. They stay in the
									// table instead of being removed.
									if (!location.hasEvacuationModule && DbAlarmType.isEvacuation
											(at.id)) {
										at.active = false;
									}

									if (!location.hasSOSModule && DbAlarmType.isSos(at.id)) {
										at.active = false;
									}
								}

								helper.createOrUpdateEntityForId(DbAlarmType.class, at);
							}
						}
					}

					// Levels, participation options and info items are attached to their alarm
					// type with saveRelatedToEntity. An entry whose alarmTypeId has no stored type
					// is skipped without a log, so these steps depend on the alarm types having
					// been saved just before.
					if (typeLevelList != null && typeLevelList.getItemsList() != null) {
						for (NetAlarmLevel net_al : typeLevelList.getItemsList()) {
							if (net_al.deleted) {
								helper.deleteEntityById(DbAlarmLevel.class, net_al.id);
							} else {
								DbAlarmType at = (DbAlarmType) alarmTypeDAO.queryBuilder().where().eq("id", net_al
										.alarmTypeId).queryForFirst();
								if (at != null) {
									DbAlarmLevel al = converter.fromNetworkObject(net_al);
									helper.saveRelatedToEntity(al, DbAlarmLevel
											.class, at);
								}
							}
						}
					}

					if (participationOptionList != null && participationOptionList.getItemsList() !=
							null) {
						for (NetParticipationOption net_po : participationOptionList.getItemsList
								()) {
							if (net_po.deleted) {
								helper.deleteEntityById(DbParticipationOption.class, net_po.id);
							} else {
								DbAlarmType at = (DbAlarmType) alarmTypeDAO.queryBuilder().where().eq("id", net_po
										.alarmTypeId).queryForFirst();
								if (at != null) {
									DbParticipationOption pt = converter.fromNetworkObject(net_po);
									helper.saveRelatedToEntity(pt, DbParticipationOption.class, at);
								}
							}
						}
					}

					if (typeInfoItemList != null && typeInfoItemList.getItemsList() != null) {
						for (NetInfoItem net_ii : typeInfoItemList.getItemsList()) {
							if (net_ii.deleted) {
								// A deleted info item is removed only if it is stored. Its answers
								// are deleted first, by passing the item entity, and then the item
								// by id.
								DbInfoItem ii = helper.queryEntityForId(DbInfoItem.class, net_ii.id);
								if (ii != null) {
									helper.deleteEntityById(DbInfoItemAnswer.class, ii);
									helper.deleteEntityById(DbInfoItem.class, net_ii.id);
								}
							} else {
								DbAlarmType at = (DbAlarmType) alarmTypeDAO.queryBuilder().where().eq("id", net_ii
										.alarmTypeId).queryForFirst();
								if (at != null) {
									DbInfoItem ii = converter.fromNetworkObject(net_ii);
									helper.saveRelatedToEntity(ii, DbInfoItem.class, at);
								}
							}
						}
					}

					// The three maps are shared by the building, alarm and room sector passes.
					// buildingSectors maps a building id to its full row, alarmSectors maps an
					// alarm sector id to its row, and alarmWithBuildingSectorMap maps an alarm
					// sector id to its parent building. Later passes use them to find parents
					// without querying again.
					Map<String, DbBuildingSector> buildingSectors = new HashMap<>();
					Map<String, DbAlarmSector> alarmSectors = new HashMap<>();
					Map<String, DbBuildingSector> alarmWithBuildingSectorMap = new HashMap<>();

					//Sectors merge
					if (buildingSectorsList != null && !buildingSectorsList.getItemsList()
							.isEmpty()) {
						// The building pass runs only when the server list is non-empty, and the
						// sweep for removed buildings sits inside it. An empty list therefore
						// deletes nothing. Only id and updated_at are loaded here, and full rows
						// are fetched per id when needed.
						List<DbBuildingSector> originalBuildingList = buildingSectorDAO
								.queryBuilder().selectColumns("id", "updated_at").query();
						Map<String, DbBuildingSector> originalBuildingMap = new HashMap<>();
						for (DbBuildingSector bs : originalBuildingList) {
							originalBuildingMap.put(bs.id, bs);
						}

						Set<String> buildingIdsSet = new HashSet<>();
						for (NetBuildingSector net_bs : buildingSectorsList.getItemsList()) {
							DbBuildingSector originalBs ;
							buildingIdsSet.add(net_bs.id);
							// The update decision compares timestamps. A sector not yet stored is
							// always written. A stored one is written when the server time is
							// strictly after the local time, or when only the server has a time.
							// For example, local 10:00 against server 10:00 is skipped, and server
							// 10:05 is written.
							boolean isUpdateNeeded = false;
							originalBs = originalBuildingMap.get(net_bs.id);
							if (originalBs != null) {
								if (net_bs.updatedAt != null && originalBs.updatedAt != null) {
									isUpdateNeeded = net_bs.updatedAt.after(originalBs.updatedAt);
								} else if (net_bs.updatedAt != null && originalBs.updatedAt == null) {
									isUpdateNeeded = true;
								}
							}else{
								isUpdateNeeded = true;
							}
							if (!isUpdateNeeded) {
								//building is not updated
								// add to the map for hierarchy binding
								if (originalBs != null) {
									// Unchanged buildings are still loaded in full and put into
									// buildingSectors, so that alarm sectors in this sync can bind
									// to them without another query. Both branches do the same
									// lookup.
									originalBs = (DbBuildingSector) buildingSectorDAO.queryBuilder().where().eq("id",
											net_bs.id).queryForFirst();
									if (originalBs != null) {
										buildingSectors.put(originalBs.id, originalBs);
									}
								} else {
									originalBs = (DbBuildingSector) buildingSectorDAO.queryBuilder().where().eq("id",
											net_bs.id).queryForFirst();
									if (originalBs != null) {
										buildingSectors.put(originalBs.id, originalBs);
									}
								}
								continue;
							}

							//update needed
							DbBuildingSector dbBuildingSector = null;
							// The stored row's generated _id is copied into the freshly converted
							// object, so that createOrUpdateEntityForId updates that row instead
							// of inserting a duplicate.
							if(originalBs != null) {
								dbBuildingSector = (DbBuildingSector) buildingSectorDAO
										.queryBuilder().where()
										.eq("id", net_bs.id).queryForFirst();
							}

							DbBuildingSector buildingSector = converter.fromNetworkObject
									(net_bs);
							if(dbBuildingSector != null) {
								buildingSector._id = dbBuildingSector._id;
							}

							helper.createOrUpdateEntityForId(DbBuildingSector.class, buildingSector);

							// Reconciles map positions. The _ids of stored positions are
							// collected, each server position other than (0,0) is matched by
							// sector, col and row to reuse its _id, and matched _ids are dropped
							// from the delete list. For example, with stored (1,2) and (3,4) and
							// server positions (1,2) and (5,6), (1,2) is kept, (5,6) is created
							// and (3,4) is deleted.
							List<DbMapPosition> positionsList = mapPositionDAO.queryBuilder()
									.where().eq("building_sector_id", buildingSector).query();
							List<String> positionsListId = new ArrayList<>(positionsList.size());
							for(DbMapPosition position :positionsList){
								positionsListId.add(String.valueOf(position._id));
							}
							if (net_bs.positions != null && !net_bs.positions.isEmpty()) {
								for (NetMapPositions netMapPosition : net_bs.positions) {
									if(netMapPosition.col !=0 || netMapPosition.row !=0 ){
										DbMapPosition mapPosition = new DbMapPosition(buildingSector,
												netMapPosition.col, netMapPosition.row);
										DbMapPosition existingMapPositions = (DbMapPosition) mapPositionDAO
												.queryBuilder().where().eq("building_sector_id",
														buildingSector).and().eq("col", mapPosition
														.col).and().eq("row", mapPosition.row)
												.queryForFirst();
										if(existingMapPositions != null){
											mapPosition._id = existingMapPositions._id;
										}
										mapPositionDAO.createOrUpdate(mapPosition);
										positionsListId.remove(String.valueOf(mapPosition._id));
									}
								}
							}
							// The leftover delete runs only when positions were stored before.
							// Positions sent as (0,0) are never saved, so a stored (0,0) position
							// is removed here.
							if(!positionsList.isEmpty()) {
								mapPositionDAO.delete(mapPositionDAO.queryBuilder().where()
										.in("_id",positionsListId).query());
							}

							// Every map entry that references this building gets the building and
							// its sort key refreshed. Only when none exists is a building-only
							// entry created, through createIfNotExistsUsingMatching.
							DbSectorsMapEntry sectorsMapEntry = new DbSectorsMapEntry
									(buildingSector);
							List<DbSectorsMapEntry> existingMapEntry = alarmSectorMapEntryDao
									.queryBuilder().where().eq("building_sector_id", buildingSector)
									.query();
							if (existingMapEntry != null && !existingMapEntry.isEmpty()) {
								for (DbSectorsMapEntry mapEntry : existingMapEntry) {
									mapEntry.buildingSector = sectorsMapEntry.buildingSector;
									mapEntry.sortKeyBuilding = sectorsMapEntry.buildingSector
											.sortKey;
									alarmSectorMapEntryDao.update(mapEntry);
								}
							} else {
								helper.createIfNotExistsUsingMatching(DbSectorsMapEntry.class, sectorsMapEntry);
							}

							// The saved row is read back so that buildingSectors holds the stored
							// entity, with its _id, for the alarm sector pass.
							if (dbBuildingSector != null) {
								DbBuildingSector bSector = (DbBuildingSector) buildingSectorDAO.queryBuilder()
										.where().eq("id", net_bs.id).queryForFirst();
								if (bSector != null) {
									buildingSectors.put(bSector.id, bSector);
								}
							} else {
								DbBuildingSector bSector = (DbBuildingSector) buildingSectorDAO.queryBuilder()
										.where().eq("id", net_bs.id).queryForFirst();
								if (bSector != null) {
									buildingSectors.put(bSector.id, bSector);
								}
							}
						}
						// Buildings that were stored before this sync but are absent from the
						// server list are removed. Their map positions go first, then every map
						// entry whose building_sector_id matches and the building itself, through
						// deleteSectorWithRelations.
						for (DbBuildingSector bs : originalBuildingList) {
							if (!buildingIdsSet.contains(bs.id)) {
								DbBuildingSector buildingSector = (DbBuildingSector) buildingSectorDAO.queryBuilder()
										.where().eq("id", bs.id).queryForFirst();
								if (buildingSector != null) {
									List<DbMapPosition> positions = mapPositionDAO.queryBuilder().where().eq("building_sector_id",
											buildingSector).query();
									mapPositionDAO.delete(positions);
								}

								deleteSectorWithRelations(helper, DbBuildingSector.class, "building_sector_id", bs.id);
								// delete building
							}
						}
					}

					if(alarmSectorsList != null && !alarmSectorsList.getItemsList()
							.isEmpty()) {
						// Same merge as for buildings, with the same timestamp rule. Unchanged
						// alarm sectors are cached in alarmSectors for the room pass, and the
						// removal sweep again runs only when the server list is non-empty.
						List<DbAlarmSector> originalAlarmList = alarmSectorDAO
								.queryBuilder().selectColumns("id", "updated_at").query();
						Map<String, DbAlarmSector> originalAlarmMap = new HashMap<>();
						for (DbAlarmSector bs : originalAlarmList) {
							originalAlarmMap.put(bs.id, bs);
						}

						Set<String> alarmIdsSet = new HashSet<>();
						for(NetAlarmSector net_as : alarmSectorsList.getItemsList()) {
							alarmIdsSet.add(net_as.id);
							DbAlarmSector originalAs = null;
							boolean isUpdateNeeded = false;

							originalAs = originalAlarmMap.get(net_as.id);
							if (originalAs != null) {
								if (net_as.updatedAt != null && originalAs.updatedAt != null) {
									isUpdateNeeded = net_as.updatedAt.after(originalAs.updatedAt);
								} else if (net_as.updatedAt != null && originalAs.updatedAt == null) {
									isUpdateNeeded = true;
								}
							}else{
								isUpdateNeeded = true;
							}

							if (!isUpdateNeeded) {
								//alarm sector is not updated
								// add to the map for hierarchy binding
								if (originalAs != null) {
									originalAs = (DbAlarmSector) alarmSectorDAO.queryBuilder().where().eq("id",
											net_as.id).queryForFirst();
									if (originalAs != null) {
										alarmSectors.put(originalAs.id, originalAs);
									}
								} else {
									originalAs = (DbAlarmSector) alarmSectorDAO.queryBuilder().where().eq("id",
											net_as.id).queryForFirst();
									if (originalAs != null) {
										alarmSectors.put(originalAs.id, originalAs);
									}
								}
								continue;
							}

							DbAlarmSector dbAlarmSector = null;
							if (originalAs != null) {
								dbAlarmSector = (DbAlarmSector) alarmSectorDAO
										.queryBuilder().where()
										.eq("id", net_as.id).queryForFirst();
							}

							DbAlarmSector alarmSector = converter.fromNetworkObject(net_as);
							if (dbAlarmSector != null) {
								alarmSector._id = dbAlarmSector._id;
							}

							DbBuildingSector buildingSector = null;
							// The parent building is taken from the cache filled by the building
							// pass. A cache miss falls back to a query by buildingSectorId, and
							// the result is cached for later alarm sectors.
							if (!TextUtils.isEmpty(net_as.buildingSectorId)) {
								buildingSector  = buildingSectors.get(net_as.buildingSectorId);

								if (buildingSector == null) {
									buildingSector = (DbBuildingSector) buildingSectorDAO.queryForFirst(buildingSectorDAO.queryBuilder().where().eq("id", net_as.buildingSectorId).prepare());
									if (buildingSector != null) {
										buildingSectors.put(buildingSector.id, buildingSector);
									}
								}
							}

							if (buildingSector != null) {
								alarmSector.setParentBuildingSector(buildingSector);
								alarmSector.buildingSectorId = buildingSector.id;

								helper.createOrUpdateEntityForId(DbAlarmSector.class, alarmSector);
							}
							// For an alarm sector that was stored before, the old parent is
							// reloaded with queryForSameId. Its relation is removed, the map
							// entries for the old pair are pointed at the new building, and the
							// room sectors under this alarm sector are moved to the new building.
							// This also runs when the parent is unchanged, and the relation is
							// then re-created by saveRelatedToEntity below.
							if (buildingSector != null) {
								if (dbAlarmSector != null) {
									DbBuildingSector dbParentBs = (DbBuildingSector) buildingSectorDAO.queryForSameId(dbAlarmSector.parentBuildingSector);
									if (dbParentBs != null) {
										helper.deleteRelationBetweenEntities(alarmSector, dbParentBs);
										List<DbSectorsMapEntry> deleteList = alarmSectorMapEntryDao.queryBuilder().where()
																.eq("alarm_sector_id", dbAlarmSector).and()
																.eq("building_sector_id", dbParentBs).query();
										for (DbSectorsMapEntry mapEntry : deleteList) {
											mapEntry.buildingSector = buildingSector;
											alarmSectorMapEntryDao.update(mapEntry);
										}

										List<DbRoomSector> roomSectors = roomSectorDAO.queryBuilder().where().eq("parent_alarm_id", dbAlarmSector).query();
										for(DbRoomSector roomSector : roomSectors){
											roomSector.parentBuildingSector = buildingSector;
											roomSector.buildingSectorId = buildingSector.id;
											roomSectorDAO.update(roomSector);
										}
									}
								}

								helper.saveRelatedToEntity(alarmSector, DbAlarmSector.class, buildingSector);
								List<DbMapPosition> positionsList = mapPositionDAO.queryBuilder()
										.where().eq("alarm_sector_id", alarmSector).query();
								List<String> positionsListId = new ArrayList<>(positionsList.size());
								for(DbMapPosition position :positionsList){
									positionsListId.add(String.valueOf(position._id));
								}
								// Positions follow the same keep, create or delete rule as in the
								// building pass, here keyed on alarm_sector_id.
								if (net_as.positions != null && !net_as.positions.isEmpty()) {
									for (NetMapPositions netMapPosition : net_as.positions) {
										if(netMapPosition.col !=0 || netMapPosition.row !=0 ) {
											DbMapPosition mapPosition = new DbMapPosition(alarmSector,
													netMapPosition.col, netMapPosition.row);
											DbMapPosition existingMapPositions = (DbMapPosition) mapPositionDAO
													.queryBuilder().where().eq("alarm_sector_id",
															alarmSector).and().eq("col", mapPosition
															.col).and().eq("row", mapPosition.row)
													.queryForFirst();
											if (existingMapPositions != null) {
												mapPosition._id = existingMapPositions._id;
											}
											mapPositionDAO.createOrUpdate(mapPosition);
											positionsListId.remove(String.valueOf(mapPosition._id));
										}
									}
								}
								if(!positionsList.isEmpty()) {
									mapPositionDAO.delete(mapPositionDAO.queryBuilder().where()
											.in("_id",positionsListId).query());
								}

								// A map entry for this exact building and alarm pair is refreshed
								// with both sort keys. If no such entry exists, one is created.
								DbSectorsMapEntry sectorsMapEntry = new DbSectorsMapEntry(buildingSector, alarmSector);
								List<DbSectorsMapEntry> existingMapEntry = alarmSectorMapEntryDao.queryBuilder()
										.where().eq("building_sector_id", buildingSector).and()
										.eq("alarm_sector_id", alarmSector).query();
								if (existingMapEntry != null && !existingMapEntry.isEmpty()) {
									for (DbSectorsMapEntry mapEntry : existingMapEntry) {
										mapEntry.buildingSector = sectorsMapEntry.buildingSector;
										mapEntry.alarmSector = sectorsMapEntry.alarmSector;
										mapEntry.sortKeyBuilding = sectorsMapEntry
												.buildingSector.sortKey;
										mapEntry.sortKeyAlarm = sectorsMapEntry.alarmSector
												.sortKey;
										alarmSectorMapEntryDao.update(mapEntry);
									}
								} else {
									helper.createIfNotExistsUsingMatching(DbSectorsMapEntry.class,
											sectorsMapEntry);
								}

								// Records the resolved parent, so that room sectors can find their
								// building without a query.
								alarmWithBuildingSectorMap.put(net_as.id, buildingSector);
							} else {
								// An alarm sector without a resolvable building is saved on its
								// own and a warning is logged. It gets no positions and no map
								// entry, and it is not added to alarmWithBuildingSectorMap.
								helper.createOrUpdateEntityForId(DbAlarmSector.class, alarmSector);
								LogWrapper.w(TAG, "Alarm sector should have parent Building sector. " + net_as);
							}

							if (dbAlarmSector != null) {
								DbAlarmSector aSector = (DbAlarmSector) alarmSectorDAO.queryBuilder()
										.where().eq("id", net_as.id).queryForFirst();
								if (aSector != null) {
									alarmSectors.put(aSector.id, aSector);
								}
							} else {
								DbAlarmSector aSector = (DbAlarmSector) alarmSectorDAO.queryBuilder()
										.where().eq("id", net_as.id).queryForFirst();
								if (aSector != null) {
									alarmSectors.put(aSector.id, aSector);
								}
							}
						}
						for (DbAlarmSector as : originalAlarmList) {
							if (!alarmIdsSet.contains(as.id)) {
								deleteSectorWithRelations(helper, DbAlarmSector.class, "alarm_sector_id", as.id);
							}
						}
					}

					// The room pass follows the same timestamp rule. Unchanged rooms are skipped
					// entirely, because nothing below rooms needs them cached. Rooms absent from
					// the server list are swept at the end, but only when the list is non-empty.
					if(roomSectorsList != null && !roomSectorsList.getItemsList()
							.isEmpty()) {
						//Room sectors
						List<DbRoomSector> originalRoomList = roomSectorDAO
								.queryBuilder().selectColumns("id", "updated_at").query();
						Map<String, DbRoomSector> originalRoomMap = new HashMap<>();
						for (DbRoomSector bs : originalRoomList) {
							originalRoomMap.put(bs.id, bs);
						}
						Set<String> roomIdsSet = new HashSet<>();
						for(NetRoomSector net_rs : roomSectorsList.getItemsList()) {
							roomIdsSet.add(net_rs.id);
							boolean isUpdateNeeded = false;
							DbRoomSector originalRs = null;

							originalRs = originalRoomMap.get(net_rs.id);
							if (originalRs != null) {
								if (net_rs.updatedAt != null && originalRs.updatedAt != null) {
									isUpdateNeeded = net_rs.updatedAt.after(originalRs.updatedAt);
								} else if (net_rs.updatedAt != null && originalRs.updatedAt == null) {
									isUpdateNeeded = true;
								}
							}else{
								isUpdateNeeded = true;
							}
							if (!isUpdateNeeded) {
								continue;
							}

							DbRoomSector dbRoomSector = null;
							if(originalRs != null) {
								dbRoomSector = (DbRoomSector) roomSectorDAO
										.queryBuilder().where()
										.eq("id", net_rs.id).queryForFirst();
							}
							DbRoomSector roomSector = converter.fromNetworkObject(net_rs);
							if(dbRoomSector != null) {
								roomSector._id = dbRoomSector._id;
							}

							DbRoomSector existingRoomSector = (DbRoomSector) roomSectorDAO.queryBuilder().where().eq("id", roomSector.id).queryForFirst();

							DbAlarmSector alarmSector = null;
							// The parent alarm sector comes from the cache filled by the alarm
							// pass, or from a query that also caches the result.
							if (!TextUtils.isEmpty(net_rs.alarmSectorId)) {
								alarmSector = alarmSectors.get(net_rs.alarmSectorId);

								if (alarmSector == null) {
									alarmSector = (DbAlarmSector) alarmSectorDAO.queryForFirst(
											alarmSectorDAO.queryBuilder().where().eq("id", net_rs
													.alarmSectorId).prepare());
									if (alarmSector != null) {
										alarmSectors.put(alarmSector.id, alarmSector);
									}
								}
							}

							DbBuildingSector buildingSector = null;
							if(alarmSector != null) {
								roomSector.setParentAlarmSector(alarmSector);
								// The building is derived from the alarm sector, not from the
								// room's own data. The map from this run is tried first. Otherwise
								// the foreign parentBuildingSector is refreshed through the DAO,
								// because a foreign object loaded by ORMLite may hold only its id
								// until refreshed, and the result is cached.
								buildingSector = alarmWithBuildingSectorMap.get(alarmSector.id);
								if (buildingSector == null) {
									if (alarmSector.parentBuildingSector != null) {
										buildingSectorDAO.refresh(alarmSector
												.parentBuildingSector);
									}
									buildingSector = alarmSector.parentBuildingSector;

									if (buildingSector != null) {
										alarmWithBuildingSectorMap.put(alarmSector.id, buildingSector);
									}
								}
								if(buildingSector != null) {
									roomSector.setParentBuildingSector(buildingSector);
									roomSector.buildingSectorId = buildingSector.id;
								}
							}
							// The relation, positions and map entry are written only when both
							// parents were resolved. Otherwise the room row is saved without them
							// in the else branch.
							if (alarmSector != null && buildingSector != null) {
								// alarm sector && parent building sector exists
								//to check sector parents
								if(dbRoomSector != null) {
									DbAlarmSector dbParent = dbRoomSector.parentAlarmSector;
									if (dbParent != null) {
										DbAlarmSector refreshParentAlarm = (DbAlarmSector) alarmSectorDAO.queryForSameId(dbParent);
										if (refreshParentAlarm != null) {
											// When a stored room moves to a different alarm
											// sector, its relation to the old one and every map
											// entry pairing the room with the old alarm sector are
											// removed. If the parent is unchanged, nothing is
											// removed.
											if (refreshParentAlarm.id.equals(net_rs.alarmSectorId)) {
												// same alarm sector
											} else {
												//different alarm sector
												helper.deleteRelationBetweenEntities
														(dbRoomSector, refreshParentAlarm);
												List<DbSectorsMapEntry> existingMapEntry =
														alarmSectorMapEntryDao.queryBuilder()
														.where()
														.eq("room_sector_id", dbRoomSector)
														.and()
														.eq("alarm_sector_id", refreshParentAlarm)
														.query();
												helper.deleteAll(DbSectorsMapEntry.class, existingMapEntry);
											}
										}
									}
								}


								helper.saveRelatedToEntity(roomSector,
										DbRoomSector.class, alarmSector);
								List<DbMapPosition> positionsList = mapPositionDAO.queryBuilder()
										.where().eq("room_sector_id", roomSector).query();
								List<String> positionsListId = new ArrayList<>(positionsList.size());
								for(DbMapPosition position :positionsList){
									positionsListId.add(String.valueOf(position._id));
								}
								if (net_rs.positions != null && !net_rs.positions.isEmpty()) {
									for (NetMapPositions netMapPosition : net_rs.positions) {
										if(netMapPosition.col !=0 || netMapPosition.row !=0 ) {
											DbMapPosition mapPosition = new DbMapPosition(roomSector,
													netMapPosition.col, netMapPosition.row);
											DbMapPosition existingMapPositions = (DbMapPosition) mapPositionDAO
													.queryBuilder().where().eq("room_sector_id",
															roomSector).and().eq("col", mapPosition
															.col).and().eq("row", mapPosition.row)
													.queryForFirst();
											if (existingMapPositions != null) {
												mapPosition._id = existingMapPositions._id;
											}
											mapPositionDAO.createOrUpdate(mapPosition);
											positionsListId.remove(String.valueOf(mapPosition._id));
										}
									}
								}
								if(!positionsList.isEmpty()) {
									mapPositionDAO.delete(mapPositionDAO.queryBuilder().where()
											.in("_id",positionsListId).query());
								}

								// The three-level entry is matched on building, alarm and room
								// together. A match has all three sort keys refreshed; otherwise a
								// new entry is created.
								DbSectorsMapEntry sectorsMapEntry = new DbSectorsMapEntry(buildingSector, alarmSector, roomSector);
								List<DbSectorsMapEntry> existingMapEntry = alarmSectorMapEntryDao.queryBuilder()
										.where().eq("building_sector_id", buildingSector).and()
										.eq("alarm_sector_id", alarmSector).and().eq("room_sector_id", roomSector).query();
								if (existingMapEntry != null && !existingMapEntry.isEmpty()) {
									for (DbSectorsMapEntry mapEntry : existingMapEntry) {
										mapEntry.buildingSector = sectorsMapEntry.buildingSector;
										mapEntry.alarmSector = sectorsMapEntry.alarmSector;
										mapEntry.roomSector = sectorsMapEntry.roomSector;

										mapEntry.sortKeyBuilding = sectorsMapEntry.buildingSector
												.sortKey;
										mapEntry.sortKeyAlarm = sectorsMapEntry.alarmSector
												.sortKey;
										mapEntry.sortKeyRoom = sectorsMapEntry.roomSector.sortKey;
										alarmSectorMapEntryDao.update(mapEntry);
									}
								} else {
									helper.createIfNotExistsUsingMatching(DbSectorsMapEntry.class,
											sectorsMapEntry);
								}

							} else {
								//parent values does not exist, or somehow is null
								helper.createOrUpdateEntityForId(DbRoomSector.class, roomSector);
							}
						}
						for (DbRoomSector rs : originalRoomList) {
							if (!roomIdsSet.contains(rs.id)) {
								deleteSectorWithRelations(helper, DbRoomSector.class, "room_sector_id", rs.id);
							}
						}
					}

					// Task items are written before task lists, because linking a list to an item
					// below needs the item row to exist.
					if (taskItemsList != null && !taskItemsList.isEmpty()) {
						List<NetTaskItem> items = taskItemsList.getItemsList();
						for (NetTaskItem net_item : items) {
							if (!net_item.deleted) {
								DbTaskItem item = converter.fromNetworkObject(net_item);
								helper.createOrUpdateEntityForId(DbTaskItem.class, item);
							} else {
								helper.deleteEntityById(DbTaskItem.class, net_item.id);
							}
						}
					}
					if (taskListsList != null && !taskListsList.isEmpty()) {
						List<NetTaskList> netLists = taskListsList.getItemsList();
						for (NetTaskList net_list : netLists) {
							if (!net_list.deleted) {
								// One prepared query with two SelectArg placeholders is reused for
								// every pair of list and item. Argument 0 is set once per list and
								// argument 1 once per item, which avoids building a query for each
								// item id.
								PreparedQuery<LnkTaskItem_TaskList> prepareQuery =
										lnkTaskItem_TaskListDAO.queryBuilder().where().eq
												("server_entity_id", new SelectArg
														("server_entity_id", null)).and()
												.eq
														("server_related_id", new SelectArg
																("server_related_id", null))
												.prepare();
								// Links are read before any new ones are created. Links added in
								// this loop are therefore not in relationsFromDb and cannot be
								// removed by the cleanup below.
								List<LnkTaskItem_TaskList> relationsFromDb =
										lnkTaskItem_TaskListDAO.queryBuilder().where().eq
												("server_entity_id", net_list.id).query();
								List<String> newRelsIds = new ArrayList<>();

								DbTaskList taskList = converter.fromNetworkObject(net_list);
								helper.createOrUpdateEntityForId(DbTaskList.class, taskList);
								prepareQuery.setArgumentHolderValue(0, net_list.id);
								if (net_list.itemIds != null && !net_list.itemIds.isEmpty()) {
									for (String item_id : net_list.itemIds) {
										prepareQuery.setArgumentHolderValue(1, item_id);
										LnkTaskItem_TaskList relationFromDb = (LnkTaskItem_TaskList)
												lnkTaskItem_TaskListDAO.queryForFirst(prepareQuery);
										// A missing link is created only when the task item is
										// stored. An item id the server lists but that has no
										// stored row gets no link.
										if (relationFromDb == null) {
											//new relation item-list
											DbTaskItem taskItem = helper.queryEntityForId
													(DbTaskItem.class, item_id);
											if (taskItem != null) {
												LnkTaskItem_TaskList taskItem_taskList = new LnkTaskItem_TaskList();
												taskItem_taskList.setMainEntity(taskList);
												taskItem_taskList.setRelatedEntity(taskItem);
												lnkTaskItem_TaskListDAO.create(taskItem_taskList);
											}
										} else {
											//relation is already exist
											newRelsIds.add(relationFromDb.getRelatedEntityServerId());
										}
									}
								}

								//Remove all relations to the list that are not in the list of items
								if (relationsFromDb != null && !relationsFromDb.isEmpty()) {
									// Removes stored links whose item the server no longer lists.
									// For example, with stored links to items 1 and 2 and a server
									// list of 2 and 3, link 2 is kept, link 3 is created if item 3
									// exists, and link 1 is deleted. An empty or null itemIds
									// removes every link of the list.
									for (LnkTaskItem_TaskList relation : relationsFromDb) {
										if (!newRelsIds.contains(relation.getRelatedEntityServerId())) {
											//relation deleted
											lnkTaskItem_TaskListDAO.delete(relation);
										}
									}
								}
							} else {
								helper.deleteEntityById(DbTaskList.class, net_list.id);
							}
						}
					}

					// If no settings existed when the method started, the table is queried again,
					// because the location step may have created a row by now.
					DbLocationSettings locationSettings = settings != null ? settings :
							(DbLocationSettings)
									locationSettingsDAO.queryBuilder().queryForFirst();
					// Announcements not already among the alarms are appended to the alarm
					// response list itself, through a raw cast. Alarms and announcements are then
					// saved in one saveAlarmObject pass. When no alarms were received,
					// announcements are saved on their own.
					if (alarmsList != null && !alarmsList.isEmpty()) {
						Set<String> networkAlarmsSet = new HashSet<>();
						for (NetInternalAlarmGet net_item : alarmsList.getItemsList()) {
							networkAlarmsSet.add(net_item.id);
						}
						if (allAnnouncements != null && !allAnnouncements.isEmpty()) {
							for (NetInternalAlarmGet announcement : allAnnouncements.getItemsList()) {

								if (!networkAlarmsSet.contains(announcement.id)) {
									((List) alarmsList.getItemsList()).add(announcement);
								}
							}
						}

						saveAlarmObject(alarmsList.getItemsList(), locationSettings, converter, pushNotificationDAO, myID, helper, alarmContactListsDAO, hiddenAlarmDAO, role, false);
					} else {
						if (allAnnouncements != null && !allAnnouncements.isEmpty()) {
							saveAlarmObject(allAnnouncements.getItemsList(), locationSettings, converter, pushNotificationDAO, myID, helper, alarmContactListsDAO, hiddenAlarmDAO, role, false);
						}
					}

					// Runs after announcements are saved, so that newly stored unread
					// announcements are checked against the server's unread list too.
					if (unreadAnnouncements != null) {
						updateAnnouncementsReadState(unreadAnnouncements, helper);
					}

					// Archived alarms are saved after the current ones with isArchived true. A
					// guest's archived alarms are therefore never hidden and do not trigger a
					// location check.
					if (alarmsArchiveList != null && !alarmsArchiveList.isEmpty()) {
						saveAlarmObject(alarmsArchiveList.getItemsList(), locationSettings, converter, pushNotificationDAO, myID, helper, alarmContactListsDAO, hiddenAlarmDAO, role, true);
					}

					//Evacuation
					if (evacuationList != null && !evacuationList.isEmpty()) {
						// Finds the alarm type stored under this fixed server id, loads every
						// alarm of that type by the type's _id, and saves the evacuations the map
						// holds for each alarm id. Alarms with no map entry are skipped.
						DbAlarmType evacuationAlarmType = (DbAlarmType) alarmTypeDAO.queryBuilder().where().eq
								("id", "8000000000").queryForFirst();
						List<DbAlarm> dbAlarms = alarmsDAO.queryBuilder().where().eq
								("alarm_type_id", evacuationAlarmType._id).query();
						for (DbAlarm dbAlarm : dbAlarms) {
							NetEvacuationList netEvacuationList = (NetEvacuationList) evacuationList
									.get(dbAlarm.id);
							if (netEvacuationList != null) {
								for (NetEvacuation netEvacuation : netEvacuationList.getItemsList
										()) {
									DbEvacuation dbEvacuation = converter.fromNetworkObject
											(netEvacuation, dbAlarm);
									helper.createOrUpdateEntityForId(DbEvacuation.class,
											dbEvacuation);
								}
							}
						}
					}

					//tasks
					if (taskStatusLists != null && !taskStatusLists.isEmpty()) {
						// Task state rows are only updated here, never created. An item state is
						// found by alarm, task list and item id, through three placeholders set
						// for each status.
						PreparedQuery<DbTaskList_State> taskListState_alarm_list = taskListStateDAO
								.queryBuilder().where().eq("alarm_server_id", new SelectArg("alarm_server_id", null))
								.and().eq("task_list_server_id", new SelectArg("task_list_server_id", null)).prepare();
						PreparedQuery<DbTaskItem_State> taskItemState_alarm = taskItemStateDAO
								.queryBuilder().where().eq("alarm_server_id", new SelectArg("alarm_server_id", null))
								.and().eq("task_list_server_id", new SelectArg("task_list_server_id", null))
								.and().eq("task_item_server_id", new SelectArg("task_item_server_id", null)).prepare();
						for (Object alarm : taskStatusLists.keySet()) {
							NetAlarmBase net_alarm = (NetAlarmBase) alarm;
							NetTaskStatusList netTaskStateLists = (NetTaskStatusList)
									taskStatusLists.get(alarm);
							DbAlarm db_alarm = (DbAlarm) alarmsDAO.queryBuilder().where().eq("id",
									net_alarm.id).queryForFirst();
							for (NetTaskStatus net_state : netTaskStateLists.getItemsList()) {
								//update network values

								taskItemState_alarm.setArgumentHolderValue(0, net_alarm.id);
								taskItemState_alarm.setArgumentHolderValue(1, net_state
										.taskListId);
								taskItemState_alarm.setArgumentHolderValue(2, net_state.id);
								DbTaskItem_State db_taskItem_state = (DbTaskItem_State) taskItemStateDAO.queryForFirst
										(taskItemState_alarm);
								if (db_taskItem_state != null) {
									// A done item becomes DONE and READ, and anything else becomes
									// TO_DO and NOT_READ. doneAt is first taken from the state
									// itself.
									db_taskItem_state.status = net_state.done ? DbTaskItem_State
											.ItemStatus.DONE : DbTaskItem_State.ItemStatus.TO_DO;
									db_taskItem_state.read = net_state.done ? DbTaskItem_State
											.ItemRead.READ : DbTaskItem_State.ItemRead.NOT_READ;
									db_taskItem_state.doneAt = net_state.doneAt;
									// When status history is present, its first entry supplies the
									// user name and contact, and its doneAt, or createdAt when
									// doneAt is null, replaces the state's doneAt.
									if (net_state.statuses != null && !net_state.statuses
											.isEmpty()) {
										NetUser networkUser = net_state.statuses.get(0)
												.initiatorInfo;
										db_taskItem_state.doneByUser = networkUser.firstName
												+ " " + networkUser.lastName;
										db_taskItem_state.doneByUserContact = converter
												.getContactFromNetUser(networkUser);
										db_taskItem_state.doneAt = net_state.statuses.get(0).doneAt
												!= null ? net_state.statuses.get(0).doneAt :
												net_state.statuses.get(0).createdAt;
									}
									if(net_state.done){
										db_taskItem_state.readAt = net_state.doneAt;
									}
									taskItemStateDAO.update(db_taskItem_state);

									//taskitem state comments
									if (net_state.statuses != null && !net_state.statuses
											.isEmpty()) {
										// Each history entry becomes a comment unless one with the
										// same item, time, initiator and message is already
										// stored, where a null message counts as an empty string.
										// Repeated syncs therefore add no duplicates. Failures are
										// caught per entry, so one bad entry does not stop the
										// rest.
										for (NetTaskStatus.NetTaskStatuses status : net_state
												.statuses) {
											try {
												if (taskItemCommentsDAO.queryBuilder().where().eq
														("task_item_id",
																db_taskItem_state._id).and().eq
														("done_at",
																(status.doneAt != null ? status.doneAt :
																		status.createdAt)).and().eq
														("initiator_id",
																status.initiator).and().eq
														("message",
																(status.message != null ? status.message
																		: "")).countOf() == 0) {
													DbTaskItem_Comments taskItem_comment =
															new DbTaskItem_Comments();
													taskItem_comment.setItem(db_taskItem_state);
													taskItem_comment.initiatorId = status.initiator;
													taskItem_comment.message = status.message != null
															? status.message : "";
													taskItem_comment.doneAt =
															status.doneAt != null ? status.doneAt :
																	status.createdAt;
													taskItem_comment.isDone = status.action.equals
															("done");
													taskItem_comment.doneByUser =
															status.initiatorInfo.firstName + " " +
																	status.initiatorInfo.lastName;
													taskItem_comment.doneByUserContact = converter
															.getContactFromNetUser(status.initiatorInfo);

													try {
														taskItemCommentsDAO.create(taskItem_comment);
													} catch (Throwable e) {
														LogWrapper.e(TAG, "create Task Comment", e);
													}

													// The item is flagged as having comments when the
													// new comment has text or the history holds more
													// than one entry.
													if (!TextUtils.isEmpty(taskItem_comment.message)
															|| net_state.statuses.size() > 1) {
														db_taskItem_state.hasComments = true;
													}
												}
											} catch (Throwable throwable) {
												throwable.printStackTrace();
											}
										}
									}

									// The newest comment by done_at becomes lastComment. If any
									// comment exists, hasComments is forced true and the state row
									// is written a second time.
									db_taskItem_state.lastComment = (DbTaskItem_Comments) taskItemCommentsDAO
											.queryBuilder().orderBy("done_at",
													false)
											.where().eq("task_item_id",
													db_taskItem_state._id)
											.queryForFirst();
									if (db_taskItem_state.hasComments ||
											db_taskItem_state.lastComment != null) {
										db_taskItem_state.hasComments = true;
										taskItemStateDAO.update(db_taskItem_state);
									}

									taskListState_alarm_list.setArgumentHolderValue(0, net_alarm.id);
									taskListState_alarm_list.setArgumentHolderValue(1, net_state
											.taskListId);
								}
							}

							// The alarm's task sync timestamp is stored after its states are
							// processed. A failure here is logged and does not undo the states
							// already written.
							if (db_alarm != null) {
								try {
									db_alarm.lastTasksSync = netTaskStateLists.timestamp;
									alarmsDAO.update(db_alarm);
								} catch (Throwable throwable) {
									LogWrapper.e(TAG, "update lastTasksSync", throwable);
								}
							}
						}
					}

					// The external alarm list is replaced with an empty list when absent or empty,
					// so the archive merge and the loop below can use it without null checks.
					try {
						if (externalAlarmsList == null || externalAlarmsList.isEmpty()) {
							externalAlarmsList = new NetExternalAlarmGetsList();
							externalAlarmsList.items = new ArrayList<>();
						}
					} catch (Throwable ex) {
						LogWrapper.e(TAG, "ERROR", ex);
						externalAlarmsList = new NetExternalAlarmGetsList();
						externalAlarmsList.items = new ArrayList<>();
					}


					// Archived external alarms are flagged and appended to the same list, so
					// current and archived ones are saved by one loop.
					if (externalArchiveAlarmsList != null && !externalArchiveAlarmsList.isEmpty()) {
						for(NetExternalAlarmGet ext_al : externalArchiveAlarmsList
								.getItemsList()){
							ext_al.isArchived = true;
							((List) externalAlarmsList.items).add(ext_al);
						}
					}

					if (!externalAlarmsList.isEmpty()) {
						for (NetExternalAlarmGet net_alarm_ext : externalAlarmsList
								.getItemsList()) {
							saveExternalAlarmObject(net_alarm_ext, converter, pushNotificationDAO, helper);
						}
					}

					// Plans stored before this sync are collected as raw ids, and each plan the
					// server sends removes its id from that list. The ids left over are deleted
					// with their files, so a non-null empty server list deletes every stored plan.
					if (netFdPlanList != null) {
						//get all ids from database
						List<String> idsFromDb = new ArrayList<>();
						List<String[]> fdplanList = helper.getDao(DbFireDepartmentPlan.class).queryBuilder().selectRaw("id").queryRaw().getResults();
						for (String[] values : fdplanList) {
							idsFromDb.add(values[0]);
						}

						if (!netFdPlanList.isEmpty()) {
							for (Object fdp : netFdPlanList) {
								NetFireDepartmentPlan net_fdPlan = (NetFireDepartmentPlan) fdp;
								DbFireDepartmentPlan fireDepartmentPlan = converter
										.fromNetworkObject(net_fdPlan);
								// Plans marked existing are downloaded synchronously inside the
								// transaction. The download's success flag is saved as
								// isDownloaded together with the plan.
								if (fireDepartmentPlan.isExisting) {
									MapsController controller = new MapsController();
									fireDepartmentPlan.isDownloaded = controller.download(mContext,
											MapsController.DownloadType.FDP, fireDepartmentPlan
													.id, null, null).success;
								}
								helper.createOrUpdateEntityForId(DbFireDepartmentPlan.class,
										fireDepartmentPlan);
								//remove ids still sent by the server
								idsFromDb.remove(fireDepartmentPlan.id);
							}
						}

						//delete all left ids if there are any
						if (!idsFromDb.isEmpty()) {
							for (String entityId : idsFromDb) {
								deleteFDPFileAndEntry(helper, mapPositionDAO, entityId);
							}
						}
					}

					if (netFDDetailedMapsList != null && !netFDDetailedMapsList.isEmpty()) {
						String dir = EVAUtils.getMapsFolderPath() + mContext.getString(R.string
								.storage_path_detailed_maps);
						for (Object key : netFDDetailedMapsList.keySet()) {
							NetFDDetailedMapsList netDetailedMapsList = (NetFDDetailedMapsList)
									netFDDetailedMapsList.get(key);
							for (NetFDDetailedMap net_detailedMap : netDetailedMapsList.items) {
								// For a deleted map, the PDF is renamed with the current time
								// appended before it is deleted. Its map positions are removed
								// before the row.
								if (net_detailedMap.deleted) {
									File detailedMapFile = new File(dir + net_detailedMap.id +
											".pdf");
									if (detailedMapFile.exists()) {
										File deletedFile = new File(detailedMapFile
												.getAbsolutePath() + EVAUtils.getCurrentTime());
										detailedMapFile.renameTo(deletedFile);
										deletedFile.delete();
									}

									DbFDDetailedMap detailedMap = (DbFDDetailedMap) fdDetailedMapDAO.queryBuilder().where().eq("id", net_detailedMap.id).queryForFirst();
									if (detailedMap != null) {
										mapPositionDAO.delete(mapPositionDAO.queryBuilder().where().eq("detailed_map_id", detailedMap).query());
									}

									helper.deleteEntityById(DbFDDetailedMap.class, net_detailedMap
											.id);
								} else {
									DbFDDetailedMap dbfdDetailedMap = converter
											.fromNetworkObject(net_detailedMap);
									helper.createOrUpdateEntityForId(DbFDDetailedMap.class, dbfdDetailedMap);

									// All positions of the map are deleted and then rebuilt from
									// the server list, skipping (0,0). The lookup for an existing
									// position can then only match a duplicate col and row sent
									// earlier in the same list. The positions list is iterated
									// without a null check.
									List<DbMapPosition> mapPositions = mapPositionDAO.queryBuilder().where().eq("detailed_map_id", dbfdDetailedMap).query();
									mapPositionDAO.delete(mapPositions);

									for (NetMapPositions netMapPosition : net_detailedMap.positions) {
										if(netMapPosition.col !=0 || netMapPosition.row !=0 ) {
											DbMapPosition mapPosition = new DbMapPosition(dbfdDetailedMap,
													netMapPosition.col, netMapPosition.row);
											DbMapPosition existingMapPositions = (DbMapPosition) mapPositionDAO
													.queryBuilder().where().eq("detailed_map_id",
															dbfdDetailedMap).and().eq("col", mapPosition
															.col).and().eq("row", mapPosition.row)
													.queryForFirst();
											if (existingMapPositions != null) {
												mapPosition._id = existingMapPositions._id;
											}
											mapPositionDAO.createOrUpdate(mapPosition);
										}
									}
								}
							}
						}
					}

					if (netRouteMapsList != null && netRouteMapsList.getItemsList() != null) {
						String dir = EVAUtils.getMapsFolderPath() + mContext.getString(R.string
								.storage_path_route_maps);
						// For a deleted route map, both front and back PDFs are removed with the
						// same rename-then-delete step before the row is deleted.
						for (NetRoutMap net_routeMap : netRouteMapsList.getItemsList()) {
							if (net_routeMap.deleted) {
								File mapFileFront = new File(dir + net_routeMap.id + "_front.pdf");
								if (mapFileFront.exists()) {
									File deletedFile = new File(mapFileFront.getAbsolutePath() +
											EVAUtils.getCurrentTime());
									mapFileFront.renameTo(deletedFile);
									deletedFile.delete();
								}
								File mapFileBack = new File(dir + net_routeMap.id + "_back.pdf");
								if (mapFileBack.exists()) {
									File deletedFile = new File(mapFileBack.getAbsolutePath() +
											EVAUtils.getCurrentTime());
									mapFileBack.renameTo(deletedFile);
									deletedFile.delete();
								}

								helper.deleteEntityById(DbRouteMap.class, net_routeMap.id);
							} else {
								DbRouteMap routeMap = converter.fromNetworkObject(net_routeMap);
								helper.createOrUpdateEntityForId(DbRouteMap.class, routeMap);
							}
						}
					}

					// Collects every stored group id and document id. Each group in the server
					// response removes its own id, and the ids of its documents, from these lists.
					GenericRawResults<String[]> documentsGroupIds = helper.getDao
							(DbDocumentGroup.class).queryBuilder().selectRaw("id").queryRaw();
					GenericRawResults<String[]> documentsIds = helper.getDao(DbDocumentFile.class)
							.queryBuilder().selectRaw("id").queryRaw();
					List<String> dbDocumentGroupIds = new ArrayList<>();
					List<String> dbDocumentsIds = new ArrayList<>();
					for (String[] id : documentsGroupIds.getResults()) {
						dbDocumentGroupIds.add(id[0]);
					}

					for (String[] id : documentsIds.getResults()) {
						dbDocumentsIds.add(id[0]);
					}


					if (documentsGroupList != null && !documentsGroupList.getItemsList().isEmpty()) {

						//network response documents group
						for (NetDocumentGroup netDocumentGroup : documentsGroupList.getItemsList()) {
							dbDocumentGroupIds.remove(netDocumentGroup.id);

							String[] docIds = netDocumentGroup.idList;
							for(String id : docIds){
								dbDocumentsIds.remove(id);
							}
							// Deleting a group also deletes the documents that belong to no other
							// stored group, through deleteDocumentGroupAndDocuments.
							if (netDocumentGroup.deleted) {
								deleteDocumentGroupAndDocuments(helper, netDocumentGroup.id);
							} else {
								DbDocumentGroup dbDocumentGroup = converter.fromNetworkObject
										(netDocumentGroup);
								helper.createOrUpdateEntityForId(DbDocumentGroup.class,
										dbDocumentGroup);
							}
						}
					}

					// Stored groups missing from the response are deleted whenever a group list
					// was received. A non-null empty list therefore deletes every stored group,
					// unlike the upsert block above, which needs a non-empty list.
					if(documentsGroupList != null && !dbDocumentGroupIds.isEmpty()){
						for(String id : dbDocumentGroupIds){
							deleteDocumentGroupAndDocuments(helper, id);
						}
					}



					//network response documents
					if (documentFilesList != null && !documentFilesList.getItemsList().isEmpty()) {
						// A deleted document loses both its folder on disk and its row. Other
						// documents are converted and upserted.
						for (NetDocumentFile netDocumentFile : documentFilesList.getItemsList()) {
							if (netDocumentFile.deleted) {
								deleteDocumentFileAndEntry(helper, netDocumentFile.id);
							} else {
								DbDocumentFile dbDocumentFile = converter.fromNetworkObject
										(netDocumentFile);
								helper.createOrUpdateEntityForId(DbDocumentFile.class,
										dbDocumentFile);
							}
						}
					}

					// After the RBAC rows are written, the application's checker list is replaced
					// with an empty list and rebuilt, so it reflects the new rows.
					if(netRBACList != null && netRBACList.getItemsList() != null && !netRBACList.getItemsList().isEmpty()){
						for (NetRBAC netRbac : netRBACList.getItemsList()) {
							DbRBAC dbRBAC = converter.fromNetworkObject(netRbac);
							helper.createOrUpdateEntityForId(DbRBAC.class, dbRBAC);
						}
						EVApplication.mInstance.rbacChecker = new ArrayList<>();
						EVApplication.mInstance.setRbacChecker();
					}


					if (pushSchedule != null) {
						// One notification settings row is written per schedule day, and the
						// schedule-wide limitSound is copied into each. The local settings
						// variable shadows the location settings read at the start.
						for (NetPushScheduleDays pushScheduleDays : pushSchedule.dayList) {
							DbUserNotificationSettings settings = converter.fromNetworkObject
									(pushScheduleDays);
							settings.limitSound = pushSchedule.limitSound;
							helper.createOrUpdateEntityForId(DbUserNotificationSettings.class, settings);
						}
					}

					// On first initialisation, map files already on disk are matched to database
					// rows. The shared preference keys are the location id followed by
					// "route_maps" or "detailed_maps", and a stored value of 0 means no earlier
					// download, so that folder is skipped.
					if (dbTimestamps.isFirstInit) {
						SharedPreferences sharedPref = mContext.getSharedPreferences("download.infos",
								Context.MODE_PRIVATE);
						long timestamp = sharedPref.getLong(EVApplication.mInstance.getLocationId() +
								"route_maps", 0);

						long timestampDetailedMap = sharedPref.getLong(EVApplication.mInstance
								.getLocationId() + "detailed_maps", 0);

						if (new File(EVAUtils.getMapsFolderPath()).exists()) {

							String dir = EVAUtils.getMapsFolderPath() + mContext.getString(R.string.storage_path_route_maps);
							File file = new File(dir);
							if (file.exists() && file.isDirectory() && timestamp != 0) {
								File files[] = file.listFiles();
								List<String> newRouteMapsIds = new ArrayList<>();
								// File names are reduced to route map ids and de-duplicated. For
								// example, "42_front.pdf" and "42_back.pdf" both give "42".
								for (File downloadedFile : files) {
									String id = downloadedFile.getName().replace("_front.pdf", "").replace
											("_back.pdf", "");
									if (!newRouteMapsIds.contains(id)) {
										newRouteMapsIds.add(id);
									}
								}
								if (!newRouteMapsIds.isEmpty()) {
									// Only maps whose updatedAt is not later than the stored
									// download time and that are not yet flagged are marked
									// downloaded and available. A map updated after that time
									// keeps its flags.
									GenericRawResults<String[]> routesMapIds = routeMapDAO
											.queryBuilder().selectColumns("id").where().in("id",
													newRouteMapsIds).and().le("updatedAt", new Date
													(timestamp)).and().eq("is_downloaded", false).queryRaw();
									List<String> allRouteMapIds = new ArrayList<>();
									for (String[] strArray : routesMapIds.getResults()) {
										allRouteMapIds.add(strArray[0]);
									}
									if (!allRouteMapIds.isEmpty()) {
										UpdateBuilder<DbRouteMap, String> updateBuilder =
												routeMapDAO.updateBuilder();
										updateBuilder.where().in("id", allRouteMapIds);
										updateBuilder.updateColumnValue("is_downloaded",
												true);
										updateBuilder.updateColumnValue("is_available",
												true);
										updateBuilder.update();
									}
								}
							}

							//detailed maps
							String dirDetailedMap = EVAUtils.getMapsFolderPath() + mContext.getString
									(R.string.storage_path_detailed_maps);
							File detailedFile = new File(dirDetailedMap);
							if (detailedFile.exists() && detailedFile.isDirectory() && timestampDetailedMap != 0) {
								List<String> newDetailedMapsIds = new ArrayList<>();
								File detailedfiles[] = detailedFile.listFiles();
								// Detailed map ids are file names without ".pdf". Matching rows
								// get only is_downloaded, not is_available.
								for (File downloadedFile : detailedfiles) {
									newDetailedMapsIds.add(downloadedFile.getName().replace(".pdf", ""));
								}
								if (!newDetailedMapsIds.isEmpty()) {
									GenericRawResults<String[]> detailedMapsIds = fdDetailedMapDAO
											.queryBuilder().selectColumns("id").where().in("id",
													newDetailedMapsIds).and().le("updatedAt", new Date
													(timestampDetailedMap)).and().eq("is_downloaded", false).queryRaw();
									List<String> absolutDetailedMapIds = new ArrayList<>();
									for (String[] detailedArray : detailedMapsIds.getResults()) {
										absolutDetailedMapIds.add(detailedArray[0]);
									}
									if (!absolutDetailedMapIds.isEmpty()) {
										UpdateBuilder<DbFDDetailedMap, String> detailedUpdateBuilder =
												fdDetailedMapDAO.updateBuilder();
										detailedUpdateBuilder.where().in("id", absolutDetailedMapIds);
										detailedUpdateBuilder.updateColumnValue("is_downloaded", true);
										detailedUpdateBuilder.update();
									}
								}
							}
						}
					}

					if (alarmShortParticipationList != null &&
							!alarmShortParticipationList.isEmpty()) {
						for (NetAlarmShortParticipation alarmNet : alarmShortParticipationList
								.getItemsList()) {
							DbAlarm alarmDb = (DbAlarm) alarmsDAO.queryBuilder().where().eq("id",
									alarmNet.alarmId).queryForFirst();
							try {
								DbAlarm.AlarmParticipationState state = converter
										.getParticipateState
												(alarmNet.participate);
								// An alarm is written only when it is stored and its participation
								// state actually changed. A NumberFormatException during
								// conversion is logged and the next entry is processed.
								if (alarmDb != null && alarmDb.alarmParticipationState != state) {
									alarmDb.alarmParticipationState = state;
									helper.createOrUpdateEntityForId(DbAlarm.class, alarmDb);
								}
							} catch (NumberFormatException nfe) {
								LogWrapper.e(TAG, "parse current status", nfe);
							}
						}
					}

					if (alarmShortStatusesList != null && !alarmShortStatusesList.isEmpty()) {
						for (NetAlarmShortStatuses alarmNet : alarmShortStatusesList.getItemsList()) {
							DbAlarm alarmDb = (DbAlarm) alarmsDAO.queryBuilder().where().eq("id",
									alarmNet.alarmId).queryForFirst();
							try {
								// The status text is trimmed and parsed as an integer before
								// conversion. Text that is not a number is handled in the catch,
								// where the exact value "notfound" stops the stored alarm, and any
								// other text is only logged.
								DbAlarm.State state = ModelConverter.convertAlarmStatus(Integer
										.parseInt(alarmNet.currentStatus.trim()));
								if (alarmDb != null && alarmDb.currentStatus != state) {
									alarmDb.currentStatus = state;
									helper.createOrUpdateEntityForId(DbAlarm.class, alarmDb);
								}
							} catch (NumberFormatException nfe) {
								LogWrapper.e(TAG, "parse current status", nfe);
								if (alarmDb != null && alarmNet.currentStatus.equals("notfound")) {
									alarmDb.currentStatus = DbAlarm.State.STOPPED;
									helper.createOrUpdateEntityForId(DbAlarm.class, alarmDb);
								}
							}
						}
					}

					if (externalAlarmShortStatusesList != null && !externalAlarmShortStatusesList
							.isEmpty()) {
						for (NetAlarmShortStatuses alarmNet : externalAlarmShortStatusesList
								.getItemsList()) {
							// Same status handling as above, applied to external alarm rows, which
							// are stored in the DbAlarm table as well.
							DbAlarm alarmDb = (DbAlarm) alarmsDAO.queryBuilder().where().eq("id",
									alarmNet.alarmId).queryForFirst();
							try {
								DbAlarm.State state = ModelConverter.convertAlarmStatus(Integer
										.parseInt(alarmNet.currentStatus.trim()));
								if (alarmDb != null && alarmDb.currentStatus != state) {
									alarmDb.currentStatus = state;
									helper.createOrUpdateEntityForId(DbAlarm.class, alarmDb);
								}
							} catch (NumberFormatException nfe) {
								LogWrapper.e(TAG, "parse current status", nfe);
								if (alarmDb != null && alarmNet.currentStatus.equals("notfound")) {
									alarmDb.currentStatus = DbAlarm.State.STOPPED;
									helper.createOrUpdateEntityForId(DbAlarm.class, alarmDb);
								}
							}
						}
					}

					// Because the gate above already required the flag to be true, this step runs
					// on every completed save. It clears the flag, persists the timestamps and
					// marks the first sync as done, so saving the same timestamps object again
					// would be skipped.
					if (dbTimestamps.syncSuccessfully) {
						dbTimestamps.syncSuccessfully = false;
						helper.createOrUpdateEntityForId(DbTimestamps.class, dbTimestamps);
						EVApplication.mInstance.setFirstSyncIsDone(true);
					}

					return true;
				} else {
					return true;
				}
			}
		});
	}

	//set readState to CONFIRMED for stored unread announcements that are not in the given list
	public final void updateAnnouncementsReadState(NetAnnouncementsList allowedAnnouncements, EVADatabaseHelper helper){
		// Any failure is caught and logged here, so it does not roll back the surrounding
		// transaction. For example, with stored unread announcements A and B and a server list of
		// only B, A is marked CONFIRMED. An empty server list confirms every stored unread
		// announcement.
		try{
			EVABaseDaoImpl<DbAlarm, String> alarmDAO = (EVABaseDaoImpl) helper.getDao
					(DbAlarm.class);
			List<DbAlarm> readAnnouncements = helper.getUnreadAnnouncements();
			Set<String> idsAllowedAnnouncements = new HashSet<>();
			for(NetInternalAlarmGet allowedAnnouncement : allowedAnnouncements.getItemsList()){
				idsAllowedAnnouncements.add(allowedAnnouncement.id);
			}
			for(DbAlarm readAnnouncement : readAnnouncements){
				if(!idsAllowedAnnouncements.contains(readAnnouncement.id)){
					readAnnouncement.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.CONFIRMED;
					alarmDAO.update(readAnnouncement);
				}
			}
		} catch (Throwable ex){
			LogWrapper.e(TAG, "Error updating announcement read states", ex);
		}
	}

	/**
	 * Converts the external alarm into a bundle holding a DbAlarm, saves the alarm, the bundle,
	 * its attachments and its confirmations. Every exception is caught and printed, so a failure
	 * leaves the earlier writes in the transaction and does not stop the loop that calls this
	 * method.
	 */
	public void saveExternalAlarmObject(NetExternalAlarmGet net_alarm, ModelConverter converter, EVABaseDaoImpl pushNotificationDAO, final EVADatabaseHelper helper) {
		try {
			DbExternalAlarmBundle externalAlarmBundle = converter.fromNetworkObject(net_alarm);
			// The newest unassigned push for the alarm is read before the bulk update below marks
			// every push for that alarm as assigned. Reading after the update would find none, and
			// the atomicId would be lost.
			final DbPushNotification pushNotification = (DbPushNotification) pushNotificationDAO.queryBuilder().orderBy
					("received_at", false).where().eq("alarm_id", externalAlarmBundle.alarm.id).and()
					.eq("assign_to_alarm", false).queryForFirst();

			//assign all matching notifications to alarm
			UpdateBuilder<DbPushNotification,String> assignBuilder = pushNotificationDAO
					.updateBuilder();
			assignBuilder.where().eq("alarm_id", externalAlarmBundle.alarm.id);
			assignBuilder.updateColumnValue("assign_to_alarm",true);
			assignBuilder.update();

			//keep push atomic id
			if (pushNotification != null) {
				externalAlarmBundle.alarm.atomicId = pushNotification.atomicId;
			}

			DbAlarm db_alarm = externalAlarmBundle.alarm;
			// The gotPush flag from the response is copied onto the converted alarm before it is
			// saved.
			db_alarm.gotPush = net_alarm.gotPush;
			helper.createOrUpdateEntityForId(DbAlarm.class, db_alarm);
			helper.createOrUpdateEntityForId(DbExternalAlarmBundle.class, externalAlarmBundle);

			try {
				EVABaseDaoImpl attachmentDAO = (EVABaseDaoImpl) helper.getDao(DbAttachment.class);
				if (net_alarm.attachments != null && !net_alarm.attachments.isEmpty()) {
					for (NetAttachment attachment : net_alarm.attachments) {
						DbAttachment dbAttachment = converter.fromNetworkObject(attachment);
						// Attachments are matched by server id. An existing one keeps its _id and
						// is updated, and a new one is created. Attachment failures are logged
						// separately, so the alarm and bundle rows stay saved.
						DbAttachment existingAttachment = (DbAttachment) attachmentDAO
								.queryBuilder().where().eq("id", dbAttachment.id)
								.queryForFirst();
						dbAttachment.alarm = externalAlarmBundle.alarm;
						if (existingAttachment != null) {
							dbAttachment._id = existingAttachment._id;
							attachmentDAO.update(dbAttachment);
						} else {
							attachmentDAO.createIfNotExists(dbAttachment);
						}

					}
				}
			} catch (Throwable th) {
				LogWrapper.e(TAG, "save attachments", th);
			}

			if (mapRemoteAlarmConfirmations != null) {
				NetAlarmConfirmationList alarmConfirmationList = (NetAlarmConfirmationList)
						mapRemoteAlarmConfirmations.get(net_alarm);
				if (alarmConfirmationList != null) {
					for (NetAlarmConfirmation netAlarmConfirmation : alarmConfirmationList
							.getItemsList()) {
						if (!netAlarmConfirmation.alarm.equals(externalAlarmBundle.alarm.id)) {
							continue;
						}
						DbAlarmUser dbAlarmUser = converter.fromNetworkObject(netAlarmConfirmation,
								externalAlarmBundle.alarm);


						// Only for external alarms, the participation option is resolved from the
						// alarm's encapsulated JSON. Its _id is then matched to the stored option
						// with the same server id, so the confirmation refers to that stored row.
						if(externalAlarmBundle.alarm.isExternal) {
							if (netAlarmConfirmation.participationOptionId != null) {
								dbAlarmUser.option = converter.getExternalParticipationOption
										(netAlarmConfirmation.participationOptionId, externalAlarmBundle.alarm
												.encapsulatedEntitiesJSON);
								dbAlarmUser.optionId = netAlarmConfirmation.participationOptionId;
								DbParticipationOption participationOption = (DbParticipationOption) helper.getDao(DbParticipationOption.class).queryBuilder().where().eq("id", dbAlarmUser.option.id).queryForFirst();
								if(participationOption != null){
									dbAlarmUser.option._id = participationOption._id;
								}
							}
						}
						helper.createOrUpdateEntityForId(DbAlarmUser.class, dbAlarmUser);
					}
				}
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves each internal alarm with its pushes, related objects, contact list links,
	 * confirmations and, for guests, a hidden marker. The isArchived flag is written onto each
	 * network object before conversion. SQL errors from the push handling or the related objects
	 * propagate and roll back the caller's transaction.
	 */
	public void saveAlarmObject(List alarmsList, DbLocationSettings settings, ModelConverter converter, EVABaseDaoImpl pushNotificationDAO, String myID, EVADatabaseHelper helper, EVABaseDaoImpl alarmContactListsDAO, EVABaseDaoImpl hiddenAlarmDAO, String role, boolean isArchived
	) throws java.lang.IllegalAccessException, java.lang
			.InstantiationException, SQLException {

		List<String> _alarmIds = new ArrayList<>();
		for (NetInternalAlarmGet net_alarm : (List<NetInternalAlarmGet>) alarmsList) {
			net_alarm.isArchived = isArchived;
			DbAlarm db_alarm = converter.fromNetworkObject(net_alarm);
			db_alarm.gotPush = net_alarm.gotPush;
			// Same push handling as for external alarms: the newest unassigned push is read first,
			// then every push for the alarm id is marked assigned, and the read push's atomicId is
			// kept on the alarm.
			final DbPushNotification pushNotification = (DbPushNotification) pushNotificationDAO.queryBuilder().orderBy
					("received_at", false).where().eq("alarm_id", db_alarm.id).and()
					.eq("assign_to_alarm", false).queryForFirst();

			//assign all matching notifications to alarm
			UpdateBuilder<DbPushNotification,String> assignBuilder = pushNotificationDAO
					.updateBuilder();
			assignBuilder.where().eq("alarm_id", db_alarm.id);
			assignBuilder.updateColumnValue("assign_to_alarm",true);
			assignBuilder.update();

			//keep push atomic id
			if (pushNotification != null) {
				db_alarm.atomicId = pushNotification.atomicId;
			}

			// Related objects are saved before the heartbeat and confirmation steps.
			SaveRelatedObjects.saveDbAlarmRelatedObjects(db_alarm, net_alarm, helper, converter);

			try {
				// When the current user started an active SOS alarm, heartbeat monitoring is shut
				// down: the icon is reset, the movement sensor stopped, open heartbeat alarms
				// closed, fall detection turned off, the notification dismissed and the active
				// heartbeat row deactivated. Any exception, including a null initiator id, is only
				// logged.
				if (db_alarm.initiatorId.equals(myID) && db_alarm.isActive() && DbAlarmType
						.isSos(db_alarm.alarmTypeId)) {
					EVApplication.mInstance.getEventBus().post(new Event.ResetHeartbeatIcon());
					EVApplication.mInstance.stopMovementSensorService();
					EVApplication.mInstance.closeAllOpenHeartbeatAlarms();
					EVApplication.mInstance.setFallDetectionUsage(false);
					EVApplication.mInstance.dismissHeartbeatNotification();

					DbHeartbeat dbHeartbeat = (DbHeartbeat) helper.getDao(DbHeartbeat.class).queryBuilder().where().eq("is_active", true).queryForFirst();
					if (dbHeartbeat != null) {
						dbHeartbeat.isActive = false;
						helper.createOrUpdateEntityForId(DbHeartbeat.class, dbHeartbeat);
					}

				}
			} catch (Exception ex) {
				LogWrapper.e(TAG, "closeHeartbeat", ex);
			}

			//save list of contact lists per alarm
			if (net_alarm.contactListIds != null) {
				// A contact list link is created only if the alarm and list pair is not stored
				// yet. Links the server stops sending are not removed here.
				for (String list_id : net_alarm.contactListIds) {
					DbAlarmContactLists AlarmContactLists = new DbAlarmContactLists();
					AlarmContactLists.alarmId = db_alarm.id;
					AlarmContactLists.contactListId = list_id;
					DbAlarmContactLists existingContactList = (DbAlarmContactLists)
							alarmContactListsDAO.queryBuilder().where().eq("alarm_id", db_alarm.id)
									.and().eq("contact_list_id", list_id).queryForFirst();
					if (existingContactList == null) {
						alarmContactListsDAO.createOrUpdate(AlarmContactLists);
					}
				}
			}

			//list of users conformation on alarm
			if (mapAlarmConfirmations != null) {
				// The confirmation list is looked up with the network alarm object as the key.
				// Entries for a different alarm id are skipped, and the rest are upserted as
				// DbAlarmUser rows.
				NetAlarmConfirmationList alarmConfirmationList = (NetAlarmConfirmationList)
						mapAlarmConfirmations.get(net_alarm);
				if (alarmConfirmationList != null) {
					for (NetAlarmConfirmation netAlarmConfirmation : alarmConfirmationList
							.getItemsList()) {
						if (!netAlarmConfirmation.alarm.equals(db_alarm.id)) {
							continue;
						}
						DbAlarmUser alarmUser = converter.fromNetworkObject
								(netAlarmConfirmation, db_alarm);

						helper.createOrUpdateEntityForId(DbAlarmUser.class, alarmUser);
					}
				}
			}
			_alarmIds.add(db_alarm.id);

			//guests: hide alarms of other initiators while the geofence check is enabled
			if (!isArchived && role != null && role.equalsIgnoreCase("GUEST") && !(db_alarm.initiatorId != null && db_alarm.initiatorId
					.equalsIgnoreCase(myID)) && settings != null && settings.guestGeofenceCheck) {
				// The marker is written only for non-archived alarms of a guest whose location
				// settings enable the geofence check and whose initiator is someone else. A
				// failing write is logged at info level and not rethrown.
				try {
					hiddenAlarmDAO.createOrUpdate(new DbHiddenAlarm(db_alarm.id));
				} catch (Exception ex) {
					LogWrapper.i(TAG, "hiddenAlarm already exist in DB");
				}
			}

		}

		// After the loop, one CheckMyLocation event carrying all saved alarm ids is posted on the
		// bus set by saveToDatabase. It is posted under the same guest and geofence conditions as
		// the hidden markers.
		if (!isArchived && role != null && role.equalsIgnoreCase("GUEST") && settings != null && settings.guestGeofenceCheck) {
			eventBus.post(new Event.CheckMyLocation(_alarmIds));
		}
	}

	/**
	 * Loads every stored document and keeps those whose group ids include groupId. Each of them is
	 * deleted only if none of its other group ids names a stored group. For example, when deleting
	 * G1 for a document in G1 and G2, the document stays if G2 is stored and is deleted if it is
	 * not. The group row is deleted last.
	 */
	public final void deleteDocumentGroupAndDocuments(EVADatabaseHelper helper, String groupId) throws
			SQLException {
		List<DbDocumentFile> documents = helper.getDao(DbDocumentFile.class).queryBuilder().query();
		//collect documents assigned to the group
		List<DbDocumentFile> dbDocumentList = new ArrayList<>();
		for (DbDocumentFile doc : documents) {
			String[] docGroupId = doc.documentGroupsId;
			if (docGroupId == null || docGroupId.length == 0) continue;
			List<String> groupIdList = Arrays.asList(docGroupId);
			if (groupIdList.contains(groupId)) {
				dbDocumentList.add(doc);
			}
		}
		//iterate list
		for (DbDocumentFile document : dbDocumentList) {
			// Documents reaching this loop always list at least groupId, so the empty fallback
			// array is replaced by their ids. groupId is then excluded by the not-equal condition
			// in the count.
			String[] ids = new String[0];
			String[] docGroupId = document.documentGroupsId;
			if (docGroupId != null && docGroupId.length != 0) {
				ids = docGroupId;
			}
			long docAssignedToGroupCount = helper.getDao(DbDocumentGroup.class).queryBuilder()
					.where().in("id", ids).and().not().eq("id", groupId).countOf();
			if (docAssignedToGroupCount == 0) {
				//delete doc
				deleteDocumentFileAndEntry(helper, document.id);
			}
		}
		//delete group entry from database
		helper.deleteEntityById(DbDocumentGroup.class, groupId);
	}

	/**
	 * The folder path is the maps folder plus a resource string formatted with the document id.
	 * The folder is removed recursively before the row. Any exception is logged and not rethrown.
	 */
	public final void deleteDocumentFileAndEntry(EVADatabaseHelper helper, String documentId){
		try {
			//first delete file
			String directory = EVAUtils.getMapsFolderPath() + mContext.getString(R.string.storage_path_documents, documentId);
			deleteFolderAndContent(new File(directory));

			helper.deleteEntityById(DbDocumentFile.class, documentId);
		} catch (Exception e){
			LogWrapper.e(TAG, "delete docs", e);
		}
	}

	/**
	 * Deletes the plan's PDF and then selects the plan's own id from the plan table. That id is
	 * used to delete a detailed-map PDF, DbFDDetailedMap row and map positions with the same id,
	 * and finally the plan row. Errors are logged, not rethrown.
	 */
	public final void deleteFDPFileAndEntry(EVADatabaseHelper helper,
									   EVABaseDaoImpl mapPositionDAO, String id) {
		try {
			String directory = EVAUtils.getMapsFolderPath() + mContext.getString(R.string.storage_path_fdplan) + id +
					".pdf";
			deleteSingleFile(new File(directory));
			GenericRawResults<String[]> fdPlanIds = helper.getDao(DbFireDepartmentPlan.class)
					.queryBuilder().selectRaw("id").where().eq("id", id).queryRaw();
			for (String[] idsArray : fdPlanIds.getResults()) {
				String dir = EVAUtils.getMapsFolderPath() + mContext.getString(R.string
						.storage_path_detailed_maps) + idsArray[0] + ".pdf";
				deleteSingleFile(new File(dir));

				//delete from db
				DbFDDetailedMap dbDetailedMap = helper.getDao(DbFDDetailedMap.class).queryBuilder().where().eq("id", idsArray[0]).queryForFirst();
				if (dbDetailedMap != null) {
					List<DbMapPosition> mapPositions = mapPositionDAO.queryBuilder().where().eq("detailed_map_id", dbDetailedMap).query();
					mapPositionDAO.delete(mapPositions);

					helper.deleteEntityById(DbFDDetailedMap.class, dbDetailedMap.id);
				}
			}
			helper.deleteEntityById(DbFireDepartmentPlan.class, id);
		} catch (Throwable th) {
			LogWrapper.e(TAG, "delete docs", th);
		}
	}

	/**
	 * The boolean result of delete is not checked, so a file that cannot be removed goes
	 * unreported. Only thrown errors are logged.
	 */
	public final void deleteSingleFile(File fileToDelete) {
		try {
			if (fileToDelete != null && fileToDelete.exists()) {
				fileToDelete.delete();
			}
		} catch (Throwable th) {
			LogWrapper.e(TAG, "deleteFile", th);
		}
	}

	/**
	 * Removes children depth-first before the folder itself, because delete only removes empty
	 * directories. A plain file passed in is deleted directly. A null or missing path is ignored.
	 */
	public final void deleteFolderAndContent(File folder) {
		if (folder != null && folder.exists()) {
			if (folder.isDirectory()) {
				for (File f : folder.listFiles()) {
					deleteFolderAndContent(f);
				}
			}
			folder.delete();
		}
	}

	/**
	 * Loads the sector of class c by server id. If it exists, every map entry whose columnName
	 * equals the sector's linking id is deleted, then the sector. For a building sector this
	 * removes all entries in that column, including those that also name alarm or room sectors. A
	 * missing sector leaves the map entries alone.
	 */
	public final void deleteSectorWithRelations(EVADatabaseHelper helper, Class c, String columnName,
										   String entityId) throws
			SQLException {
		AbsSector sector = (AbsSector) helper.queryEntityForId
				(c, entityId);
		if (sector != null) {
			DeleteBuilder deleteBuilder = helper.getDao
					(DbSectorsMapEntry.class).deleteBuilder();
			deleteBuilder.where().eq(columnName,
					sector.getLinkingId());
			deleteBuilder.delete();
			helper.deleteEntityById(c, entityId);
		}
	}
}
