/*
 * Converts server response and request models into the app's ORMLite database entities and back,
 * for alarms, evacuations, users, contacts, sectors, maps, tasks, documents and settings. Instance
 * methods resolve localized texts through the locale and the optional location settings held by
 * the converter. Several methods also read or write the database through the helper while
 * converting: they look up cached users, alarm types and options, and they create coordinate rows.
 * For an external alarm, the base alarm is built first and then merged with any stored alarm of
 * the same id, so local read, sound and participation state survive a refresh. The static helpers
 * need no instance and no localization.
 */
package com.gardevo.eva.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHeartbeatConfig;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.DbInfoItemAnswer;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbResponsibility;
import com.gardevo.eva.database.model.DbRole;
import com.gardevo.eva.database.model.DbSectorInsider;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.DbUserNotificationSettings;
import com.gardevo.eva.database.model.DbUserResponsibilities;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;
import com.gardevo.eva.database.model.documents.DbDocumentFile;
import com.gardevo.eva.database.model.documents.DbDocumentGroup;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.external.NotDbExternalContactsListDescriptor;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.maps.DbFDDetailedMap;
import com.gardevo.eva.database.model.maps.DbFireDepartmentPlan;
import com.gardevo.eva.database.model.maps.DbRouteMap;
import com.gardevo.eva.database.model.outgoing.AbsAlarmCreate_AssociatedIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_AlarmLevelIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_AlarmSectorIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_Attachment;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_BuildingSectorIds;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_InfoItem;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate_RoomSectorIds;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbRoomSector;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskList;
import com.gardevo.eva.database.model.visitor.DbVisitor;
import com.gardevo.eva.network.model.i18n.I18nArray;
import com.gardevo.eva.network.model.i18n.I18nString;
import com.gardevo.eva.network.model.request.NetAlarmAttachment;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetAlarmFlags;
import com.gardevo.eva.network.model.request.NetPushScheduleDays;
import com.gardevo.eva.network.model.request.NetUserUpdate;
import com.gardevo.eva.network.model.response.NetParticipationOption;
import com.gardevo.eva.network.model.response.NetResponsibility;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.network.model.response.alarm.NetAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetAlarmInfoItemAnswer;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevel;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelHistory;
import com.gardevo.eva.network.model.response.alarm.NetAlarmStatus;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMember;
import com.gardevo.eva.network.model.response.alarm.NetAlarmType;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsConfirmation;
import com.gardevo.eva.network.model.response.alarm.NetAttachment;
import com.gardevo.eva.network.model.response.alarm.NetExternalAlarmInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetInfoItem;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemOutgoing;
import com.gardevo.eva.network.model.response.alarm.NetInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.NetRBAC;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmEncapsulated;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmLocation;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalContactLists;
import com.gardevo.eva.network.model.response.company.NetLocation;
import com.gardevo.eva.network.model.response.company.NetLocationSettings;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactsListDescriptor;
import com.gardevo.eva.network.model.response.dictionaries.NetRole;
import com.gardevo.eva.network.model.response.documents.NetDocumentFile;
import com.gardevo.eva.network.model.response.documents.NetDocumentGroup;
import com.gardevo.eva.network.model.response.evacuation_process.EvacuationOrigin;
import com.gardevo.eva.network.model.response.evacuation_process.EvacuationSector;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuation;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationPersons;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeat;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatConfig;
import com.gardevo.eva.network.model.response.maps.NetFDDetailedMap;
import com.gardevo.eva.network.model.response.maps.NetFireDepartmentPlan;
import com.gardevo.eva.network.model.response.maps.NetRoutMap;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSector;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSector;
import com.gardevo.eva.network.model.response.sectors.NetRoomSector;
import com.gardevo.eva.network.model.response.tasks.NetTaskItem;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskList;
import com.gardevo.eva.network.model.response.user.NetSectorInsider;
import com.gardevo.eva.network.model.response.user.NetUser;
import com.gardevo.eva.network.model.response.user.NetUserSettings;
import com.gardevo.eva.network.model.response.user.NetVisitor;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.files.FileUtils;
import com.j256.ormlite.dao.BaseDaoImpl;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only the helper, the locale and the location settings; every conversion builds new objects
 * from its arguments plus database lookups, so one instance can be reused for many calls.
 */
public class ModelConverter {
	public static final String TAG = "ModelConverter";
	
	/**
	 * Optional source of the fallback and default languages used by getLocalizedString and
	 * getLocalizedArray; when null, those two lookup steps are skipped and only the device
	 * language and the I18n object's own default are tried.
	 */
	public DbLocationSettings locationSettings;
	/**
	 * Its language code is the first key tried when localizing, so it must be non-null before any
	 * method that calls getLocalizedString or getLocalizedArray runs.
	 */
	public final Locale locale;
	/**
	 * Every DAO lookup and coordinate insert in the instance methods goes through this helper;
	 * getContactFromNetUser and locationFromNetworkObject use the application's helper instead.
	 */
	public final EVADatabaseHelper helper;
	
	/**
	 * Still uses the application's locale; it only omits location settings, so localization falls
	 * back directly from the device language to the I18n object's default.
	 */
	public static ModelConverter getNotLocalizableInstance() {
		return getLocalizableInstance(null);
	}
	
	/**
	 * Snapshots the application's current location settings at construction; later changes reach
	 * this converter only through setLocationSettings.
	 */
	public static ModelConverter getLocalizableInstance() {
		return new ModelConverter(EVApplication.mInstance.getDatabaseHelper(), EVApplication.mInstance.locale(), EVApplication.mInstance.getLocationSettings());
	}

	/**
	 * locSet may be null, which disables the fallback and default language steps during
	 * localization.
	 */
	public static ModelConverter getLocalizableInstance(DbLocationSettings locSet) {
		EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
		Locale locale = EVApplication.mInstance.locale();
		return new ModelConverter(helper, locale, locSet);
	}
	
	/**
	 * Performs no null checks; a null helper fails only when a method that queries the database is
	 * called.
	 */
	public ModelConverter(EVADatabaseHelper helper, Locale locale, DbLocationSettings locSet) {
		this.helper = helper;
		this.locationSettings = locSet;
		this.locale = locale;
	}

	/**
	 * Static, so no localization is applied; besides copying fields, it downloads the location
	 * logo to local storage and resets the application's cached logo image as a side effect of
	 * conversion.
	 */
	public static DbLocation locationFromNetworkObject(NetLocation source) {
		DbLocation dbLocation = new DbLocation();

		// Settings are copied only when the server sent them; otherwise dbLocation.settings keeps
		// the entity's default value.
		if (source.settings != null) {
			DbLocationSettings dbSettings = new DbLocationSettings();
			dbSettings.setEnabledAlarmIntensity(source.settings.enabledAlarmIntensity);
			dbSettings.setFallbackLanguage(source.settings.fallbackLanguage);
			dbSettings.setDefaultLanguage(source.settings.defaultLanguage);
			dbSettings.setMachineTranslation(source.settings.machineTranslation);
			dbSettings.setAlarmArchiveAge(source.settings.archiveAlarmsAge);

			NetLocationSettings netSettings = source.settings;
			dbSettings.guestEmergencyPhone = netSettings.guestEmergencyPhone;
			dbSettings.guestGeofenceCheck = netSettings.guestGeofenceCheck;
			dbSettings.geofenceRadius = netSettings.geofenceRadius;
			dbSettings.selfManagement = netSettings.selfManagement;
			dbSettings.telcoUrl = netSettings.telcoUrl;
			dbSettings.telcoAccountId = netSettings.telcoAccountId;
			dbSettings.telcoApiKey = netSettings.telcoApiKey;
			dbLocation.settings = dbSettings;
		}

		// Each module flag is true when its license name appears in the list, matched exactly and
		// case-sensitively; for example, modules ["sms", "guard_tours"] set hasSMSModule and
		// hasPatrolRoundModule and leave the other nine flags false.
		if (source.licenses != null && source.licenses.modules != null) {
			List<String> modules = source.licenses.modules;
			dbLocation.hasVoiceModule = modules.contains("voice");
			dbLocation.hasSMSModule = modules.contains("sms");
			dbLocation.hasSOSModule = modules.contains("sos");
			dbLocation.hasEvacuationModule = modules.contains("evacuation");
			dbLocation.hasHeartbeatModule = modules.contains("heartbeat");
			dbLocation.hasVisitorModule = modules.contains("visitors");
			dbLocation.hasPatrolRoundModule = modules.contains("guard_tours");
			dbLocation.hasInterventionService = modules.contains("intervention_service");
			dbLocation.hasAnnouncementsModule = modules.contains("announcements");
			dbLocation.hasMachineTranslation = modules.contains("machine_translation");
			dbLocation.hasConferenceCall = modules.contains("conference_calls");
		} else {
			dbLocation.hasSMSModule = false;
			dbLocation.hasVoiceModule = false;
			dbLocation.hasSOSModule = false;
			dbLocation.hasEvacuationModule = false;
			dbLocation.hasHeartbeatModule = false;
			dbLocation.hasInterventionService = false;
			dbLocation.hasAnnouncementsModule = false;
			dbLocation.hasVisitorModule = false;
			dbLocation.hasPatrolRoundModule = false;
			dbLocation.hasMachineTranslation = false;
			dbLocation.hasConferenceCall = false;
		}

		// The id must be assigned before the logo URL and file path are built below, because both
		// embed it.
		dbLocation.id = source.id;

		// download the location logo into the maps folder
		String logoUrl = EVApplication.mInstance.getConnection().getTasEndpoint() + "/files/locations/" + dbLocation.id + "/logo";
		// The logo is stored as <maps folder>/<location id>.jpg, so a newer download for the same
		// location overwrites the previous file.
		String logoPath = EVAUtils.getMapsFolderPath() + "/" + dbLocation.id + ".jpg";
		// Creates the maps folder if needed so the download target can be written; the boolean
		// result is ignored, and an already existing folder is fine.
		new File(EVAUtils.getMapsFolderPath() + "/").mkdirs();
		// logoPath is kept only when the load reports success; a failed download stores null so no
		// stale or missing file is referenced.
		dbLocation.logoPath = new MapsController().loadMap(logoUrl, logoPath, true).success ? logoPath : null;
		// Runs whether or not the download succeeded, so the cached logo image is refreshed from
		// the new logoPath either way.
		EVApplication.mInstance.resetLogoImage(true);

		dbLocation.name = source.name;
		dbLocation.namespace = source.namespace;
		dbLocation.company = source.company;
		// Latitude and longitude are optional; without coordinates both keep the entity's
		// defaults.
		if (source.coordinates != null) {
			dbLocation.latitude = source.coordinates.latitude;
			dbLocation.longitude = source.coordinates.longitude;
		}

		return dbLocation;
	}

	/**
	 * Groups the origin external ids by each evacuation's pending status into one
	 * NetEvacuationPersons per status; for example, statuses A, A, B with ids x, y, z give {A: [x,
	 * y], B: [z]}. The map is raw, and a null pending status becomes a valid HashMap key.
	 */
	public static Map extractEvacuationIds(List<DbEvacuation> evacuations) {
		Map personsByStatus = new HashMap<>();
		for (DbEvacuation evacuation : evacuations) {
			NetEvacuationPersons persons = (NetEvacuationPersons) personsByStatus.get(evacuation.pendingEvacuationStatus);
			if (persons == null) {
				persons = new NetEvacuationPersons();
				personsByStatus.put(evacuation.pendingEvacuationStatus, persons);
			}
			persons.add(evacuation.originExtId);
		}
		return personsByStatus;
	}

	/**
	 * Groups evacuations by their parent alarm's _id, and each evacuation's alarm must be
	 * non-null; for example, alarm ids 5, 5, 7, 5 give {5: [e1, e2, e4], 7: [e3]}.
	 */
	public static Map<Integer, List<DbEvacuation>> decomposeEvacuationsByParentAlarm(List<DbEvacuation> evacuations) {
		Map<Integer, List<DbEvacuation>> evacuationsByAlarm = new HashMap<>();
		// -1 is a sentinel meaning "no previous alarm", so the first element normally triggers a
		// map lookup.
		int lastAlarmId = -1;
		List<DbEvacuation> alarmEvacuations = null;
		for (DbEvacuation evacuation : evacuations) {
			int alarmId = evacuation.alarm._id;
			// The map is consulted only when the alarm id changes from the previous element, so
			// runs of the same alarm reuse the current list; unsorted input still works because an
			// existing list is fetched again, as e4 in the example above.
			if (alarmId != lastAlarmId) {
				alarmEvacuations = evacuationsByAlarm.get(alarmId);
				if (alarmEvacuations == null) {
					alarmEvacuations = new ArrayList<>();
				}
				evacuationsByAlarm.put(alarmId, alarmEvacuations);
				lastAlarmId = alarmId;
			}
			if (alarmEvacuations != null) {
				alarmEvacuations.add(evacuation);
			}
		}
		return evacuationsByAlarm;
	}

	/**
	 * Copies the contact fields one to one; fromUser is not assigned, so it keeps DbContact's
	 * default.
	 */
	public static DbContact convertTelcoMemberToContact(NetAlarmTelcoMember member) {
		DbContact dbContact = new DbContact();
		dbContact.id = member.id;
		dbContact.email = member.email;
		dbContact.phone = member.phone;
		dbContact.title = member.title;
		dbContact.company = member.company;
		dbContact.companyName = member.companyName;
		dbContact.locationName = member.locationName;
		dbContact.cell = member.cell;
		dbContact.position = member.position;
		dbContact.department = member.department;
		dbContact.firstName = member.firstName;
		dbContact.lastName = member.lastName;
		dbContact.additionalInformation = member.additionalInfo;
		return dbContact;
	}

	/**
	 * A null argument is ignored, so settings cannot be cleared through this setter once set; each
	 * accepted value is logged at warning level.
	 */
	public void setLocationSettings(DbLocationSettings locSet) {
		if(locSet != null) {
			LogWrapper.w(TAG, "setLocationSettings: "+locSet);
			this.locationSettings = locSet;
		}
	}
	
	/**
	 * Turns an alarm-creation request into a pending local DbAlarmCreate; info items, level and
	 * sector ids and attachments are not copied here.
	 */
	public DbAlarmCreate fromNetworkObject(NetAlarmCreate source) {
		DbAlarmCreate created = new DbAlarmCreate();

		// The local id is the current epoch milliseconds as a decimal string, for example
		// 1700000000123 becomes "1700000000123"; two creations in the same millisecond get the
		// same id.
		created.id = "" + System.currentTimeMillis();
		created.alarmTypeId = source.alarmTypeId;
		created.alarmIntensity = source.alarmIntensity;
		created.currentStatus = source.currentStatus;
		created.alarmMessage = source.alarmMessage;
		created.alarmTitle = source.title;
					
		if (source.coordinates != null) {
			// Finds or inserts a matching coordinates row through convertAlarmCoordinates, so this
			// conversion can write to the database, and it yields null if that lookup fails.
			created.alarmCoordinates = convertAlarmCoordinates(source.coordinates);
		}

		created.setESPADetectorId(source.getESPADetectorId());
		// Uses EVAUtils.getCurrentTime rather than System.currentTimeMillis, so dateCreated and
		// the id above may come from different clocks.
		created.dateCreated = new Date(EVAUtils.getCurrentTime());
		created.isFromHeartBeat = source.isFromHeartbeat;
		// A missing flags object means no e-mail is requested.
		created.sendEmail = source.flags != null && source.flags.sendEmail;

		return created;
	}

	/**
	 * Deduplicates coordinates: it returns an existing row whose latitude, longitude, accuracy and
	 * updatedAt all match, and otherwise inserts a new row. Any failure, including a null
	 * argument, is logged and yields null, so callers must accept a missing result.
	 */
	public final DbAlarmCoordinates convertAlarmCoordinates(NetAlarmCoordinates src) {
		DbAlarmCoordinates target = null;
		try {
			EVABaseDaoImpl coordinatesDao = (EVABaseDaoImpl) helper.getDao(DbAlarmCoordinates.class);
			target = (DbAlarmCoordinates) coordinatesDao.queryBuilder().where().eq("latitude", src.latitude).and().eq("longitude", src.longitude).and().eq("accuracy", src.accuracy).and()
					.eq("updatedAt", src.updatedAt).queryForFirst();
			if (target == null) {
				target = new DbAlarmCoordinates(src.latitude, src.longitude, src.accuracy, src.updatedAt);
				coordinatesDao.create(target);
			}
		} catch (Throwable e) {
			LogWrapper.e(TAG, "sql", e);
		}
		return target;
	}
	
	/**
	 * Name and description are resolved through getLocalizedString, so they depend on the
	 * converter's locale and location settings.
	 */
	public DbRole fromNetworkObject(NetRole source) {
		DbRole role = new DbRole();
		role.id = source.id;
		role.name = getLocalizedString(source.name);
		role.description = getLocalizedString(source.descr);
		
		return role;
	}

	/**
	 * Both netEvacuation.origin and netEvacuation.sector must be non-null, since they are
	 * dereferenced without checks. The linked user is looked up only for user-kind origins and
	 * stays null if that user is not cached locally.
	 */
	public DbEvacuation fromNetworkObject(NetEvacuation netEvacuation, DbAlarm dbAlarm) throws SQLException {
		DbEvacuation evacuation = new DbEvacuation();
		DbUser dbUser = null;

		BaseDaoImpl userDao = (EVABaseDaoImpl) helper.getDao(DbUser.class);
		evacuation.alarm = dbAlarm;

		if (netEvacuation.origin.isKindUser()) {
			dbUser = (DbUser) userDao.queryBuilder().where().eq("id", netEvacuation.origin.id).queryForFirst();
			evacuation.user = dbUser;
		}

		evacuation.id = netEvacuation.id;
		evacuation.firstName = netEvacuation.firstName;
		evacuation.lastName = netEvacuation.lastName;
		evacuation.department = netEvacuation.department;
		evacuation.position = netEvacuation.position;
		// Builds one text for filtering; Java string concatenation inserts "null" for any missing
		// part, for example "Anna null Sales null".
		evacuation.searchText = evacuation.firstName + " " + evacuation.lastName + " " + evacuation.department + " " + evacuation.position;
		// The server's status number is used directly as an index into the enum's declaration
		// order, so 0 maps to the first constant and a number at or above the constant count
		// throws ArrayIndexOutOfBoundsException.
		evacuation.evacuationStatus = DbEvacuation.EvacuationStatus.values()[netEvacuation.evacuationStatus];

		final EvacuationOrigin origin = netEvacuation.origin;
		evacuation.originKind = origin.kind;
		evacuation.originId = origin.id;
		evacuation.originExtId = origin.extId;

		final EvacuationSector sector = netEvacuation.sector;
		evacuation.sectorKind = sector.kind;
		evacuation.sectorId = sector.id;

		evacuation.evacuatedBy = netEvacuation.evacuatedBy;
		evacuation.evacuatedAt = netEvacuation.evacuatedAt;

		return evacuation;
	}

	/**
	 * Builds the storable bundle for an alarm received from another location: the base DbAlarm
	 * comes from fromExternalNetworkObject, is adjusted for external use, merged with any stored
	 * alarm of the same id, and the encapsulated sub-entities are kept as JSON strings.
	 * source.externalEncapsulatedEntities must be non-null.
	 */
	public DbExternalAlarmBundle fromNetworkObject(NetExternalAlarmGet source) throws SQLException {
		DbExternalAlarmBundle dbEAB = new DbExternalAlarmBundle();
		
		// The base alarm has to exist first because the steps below overwrite several of its
		// fields, including alarmType and initiator.
		DbAlarm dbAlarm = fromExternalNetworkObject(source);
		dbEAB.id = source.id;
		
		NetExternalAlarmEncapsulated encapsulatedEntities = source.externalEncapsulatedEntities;
		
		if (encapsulatedEntities.sourceOrigin != null) {
			NetExternalAlarmLocation sourceOrigin = encapsulatedEntities.sourceOrigin;
			dbEAB.sourceOriginId = sourceOrigin.id;
			dbEAB.sourceOriginName = sourceOrigin.name;
			dbEAB.sourceOriginNamespace = sourceOrigin.namespace;
			
			// The source location's name and namespace are shown on the alarm itself, not just on
			// the bundle.
			dbAlarm.locationName = dbEAB.sourceOriginName;
			dbAlarm.locationNamespace = dbEAB.sourceOriginNamespace;
		}
		
		// The alarm type object and initiator resolved by the base conversion are discarded; the
		// denormalized type id, icon, name and prioKey keep their base values unless the
		// encapsulated alarm type below replaces them.
		dbAlarm.isExternal = true;
		dbAlarm.alarmType = null;
		dbAlarm.initiator = null;

		dbAlarm.externalCanUpdate = source.canUpdate;
		dbAlarm.externalCanViewRecipients = source.externalCanViewRecipients;
		
		if (encapsulatedEntities.alarmType != null) {
			dbAlarm.alarmTypeId = encapsulatedEntities.alarmType.id;
			dbAlarm.alarmTypeIcon = encapsulatedEntities.alarmType.icon;
			dbAlarm.alarmTypeName = getLocalizedString(encapsulatedEntities.alarmType.name);
			dbAlarm.prioKey = encapsulatedEntities.alarmType.prioKey;
			// Marks the alarm as sector-based when the encapsulated type lists at least one
			// building id; a null or empty list gives false.
			dbAlarm.hasSectorStructure = (encapsulatedEntities.alarmType.buildingIds != null && encapsulatedEntities.alarmType.buildingIds.length != 0) ? true : false;
		}
		
		if (source.coordinates != null) {
			EVABaseDaoImpl coordinatesDao = (EVABaseDaoImpl) helper.getDao(DbAlarmCoordinates.class);
			// Unlike convertAlarmCoordinates, only latitude and longitude are matched here, so an
			// existing row keeps its own accuracy and updatedAt.
			DbAlarmCoordinates dbAlarmCoordinates = (DbAlarmCoordinates) coordinatesDao.queryBuilder().where().eq("latitude", source.coordinates.latitude).and().eq("longitude", source.coordinates.longitude)
					.queryForFirst();
			if (dbAlarmCoordinates == null) {
				dbAlarmCoordinates = new DbAlarmCoordinates(source.coordinates.latitude, source.coordinates.longitude, source.coordinates.accuracy, source.coordinates.updatedAt);
				coordinatesDao.create(dbAlarmCoordinates);
			}
			dbAlarm.coordinates = dbAlarmCoordinates;
		}
		
		// Looks up the stored alarm with the same server id to decide between first-time defaults
		// and carrying over the local state.
		DbAlarm dbAlarmExists = helper.getDao(DbAlarm.class).queryBuilder().where().eq("id", dbAlarm.id).queryForFirst();
		if (dbAlarmExists == null) {
			// A first-seen alarm starts as NEW, unread and with loud sound.
			dbAlarm.subState = DbAlarm.SubState.NEW;
			dbAlarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.NOT_READ;
			dbAlarm.alarmSoundState = DbAlarm.AlarmSoundState.LOUD;
		} else {
			dbAlarm.gotPush = dbAlarmExists.gotPush;
			dbAlarm.participationRequested = dbAlarmExists.participationRequested;
			dbAlarm.alarmParticipationOptionId = dbAlarmExists.alarmParticipationOptionId;
			dbAlarm.atomicId = dbAlarmExists.atomicId;
			// Both updatedAt values must be non-null. A changed server timestamp marks the alarm
			// UPDATED; an equal one keeps the stored sub-state, so reconverting an unchanged alarm
			// does not flag it again.
			if (dbAlarmExists.updatedAt.getTime() != dbAlarm.updatedAt.getTime()) {
				dbAlarm.subState = DbAlarm.SubState.UPDATED;
			} else {
				dbAlarm.subState = dbAlarmExists.subState;
			}
			dbAlarm.detailsViewed = dbAlarmExists.detailsViewed;
			dbAlarm.interventionState = dbAlarmExists.interventionState;
			dbAlarm.firstUserCoordinate = dbAlarmExists.firstUserCoordinate;

			dbAlarm.sectorCoordinates = dbAlarmExists.sectorCoordinates;
			dbAlarm.confirmed = dbAlarmExists.confirmed;

			// While the alarm is not active the stored read confirmation state is kept; an active
			// alarm is reset to NOT_READ on every conversion.
			if (!dbAlarm.isActive()) {
				dbAlarm.alarmReadConfirmationState = dbAlarmExists.alarmReadConfirmationState;
			} else {
				dbAlarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.NOT_READ;
			}

			dbAlarm.alarmSoundState = dbAlarmExists.alarmSoundState;
		}

		// The bundle holds the same alarm object, so the counts and names assigned below are
		// visible through dbEAB.alarm as well.
		dbEAB.alarm = dbAlarm;

		// The first building sector's name becomes the alarm's location text; sector counts are
		// set only when alarm sectors are also present, and then source.alarmSectorIds and
		// source.roomSectorIds must be non-null.
		if (encapsulatedEntities.buildingSectors != null && !encapsulatedEntities.buildingSectors.isEmpty()) {
			dbAlarm.location = encapsulatedEntities.buildingSectors.get(0).name;

			if (encapsulatedEntities.alarmSectors != null && !encapsulatedEntities.alarmSectors.isEmpty()) {
				dbAlarm.alarmSectorsCount = source.alarmSectorIds.size();
				dbAlarm.roomSectorsCount = source.roomSectorIds.size();

				// A single sector's name is stored for direct display; for example, one alarm
				// sector id gives singleAlarmSectorName, while two leave it unset. With exactly
				// one room sector id, encapsulatedEntities.roomSectors must be non-null and
				// non-empty.
				if (dbAlarm.alarmSectorsCount == 1) {
					dbAlarm.singleAlarmSectorName = encapsulatedEntities.alarmSectors.get(0).name;
				}
				if (dbAlarm.roomSectorsCount == 1) {
					dbAlarm.singleRoomSectorName = encapsulatedEntities.roomSectors.get(0).name;
				}
			}
		}
		
		// The TypeTokens below carry the generic element types so each list is serialized as a
		// typed JSON array; empty or missing lists leave their serialized field unassigned.
		Gson gson = WebServicesFactory.getBaseGson();
		if (encapsulatedEntities.alarmLevels != null && !encapsulatedEntities.alarmLevels.isEmpty()) {
			Type listType = new TypeToken<List<NetAlarmLevel>>() {
			}.getType();
			dbEAB.alarmLevelsListSerialized = gson.toJson(encapsulatedEntities.alarmLevels, listType);
		}
		
		if (source.alarmLevelHistoryList != null && !source.alarmLevelHistoryList.isEmpty()) {
			Type historyListType = new TypeToken<List<NetAlarmLevelHistory>>() {
			}.getType();
			dbEAB.alarmLevelsHistoryListSerialized = gson.toJson(source.alarmLevelHistoryList, historyListType);
		}
		
		if (encapsulatedEntities.alarmType != null) {
			dbEAB.alarmTypeSerialized = gson.toJson(encapsulatedEntities.alarmType);
		}
		
		if (encapsulatedEntities.participationOptions != null) {
			dbEAB.participationOptionsSerialized = gson.toJson(encapsulatedEntities.participationOptions);
		}
		
		if (encapsulatedEntities.contactsLists != null && !encapsulatedEntities.contactsLists.isEmpty()) {
			Type contactsListsType = new TypeToken<List<NetExternalContactLists>>() {
			}.getType();
			dbEAB.contactListsSerialized = gson.toJson(encapsulatedEntities.contactsLists, contactsListsType);
			
			// Counts only contact lists that reach at least one user, insider or contact; for
			// example, counts (0,0,0), (2,0,0) and (0,1,0) give 2.
			dbAlarm.contactListsCount = 0;
			for (NetExternalContactLists nXCL : encapsulatedEntities.contactsLists) {
				if (nXCL.usersCount != 0 || nXCL.insiderCount != 0 || nXCL.contactsCount != 0) {
					dbAlarm.contactListsCount += 1;
				}
			}
		} else {
			dbAlarm.contactListsCount = 0;
		}
		
		if (encapsulatedEntities.taskList != null && !encapsulatedEntities.taskList.isEmpty()) {
			final Type taskListType = new TypeToken<List<NetTaskItemsList>>() {
			}.getType();
			dbEAB.taskListsSerialized = gson.toJson(encapsulatedEntities.taskList, taskListType);

			try {
				for (NetTaskItemsList list : encapsulatedEntities.taskList) {
					// Adds one per task list with tasks on top of the value taskListsCount already
					// holds; for example, tasksCount values 3, 0 and 5 add 2.
					if (list.tasksCount != 0) {
						dbAlarm.taskListsCount += 1;
					}
				}
			} catch (Throwable e) {
				LogWrapper.e(TAG, "SQL", e);
			}
		} else {
			dbAlarm.taskListsCount = 0;
		}
		
		if (encapsulatedEntities.infoItems != null && !encapsulatedEntities.infoItems.isEmpty()) {
			final Type infoItemsListType = new TypeToken<List<NetExternalAlarmInfoItem>>() {
			}.getType();
			// Stores the encapsulated info item definitions; the alarm's own info items list from
			// the source is stored separately in infoItemsSerialized below.
			dbEAB.infoItemsAllSerialized = gson.toJson(encapsulatedEntities.infoItems, infoItemsListType);
		}
		
		// The whole encapsulated block is serialized with the application's Gson rather than the
		// base Gson used for the individual lists above.
		String encapsulatedJson = EVApplication.mInstance.getGson().toJson(encapsulatedEntities);
		dbEAB.encapsulatedEntriesSerialized = encapsulatedJson;
		
		if (source.infoItemsList != null && !source.infoItemsList.isEmpty()) {
			final Type infoItemsListType = new TypeToken<List<NetAlarmInfoItem>>() {
			}.getType();
			dbEAB.infoItemsSerialized = gson.toJson(source.infoItemsList, infoItemsListType);
		}
		
		if (source.statuses != null && !source.statuses.isEmpty()) {
			final Type statusesListType = new TypeToken<List<NetAlarmStatus>>() {
			}.getType();
			dbEAB.statusesSerialized = gson.toJson(source.statuses, statusesListType);
		}
		
		return dbEAB;
	}

	/**
	 * Builds a DbAlarm from an internal alarm response without saving it. It reads the cached
	 * alarm type and initiator from the database and may restore the alarm type from the
	 * encapsulated entities. The alarm type is resolved before the denormalized type fields are
	 * copied.
	 */
	public DbAlarm fromNetworkObject(NetInternalAlarmGet source) throws SQLException {
		DbAlarm dbAlarm = new DbAlarm();

		dbAlarm.id = source.id;
		dbAlarm.locationId = source.locationId;
		dbAlarm.alarmParticipationState = getParticipateState(source.participate);
		dbAlarm.participationRequested = source.participationRequested;
		dbAlarm.alarmParticipationOptionId = source.participationOptionId;
		// The encapsulated entities are kept as a JSON string; the same string is parsed again
		// below to restore the alarm type.
		dbAlarm.encapsulatedEntitiesJSON = EVApplication.mInstance.getGson().toJson(source.encapsulatedEntitiesJSON);
		dbAlarm.detailsViewed = DbAlarm.DetailsViewedState.NOT_VIEWED;

		dbAlarm.alarmIntensity = source.alarmIntensity;
		dbAlarm.currentStatus = convertAlarmStatus(source.currentStatus);
		dbAlarm.underway = source.underway;
		// Telco access needs a telco block marked active; the state then starts at NONE, and
		// otherwise it is INACTIVE.
		boolean hasTelcoAccess = source.telco != null && source.telco.active;
		dbAlarm.hasTelcoAccess = hasTelcoAccess;
		dbAlarm.telcoState = hasTelcoAccess ? DbAlarm.TelcoState.NONE : DbAlarm.TelcoState.INACTIVE;
		
		// Message and title are trimmed; a null or empty value leaves the field unassigned.
		if (!TextUtils.isEmpty(source.alarmMessage)) {
			dbAlarm.message = source.alarmMessage.trim();
		}

		if (!TextUtils.isEmpty(source.title)) {
			dbAlarm.title = source.title.trim();
		}

		if (source.originator != null) {
			dbAlarm.originatorType = source.originator.type;
		}

		dbAlarm.isArchived = source.isArchived;
		// convertAlarmCategory calls equals on its argument, so source.alarmCategory must be
		// non-null.
		dbAlarm.category = convertAlarmCategory(source.alarmCategory);
		
		BaseDaoImpl userDao = (EVABaseDaoImpl) helper.getDao(DbUser.class);
		BaseDaoImpl alarmTypeDao = (EVABaseDaoImpl) helper.getDao(DbAlarmType.class);
		
		// The cached type is queried first; hasSectorStructure is derived only from this cached
		// type, even when the encapsulated type replaces it below.
		DbAlarmType dbAlarmType = (DbAlarmType) alarmTypeDao.queryBuilder().where().eq("id", source.alarmTypeId).queryForFirst();
		dbAlarm.alarmType = dbAlarmType;
		if (dbAlarmType != null) {
			dbAlarm.hasSectorStructure = (dbAlarmType.buildingIds != null && dbAlarmType.buildingIds.length != 0) ? true : false;
		}
		if (!TextUtils.isEmpty(dbAlarm.encapsulatedEntitiesJSON)) {
			NetAlarmEncapsulated encapsulated = NetAlarmEncapsulated.fromJson(dbAlarm.encapsulatedEntitiesJSON);
			if (encapsulated != null && encapsulated.alarmType != null) {
				// An alarm type embedded in the encapsulated JSON takes precedence over the cached
				// one and is restored through EncapsulatedAlarmEntitiesController.
				dbAlarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, this, encapsulated.alarmType);
			}
		}
		
		// Copies the type's id, icon, name and prioKey onto the alarm so they remain available
		// without loading the type; with no type they stay unassigned.
		if (dbAlarm.alarmType != null) {
			dbAlarm.alarmTypeId = dbAlarm.alarmType.id;
			dbAlarm.alarmTypeIcon = dbAlarm.alarmType.icon;
			dbAlarm.alarmTypeName = dbAlarm.alarmType.name;
			dbAlarm.prioKey = dbAlarm.alarmType.prioKey;
		}

		// The initiator entity is null when that user is not cached locally; initiatorId is stored
		// separately below either way.
		DbUser dbUser = (DbUser) userDao.queryBuilder().where().eq("id", source.initiatorId).queryForFirst();
		dbAlarm.initiator = dbUser;

		dbAlarm.hasMaps = source.hasMaps;
		dbAlarm.initiatorId = source.initiatorId;
		if (source.initiatorInfo != null) {
			dbAlarm.initiatorInfoJSON = EVApplication.mInstance.getGson().toJson(source.initiatorInfo);
			dbAlarm.locationName = source.initiatorInfo.locationName;
			dbAlarm.companyName = source.initiatorInfo.companyName;
			// The initiator name comes from initiatorInfo only when both names are present; for
			// example, first name "Anna" and last name "Berg" give "Anna Berg".
			if (source.initiatorInfo.firstName != null && source.initiatorInfo.lastName != null) {
				dbAlarm.initiatorName = source.initiatorInfo.firstName + " " + source.initiatorInfo.lastName;
			}
		}
		// Falls back to the cached user's names when initiatorInfo gave no name.
		if (dbAlarm.initiatorName == null && dbAlarm.initiator != null) {
			dbAlarm.initiatorName = dbAlarm.initiator.firstName + " " + dbAlarm.initiator.lastName;
		}

		dbAlarm.customAttachmentId = source.hasCustomAttachments();
		dbAlarm.createdAt = source.createdAt;
		dbAlarm.updatedAt = source.updatedAt;
		
		return dbAlarm;
	}

	/**
	 * Builds the base DbAlarm for an external alarm along the same path as the internal
	 * conversion, but without telco state, title, initiator location or company, or custom
	 * attachments, and with the external update and recipient permissions added.
	 */
	public DbAlarm fromExternalNetworkObject(NetExternalAlarmGet source) throws SQLException {
		DbAlarm dbAlarm = new DbAlarm();

		dbAlarm.id = source.id;
		dbAlarm.locationId = source.locationId;
		dbAlarm.alarmParticipationState = getParticipateState(source.participate);
		dbAlarm.participationRequested = source.participationRequested;
		dbAlarm.alarmParticipationOptionId = source.participationOptionId;
		// The external encapsulated entities are serialized here and parsed back below as
		// NetAlarmEncapsulated to restore the alarm type.
		dbAlarm.encapsulatedEntitiesJSON = EVApplication.mInstance.getGson().toJson(source.externalEncapsulatedEntities);
		dbAlarm.detailsViewed = DbAlarm.DetailsViewedState.NOT_VIEWED;

		dbAlarm.alarmIntensity = source.alarmIntensity;
		dbAlarm.currentStatus = convertAlarmStatus(source.currentStatus);
		dbAlarm.underway = source.underway;
		
		if (source.originator != null) {
			dbAlarm.originatorType = source.originator.type;
		}
		
		if (!TextUtils.isEmpty(source.alarmMessage)) {
			dbAlarm.message = source.alarmMessage.trim();
		}

		dbAlarm.category = convertAlarmCategory(source.alarmCategory);
		dbAlarm.isArchived = source.isArchived;
		
		BaseDaoImpl userDao = (EVABaseDaoImpl) helper.getDao(DbUser.class);
		BaseDaoImpl alarmTypeDao = (EVABaseDaoImpl) helper.getDao(DbAlarmType.class);
		
		DbAlarmType dbAlarmType = (DbAlarmType) alarmTypeDao.queryBuilder().where().eq("id", source.alarmTypeId).queryForFirst();
		dbAlarm.alarmType = dbAlarmType;
		if (dbAlarmType != null) {
			dbAlarm.hasSectorStructure = (dbAlarmType.buildingIds != null && dbAlarmType.buildingIds.length != 0) ? true : false;
		}

		if (!TextUtils.isEmpty(dbAlarm.encapsulatedEntitiesJSON)) {
			NetAlarmEncapsulated encapsulated = NetAlarmEncapsulated.fromJson(dbAlarm.encapsulatedEntitiesJSON);
			if (encapsulated != null && encapsulated.alarmType != null) {
				dbAlarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, this, encapsulated.alarmType);
			}
		}
		
		if (dbAlarm.alarmType != null) {
			dbAlarm.alarmTypeId = dbAlarm.alarmType.id;
			dbAlarm.alarmTypeIcon = dbAlarm.alarmType.icon;
			dbAlarm.prioKey = dbAlarm.alarmType.prioKey;
			dbAlarm.alarmTypeName = dbAlarm.alarmType.name;
		}

		DbUser dbUser = (DbUser) userDao.queryBuilder().where().eq("id", source.initiatorId).queryForFirst();
		dbAlarm.initiator = dbUser;

		dbAlarm.hasMaps = source.hasMaps;
		dbAlarm.initiatorId = source.initiatorId;
		if (source.initiatorInfo != null) {
			dbAlarm.initiatorInfoJSON = EVApplication.mInstance.getGson().toJson(source.initiatorInfo);
			if (source.initiatorInfo.firstName != null && source.initiatorInfo.lastName != null) {
				dbAlarm.initiatorName = source.initiatorInfo.firstName + " " + source.initiatorInfo.lastName;
			}
		}
		if (dbAlarm.initiatorName == null && dbAlarm.initiator != null) {
			dbAlarm.initiatorName = dbAlarm.initiator.firstName + " " + dbAlarm.initiator.lastName;
		}

		dbAlarm.createdAt = source.createdAt;
		dbAlarm.updatedAt = source.updatedAt;
		dbAlarm.externalCanUpdate = source.canUpdate;
		dbAlarm.externalCanViewRecipients = source.externalCanViewRecipients;
		
		return dbAlarm;
	}

	/**
	 * Matches the server strings exactly and case-sensitively; an unknown value gives null, and a
	 * null argument throws NullPointerException.
	 */
	public final DbAlarm.Category convertAlarmCategory(String netCategory) {
		if (netCategory.equals("alarm"))
			return DbAlarm.Category.ALARM;
		if (netCategory.equals("info"))
			return DbAlarm.Category.INFO;
		if (netCategory.equals("announcement"))
			return DbAlarm.Category.ANNOUNCEMENT;

		return null;
	}

	/**
	 * Status codes 1 and 2 both map to CONFIRMED, 3 to CANCELLED, 4 to STOPPED and 5 to
	 * AUTOCLOSED; any other code, including 0, gives null.
	 */
	public static DbAlarm.State convertAlarmStatus(int netStatus) {
		switch (netStatus) {
		case 1:
			return DbAlarm.State.CONFIRMED;
		case 2:
			return DbAlarm.State.CONFIRMED;
		case 3:
			return DbAlarm.State.CANCELLED;
		case 4:
			return DbAlarm.State.STOPPED;
		case 5:
			return DbAlarm.State.AUTOCLOSED;
		default:
			return null;
		}
	}

	/**
	 * Converts a status-history entry. resolveInitiator lets callers skip the user query; the
	 * cached user then supplies the entity and, when initiatorInfo is missing, the name.
	 */
	public DbAlarmStatus fromNetworkObject(NetAlarmStatus source, boolean resolveInitiator) throws SQLException {
		DbAlarmStatus dbAlarmStatus = new DbAlarmStatus();

		final DbAlarm.State states[] = DbAlarm.State.values();

		dbAlarmStatus.note = source.note;
		dbAlarmStatus.timestampServer = source.timestampServer;
		// Server status codes start at 1, so code n maps to values()[n - 1], which ties this
		// mapping to the enum's declaration order; code 0 or a code above the constant count
		// throws ArrayIndexOutOfBoundsException.
		dbAlarmStatus.statusNew = states[source.statusNew - 1];
		dbAlarmStatus.statusOld = states[source.statusOld - 1];
		dbAlarmStatus.initiatorId = source.initiatorId;
		if (source.initiatorInfo != null) {
			// Unlike the alarm conversion, no null check is made on the names here, so a missing
			// part appears as "null" in the text.
			dbAlarmStatus.initiatorName = source.initiatorInfo.firstName + " " + source.initiatorInfo.lastName;
			dbAlarmStatus.initiatorInfoJSON = EVApplication.mInstance.getGson().toJson(source.initiatorInfo);
		}
		if (source.initiatorId != null && resolveInitiator) {
			DbUser dbInitiator = helper.queryEntityForId(DbUser.class, source.initiatorId);
			if (dbInitiator != null) {
				dbAlarmStatus.initiator = dbInitiator;
				// The cached user's name is used only when initiatorInfo supplied none, so
				// server-provided names win.
				if (dbAlarmStatus.initiatorName == null) {
					dbAlarmStatus.initiatorName = dbAlarmStatus.initiator.firstName + " " + dbAlarmStatus.initiator.lastName;
				}
			}
		}

		return dbAlarmStatus;
	}

	/**
	 * Only the localized question and sort key are copied.
	 */
	public DbAlarmInfoItem fromNetworkObject(NetAlarmInfoItem source) {
		final DbAlarmInfoItem dbInfoItem = new DbAlarmInfoItem();

		dbInfoItem.question = getLocalizedString(source.question);
		dbInfoItem.sortKey = source.sortKey;

		return dbInfoItem;
	}

	/**
	 * Same mapping as for internal info items, applied to an external info item.
	 */
	public DbAlarmInfoItem fromNetworkObjectToDbAlarmInfoItem(NetExternalAlarmInfoItem source) {
		final DbAlarmInfoItem dbInfoItem = new DbAlarmInfoItem();

		dbInfoItem.question = getLocalizedString(source.question);
		dbInfoItem.sortKey = source.sortKey;

		return dbInfoItem;
	}

	/**
	 * Converts an alarm type with localized name and description. convertAlarmTypeCategory needs a
	 * non-null category.
	 */
	public DbAlarmType fromNetworkObject(NetAlarmType source) {
		DbAlarmType dbAlarmType = new DbAlarmType();

		dbAlarmType.name = getLocalizedString(source.name);
		dbAlarmType.description = getLocalizedString(source.description);
		dbAlarmType.id = source.id;

		dbAlarmType.sortKey = source.sortKey;
		dbAlarmType.shortKey = source.shortKey;
		dbAlarmType.prioKey = source.prioKey;
		dbAlarmType.icon = source.icon;

		dbAlarmType.active = source.active;
		dbAlarmType.category = convertAlarmTypeCategory(source.category);
		dbAlarmType.buildingIds = source.buildingIds;
		// The nested settings block is preferred; without it the flat fields are used, and
		// geoPositionOnCreate is set to false.
		if (source.settings != null) {
			dbAlarmType.foldAlarms = source.settings.foldAlarms;
			dbAlarmType.allowDuplicates = source.settings.allowDuplicates;
			dbAlarmType.gpsTracking = source.settings.gpsTracking;
			dbAlarmType.geoPositionOnCreate = source.settings.geoPositionOnCreate;
		} else {
			dbAlarmType.foldAlarms = source.foldAlarms;
			dbAlarmType.allowDuplicates = source.allowDuplicates;
			dbAlarmType.gpsTracking = source.gpsTracking;
			dbAlarmType.geoPositionOnCreate = false;
		}

		return dbAlarmType;
	}

	/**
	 * Exact, case-sensitive match; unknown values give null and a null argument throws
	 * NullPointerException.
	 */
	public final DbAlarmType.Category convertAlarmTypeCategory(String category) {
		if (category.equals("alarm"))
			return DbAlarmType.Category.ALARM;
		if (category.equals("info"))
			return DbAlarmType.Category.INFO;
		if (category.equals("announcement"))
			return DbAlarmType.Category.ANNOUNCEMENT;
		return null;
	}

	public DbAlarmLevel fromNetworkObject(NetAlarmLevel source) {
		final DbAlarmLevel dbAL = new DbAlarmLevel();

		dbAL.id = source.id;
		dbAL.description = getLocalizedString(source.description);
		dbAL.name = getLocalizedString(source.name);
		dbAL.shortKey = source.shortKey;
		dbAL.sortKey = source.sortKey;

		return dbAL;
	}

	public DbInfoItem fromNetworkObject(NetInfoItem source) {
		final DbInfoItem dbInfoItem = new DbInfoItem();

		dbInfoItem.id = source.id;
		dbInfoItem.name = getLocalizedString(source.question);
		// hintAnswers is set only for a non-empty answer list; otherwise it keeps the entity's
		// default.
		final List<String> answers = getLocalizedArray(source.answers);
		if (answers != null && !answers.isEmpty()) {
			dbInfoItem.hintAnswers = answers.toArray(new String[answers.size()]);
		}
		dbInfoItem.sortKey = source.sortKey;

		return dbInfoItem;
	}

	/**
	 * Unlike the internal variant, hintAnswers is always assigned, as an empty array when there
	 * are no answers; source.getAnswers() must be non-null.
	 */
	public DbInfoItem fromNetworkObjectToDbInfoItem(NetExternalAlarmInfoItem source) {
		final DbInfoItem dbInfoItem = new DbInfoItem();

		dbInfoItem.id = source.id;
		dbInfoItem.name = getLocalizedString(source.question);
		final List<String> listAnswers = new ArrayList<String>();
		
		for (NetAlarmInfoItemAnswer answer: source.getAnswers()) {
			listAnswers.add(answer.answer);
		}
		
		dbInfoItem.hintAnswers = listAnswers.toArray(new String[listAnswers.size()]);
		dbInfoItem.sortKey = source.sortKey;

		return dbInfoItem;
	}

	public DbBuildingSector fromNetworkObject(NetBuildingSector source) {
		final DbBuildingSector dbBuildingSector = new DbBuildingSector();
		dbBuildingSector.id = source.id;
		dbBuildingSector.name = source.name;
		dbBuildingSector.description = source.description;
		dbBuildingSector.fdpID = source.fdpID;
		// Gson deserializes a JSON object into an Object-typed field as a LinkedTreeMap and JSON
		// numbers as Double, hence the casts; both latitude and longitude keys must be present.
		// Sectors without such coordinates get none.
		if(source.coordinates instanceof LinkedTreeMap) {
			DbAlarmCoordinates coordinates = new DbAlarmCoordinates(((Double)((LinkedTreeMap) source.coordinates).get("latitude")).doubleValue(), ((Double) ((LinkedTreeMap) source.coordinates).get("longitude")).doubleValue());
			try {
				// A failed save is only printed; the unsaved coordinates are still attached to the
				// sector.
				helper.getDao(DbAlarmCoordinates.class).createOrUpdate(coordinates);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbBuildingSector.sectorCoordinates = coordinates;
		}

		dbBuildingSector.sortKey = source.sortKey;
		dbBuildingSector.updatedAt = source.updatedAt;
		dbBuildingSector.shortKey = source.shortKey;

		return dbBuildingSector;
	}

	public DbAlarmSector fromNetworkObject(NetAlarmSector source) {
		final DbAlarmSector dbAlarmSector = new DbAlarmSector();
		dbAlarmSector.id = source.id;
		dbAlarmSector.name = source.name;
		dbAlarmSector.description = source.description;
		dbAlarmSector.floor = source.floor;
		dbAlarmSector.updatedAt = source.updatedAt;
		dbAlarmSector.sortKey = source.sortKey;
		// Same coordinate handling as for building sectors.
		if(source.coordinates instanceof LinkedTreeMap) {
			DbAlarmCoordinates coordinates = new DbAlarmCoordinates(((Double)((LinkedTreeMap) source.coordinates).get("latitude")).doubleValue(), ((Double) ((LinkedTreeMap) source.coordinates).get("longitude")).doubleValue());
			try {
				helper.getDao(DbAlarmCoordinates.class).createOrUpdate(coordinates);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbAlarmSector.sectorCoordinates = coordinates;
		}
		return dbAlarmSector;
	}

	public DbRoomSector fromNetworkObject(NetRoomSector source) {
		final DbRoomSector dbRoomSector = new DbRoomSector();
		dbRoomSector.id = source.id;
		dbRoomSector.name = source.name;
		dbRoomSector.description = source.description;
		dbRoomSector.updatedAt = source.updatedAt;
		dbRoomSector.sortKey = source.sortKey;
		dbRoomSector.floor = source.floor;
		dbRoomSector.sectorNumber = source.sectorNumber;

		// Same coordinate handling as for building sectors.
		if(source.coordinates instanceof LinkedTreeMap) {
			DbAlarmCoordinates coordinates = new DbAlarmCoordinates(((Double)((LinkedTreeMap) source.coordinates).get("latitude")).doubleValue(), ((Double) ((LinkedTreeMap) source.coordinates).get("longitude")).doubleValue());
			try {
				helper.getDao(DbAlarmCoordinates.class).createOrUpdate(coordinates);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			dbRoomSector.sectorCoordinates = coordinates;
		}
		return dbRoomSector;
	}

	/**
	 * Copies only the info item id and answer.
	 */
	public DbAlarmCreate_InfoItem fromNetworkObject(NetInfoItemOutgoing source) {
		final DbAlarmCreate_InfoItem outgoingItem = new DbAlarmCreate_InfoItem();
		outgoingItem.id = source.id;
		outgoingItem.answer = source.answer;
		
		return outgoingItem;
	}

	public DbInfoItemAnswer fromNetworkObject(NetAlarmInfoItemAnswer source) {
		final DbInfoItemAnswer answer = new DbInfoItemAnswer();

		answer.answer = source.answer;
		answer.timestamp = source.timestamp;
		answer.userId = source.userId;
		// source.userInfo must be non-null; the full user info is also kept as JSON next to the
		// joined name.
		answer.userFullName = source.userInfo.firstName + " " + source.userInfo.lastName;
		answer.jsonInitiatorInfo = EVApplication.mInstance.getGson().toJson(source.userInfo);
		
		return answer;
	}

	/**
	 * Builds the upload request for a pending alarm: scalar fields, coordinates re-read from the
	 * database, the ids from the lazy collections, and attachments read from disk and
	 * Base64-encoded. context is used only for MIME type detection, and src.attachments must be
	 * non-null.
	 */
	public NetAlarmCreate fromDatabaseObject(DbAlarmCreate src, Context context) {
		final NetAlarmCreate destination = new NetAlarmCreate();

		destination.alarmTypeId = src.alarmTypeId;
		destination.alarmIntensity = src.alarmIntensity;
		destination.currentStatus = src.currentStatus;
		destination.deviceCreatedAt = src.dateCreated;
		destination.alarmMessage = src.alarmMessage;
		destination.title = src.alarmTitle;

		destination.flags = new NetAlarmFlags(src.sendEmail);

		if (src.alarmCoordinates != null) {
			// Coordinates are re-read by _id, so only persisted coordinates reach the request;
			// otherwise the field is null.
			destination.coordinates = convertAlarmCoordinates(src.alarmCoordinates);
		}

		Collection<DbAlarmCreate_InfoItem> alarmCreateInfoItems = EVADatabaseHelper.extractLazyCollection(src.infoItemsList);
		for (DbAlarmCreate_InfoItem alarmCreateInfoItem : alarmCreateInfoItems) {
			destination.infoItemsList.add(fromDatabaseObject(alarmCreateInfoItem));
		}

		Collection<AbsAlarmCreate_AssociatedIds> levelIds = EVADatabaseHelper.extractLazyCollection(src.alarmLevelIds);
		for (AbsAlarmCreate_AssociatedIds absAlarmCreate_AssociatedIds : levelIds) {
			// Each lazy collection is cast element by element to its own subclass, so a collection
			// holding another subclass throws ClassCastException.
			DbAlarmCreate_AlarmLevelIds dbLevelIds = (DbAlarmCreate_AlarmLevelIds) absAlarmCreate_AssociatedIds;
			destination.alarmLevelIds.add(dbLevelIds.associatedId);
		}
		
		Collection<AbsAlarmCreate_AssociatedIds> buildingSectorIds = EVADatabaseHelper.extractLazyCollection(src.buildingSectorIds);
		for (AbsAlarmCreate_AssociatedIds absAlarmCreate_AssociatedIds : buildingSectorIds) {
			DbAlarmCreate_BuildingSectorIds dbLevelIds = (DbAlarmCreate_BuildingSectorIds) absAlarmCreate_AssociatedIds;
			destination.buildingSectorIds.add(dbLevelIds.associatedId);
		}

		Collection<AbsAlarmCreate_AssociatedIds> roomSectorIds = EVADatabaseHelper.extractLazyCollection(src.roomSectorIds);
		for (AbsAlarmCreate_AssociatedIds absAlarmCreate_AssociatedIds : roomSectorIds) {
			DbAlarmCreate_RoomSectorIds dbLevelIds = (DbAlarmCreate_RoomSectorIds) absAlarmCreate_AssociatedIds;
			destination.roomSectorIds.add(dbLevelIds.associatedId);
		}

		Collection<AbsAlarmCreate_AssociatedIds> sectorIds = EVADatabaseHelper.extractLazyCollection(src.alarmSectorIds);
		for (AbsAlarmCreate_AssociatedIds absAlarmCreate_AssociatedIds : sectorIds) {
			DbAlarmCreate_AlarmSectorIds dbLevelIds = (DbAlarmCreate_AlarmSectorIds) absAlarmCreate_AssociatedIds;
			destination.alarmSectorIds.add(dbLevelIds.associatedId);
		}

		destination.setESPADetectorId(src.espaDetectorId);

		// process attachments
		if (!src.attachments.isEmpty()) {
			if (destination.attachments == null) {
				destination.attachments = new ArrayList<>();
			}

			for (DbAlarmCreate_Attachment source : src.attachments) {
				try {
					File attachmentFile = new File(source.filepath);
					if (!attachmentFile.exists()) {
						LogWrapper.w(TAG, "File does not exist: "+source.filepath);
						continue;
					}
					final String filename = attachmentFile.getName();

					String mimeType = FileUtils.getMimeType(context, Uri.fromFile(attachmentFile));
					// Falls back to the generic binary MIME type when none can be detected.
					if (mimeType == null) mimeType = "application/octet-stream";

					// The whole file is read into memory, and Base64 grows it by about a third;
					// for example, 3000 bytes become 4000 characters.
					final byte[] readBytes = FileUtils.readBytes(attachmentFile);
					// NO_WRAP keeps the Base64 text on one line with no line breaks inside the
					// JSON string.
					final String base64Payload = Base64.encodeToString(readBytes, Base64.NO_WRAP);

					NetAlarmAttachment target = new NetAlarmAttachment();
					target.filename = filename;
					target.mimetype = mimeType;
					target.bytes = base64Payload;
					destination.attachments.add(target);
				} catch (Throwable e) {
					LogWrapper.e(TAG, "Error processing attachment", e);
				}
			}
		}

		return destination;
	}

	/**
	 * Looks up the coordinates row by its local _id and builds the network form from the stored
	 * values; an unsaved row, a failed query or a null argument yields null.
	 */
	public final NetAlarmCoordinates convertAlarmCoordinates(DbAlarmCoordinates src) {
		try {
			final DbAlarmCoordinates dbCoordinates = (DbAlarmCoordinates) helper.getDao(DbAlarmCoordinates.class).queryBuilder().where().eq("_id", src._id).queryForFirst();
			if (dbCoordinates != null) {
				return new NetAlarmCoordinates(dbCoordinates.latitude, dbCoordinates.longitude, dbCoordinates.accuracy, dbCoordinates.updatedAt);
			}
		} catch (Throwable e) {
			LogWrapper.e(TAG, "sql", e);
		}

		return null;
	}

	/**
	 * Copies only the id and answer.
	 */
	public final NetInfoItemOutgoing fromDatabaseObject(DbAlarmCreate_InfoItem alarmCreateInfoItem) {
		NetInfoItemOutgoing netOutgoingInfoItem = new NetInfoItemOutgoing();
		netOutgoingInfoItem.id = alarmCreateInfoItem.id;
		netOutgoingInfoItem.answer = alarmCreateInfoItem.answer;
		
		return netOutgoingInfoItem;
	}

	/**
	 * Converts an external contact list, including its member contacts. Both contact lists are
	 * always assigned, as empty lists when the source has none, so callers can iterate them
	 * without null checks.
	 */
	public NotDbExternalContactsListDescriptor fromNetworkObject(NetExternalContactLists source) {
		
		NotDbExternalContactsListDescriptor target = new NotDbExternalContactsListDescriptor();
		
		target.id = source.id;
		target.description = source.description;
		target.name = source.name;
		target.sortKey = source.sortKey;
		target.contactsCount = source.contactsCount;
		target.usersCount = source.usersCount;
		target.insidersCount = source.insiderCount;
		target.shared = source.shared;
		
		target.externalContacts = new ArrayList<>();
		if (source.externalContacts != null && !source.externalContacts.isEmpty()) {
			for (NetContact netContact : source.externalContacts) {
				// Members go through the static NetContact converter, so each is marked fromUser
				// false.
				target.externalContacts.add(fromNetworkObject(netContact));
			}
		}
		
		target.internalContacts = new ArrayList<>();
		if (source.internalContacts != null && !source.internalContacts.isEmpty()) {
			for (NetContact netContact : source.internalContacts) {
				target.internalContacts.add(fromNetworkObject(netContact));
			}

		}
		
		return target;
	}

	/**
	 * Copies the list metadata only; contacts are not converted here.
	 */
	public DbContactsListDescriptor fromNetworkObject(NetContactsListDescriptor source) {
		final DbContactsListDescriptor dbContactsListDescriptor = new DbContactsListDescriptor();

		dbContactsListDescriptor.id = source.id;
		dbContactsListDescriptor.description = source.description;
		dbContactsListDescriptor.name = source.name;
		dbContactsListDescriptor.sortKey = source.sortKey;
		dbContactsListDescriptor.contactsCount = source.contactsCount;
		dbContactsListDescriptor.usersCount = source.usersCount;
		dbContactsListDescriptor.insidersCount = source.insiderCount;
		dbContactsListDescriptor.shared = source.shared;

		return dbContactsListDescriptor;
	}

	/**
	 * Plain field copy; fromUser is false to mark the contact as not coming from a user record.
	 */
	public static DbContact fromNetworkObject(NetContact source) {
		DbContact dbContact = new DbContact();
		dbContact.id = source.id;
		dbContact.email = source.email;
		dbContact.phone = source.phone;
		dbContact.title = source.title;
		dbContact.company = source.company;
		dbContact.companyName = source.companyName;
		dbContact.locationName = source.locationName;
		dbContact.cell = source.cell;
		dbContact.position = source.position;
		dbContact.department = source.department;
		dbContact.firstName = source.firstName;
		dbContact.lastName = source.lastName;
		dbContact.additionalInformation = source.additionalInformation;
		dbContact.fromUser = false;

		return dbContact;
	}

	/**
	 * The contact's company is set to the current location's name rather than a value from the
	 * insider; a NullPointerException while reading the location is logged and leaves company
	 * null.
	 */
	public DbContact fromNetworkObjectInsider(NetSectorInsider insider) {
		DbContact dbContact = new DbContact();
		String myCompanyName = null;
		try {
			myCompanyName = EVApplication.mInstance.getLocation().name;
		} catch (NullPointerException e) {
			LogWrapper.e(TAG, "getLocation", e);
		}
		dbContact.id = insider.id;
		dbContact.phone = insider.phone;
		dbContact.title = insider.title;
		dbContact.company = myCompanyName;
		dbContact.cell = insider.cell;
		dbContact.position = insider.position;
		dbContact.department = insider.department;
		dbContact.firstName = insider.firstName;
		dbContact.lastName = insider.lastName;
		dbContact.fromUser = false;
		dbContact.additionalInformation = insider.additionalInformation;

		return dbContact;
	}

	/**
	 * Upserts a contact for a user: an existing cached contact with the same id is overwritten
	 * field by field, otherwise a new one is built through convertNetUserToContact; the result is
	 * then saved. Query and save failures are only logged, so the returned contact may be unsaved.
	 */
	public DbContact getContactFromNetUser(NetUser user) {
		DbContact dbContact = null;
		try {
			dbContact = EVApplication.mInstance.getDatabaseHelper().getDao(DbContact.class).queryBuilder().where().eq("id", user.id).queryForFirst();
		} catch (Throwable e) {
			LogWrapper.e(TAG, "DbTaskItem_Comments", e);
		}
		if (dbContact == null) {
			dbContact = convertNetUserToContact(user);
		} else {
			dbContact.id = user.id;
			dbContact.email = user.email;
			dbContact.phone = user.phone;
			dbContact.title = user.title;
			dbContact.company = user.company;
			dbContact.cell = user.cell;
			dbContact.position = user.position;
			dbContact.department = user.department;
			dbContact.locationName = user.locationName;
			dbContact.companyName = user.companyName;
			dbContact.firstName = user.firstName;
			dbContact.lastName = user.lastName;
			dbContact.additionalInformation = user.additionalInfo;
		}
		try {
			EVApplication.mInstance.getDatabaseHelper().createOrUpdateEntityForId(DbContact.class, dbContact);
		} catch (Throwable e) {
			LogWrapper.e(TAG, "DbTaskItem_Comments", e);
		}
		return dbContact;
	}

	/**
	 * Unlike convertNetUserToContact, phone, cell and additional information come from
	 * user.settings, which must be non-null; company is the current location's name, and fromUser
	 * is true.
	 */
	public DbContact fromNetworkObjectUser(NetUser user) {
		DbContact dbContact = new DbContact();
		String myCompanyName = null;
		try {
			myCompanyName = EVApplication.mInstance.getLocation().name;
		} catch (NullPointerException e) {
			LogWrapper.e(TAG, "getLocation", e);
		}
		dbContact.id = user.id;
		dbContact.email = user.email;
		dbContact.title = user.title;
		dbContact.company = myCompanyName;
		dbContact.position = user.position;
		dbContact.department = user.department;
		dbContact.firstName = user.firstName;
		dbContact.lastName = user.lastName;
		dbContact.phone = user.settings.phone;
		dbContact.cell = user.settings.cell;
		dbContact.companyName = user.companyName;
		dbContact.locationName = user.locationName;
		dbContact.fromUser = true;
		dbContact.additionalInformation = user.settings.additionalInformation;
		return dbContact;
	}

	/**
	 * source.settings must be non-null, since phone, cell, additional information and the call and
	 * SMS types are read from it.
	 */
	public DbUser fromNetworkObject(NetUser source) {
		DbUser dbUser = new DbUser();

		dbUser.title = source.title;
		dbUser.id = source.id;
		dbUser.email = source.email;
		dbUser.role = source.role;
		dbUser.language = source.language;
		dbUser.position = source.position;
		dbUser.department = source.department;
		dbUser.firstName = source.firstName;
		dbUser.lastName = source.lastName;
		dbUser.phone = source.settings.phone;
		dbUser.cell = source.settings.cell;

		dbUser.externalId = source.externalId;
		dbUser.companyName = source.companyName;
		dbUser.locationName = source.locationName;
		dbUser.additionalInformation = source.settings.additionalInformation;
		// Negative call and SMS types are clamped to 0; for example, -1 becomes 0 and 2 stays 2.
		dbUser.callType = source.settings.callType < 0 ? 0 : source.settings.callType;
		dbUser.smsType = source.settings.smsType < 0 ? 0 : source.settings.smsType;

		return dbUser;
	}

	/**
	 * Tries the device language, then the location's fallback and default languages when settings
	 * exist, and finally the I18n object's own default; an empty result counts as missing at every
	 * step. For example, with locale "de", fallback "en" and only an English text, the English
	 * text is returned.
	 */
	public String getLocalizedString(I18nString string) {
		if (string == null) {
			return null;
		}
		String result = string.get(locale.getLanguage());
		if(locationSettings != null) {
			if(TextUtils.isEmpty(result)) {
				result = string.get(locationSettings.getFallbackLanguage());
			}
			if(TextUtils.isEmpty(result)) {
				result = string.get(locationSettings.getDefaultLanguage());
			}
		}
		if(TextUtils.isEmpty(result))
			return string.getDefaultWithFallback();
		else
			return result;
	}
	
	/**
	 * Selects the first list found for the device, fallback or default language, then fills each
	 * empty or null entry from the same index of the fallback list, or else of the default list.
	 * For example, ["Ja", "", null] with fallback ["Yes", "No", "Maybe"] becomes ["Ja", "No",
	 * "Maybe"].
	 */
	public List<String> getLocalizedArray(I18nArray array) {
		if (array == null) {
			return null;
		}

		List<String> result = array.get(locale.getLanguage());
		List<String> fallback = null;
		List<String> defaultSet = null;
		if(locationSettings != null) {
			fallback = array.get(locationSettings.getFallbackLanguage());
			defaultSet = array.get(locationSettings.getDefaultLanguage());
			// Unlike getLocalizedString, only a null list counts as missing; an empty list for the
			// device language is kept as the result.
			if(result == null) {
				result = array.get(locationSettings.getFallbackLanguage());
			}
			if(result == null) {
				result = array.get(locationSettings.getDefaultLanguage());
			}
		}

		if(result != null) {
			// Entries are replaced in place in the selected list; the fallback and default lists
			// are read by index, so they must be at least as long as the selected list when they
			// are non-empty.
			for (int i = 0; i < result.size(); i++) {
				final String item = result.get(i);
				if(item == null || TextUtils.isEmpty(item)) {
					if(fallback != null && !fallback.isEmpty()) {
						final String fItem = fallback.get(i);
						if(fItem != null && !TextUtils.isEmpty(fItem)) {
							result.set(i, fItem);
							continue;
						}
					}
					if(item == null || TextUtils.isEmpty(item)) {
						if(defaultSet != null && !defaultSet.isEmpty()) {
							final String dItem = defaultSet.get(i);
							if(dItem != null && !TextUtils.isEmpty(dItem)) {
								result.set(i, dItem);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Both task list converters mark the list fromLocation; this one reads taskCount, while the
	 * NetTaskItemsList one below reads tasksCount.
	 */
	public DbTaskList fromNetworkObject(NetTaskList source) {
		final DbTaskList dbTaskList = new DbTaskList();

		dbTaskList.id = source.id;
		dbTaskList.description = getLocalizedString(source.description);
		dbTaskList.name = getLocalizedString(source.name);
		dbTaskList.tasksCount = source.taskCount;
		dbTaskList.location = source.location;
		dbTaskList.sortKey = source.sortKey;
		dbTaskList.fromLocation = true;
		
		return dbTaskList;
	}

	public DbTaskList fromNetworkObject(NetTaskItemsList source) {
		final DbTaskList dbTaskList = new DbTaskList();

		dbTaskList.id = source.id;
		dbTaskList.description = getLocalizedString(source.description);
		dbTaskList.name = getLocalizedString(source.name);
		dbTaskList.tasksCount = source.tasksCount;
		dbTaskList.location = source.location;
		dbTaskList.sortKey = source.sortKey;
		dbTaskList.fromLocation = true;
		
		return dbTaskList;
	}
	
	public DbTaskItem fromNetworkObject(NetTaskItem source) {
		final DbTaskItem dbTaskItem = new DbTaskItem();

		dbTaskItem.id = source.id;
		dbTaskItem.description = getLocalizedString(source.description);
		dbTaskItem.name = getLocalizedString(source.title);
		dbTaskItem.taskListsCount = source.taskListsCount;
		dbTaskItem.itemType = convertTaskItemType(source.type);
		dbTaskItem.location = source.location;
		dbTaskItem.sortKey = source.sortKey;
		dbTaskItem.documentIds = source.documentIds;
		dbTaskItem.scanRequired = source.scanRequired;
		dbTaskItem.scanID = source.scanID;
		// The scan type is converted only when present, because switching on a null enum throws
		// NullPointerException.
		if(source.scanType != null) {
			dbTaskItem.scanType = convertTaskItemScanType(source.scanType);
		}

		return dbTaskItem;
	}

	/**
	 * list.items must be non-null; items keep the server order.
	 */
	public List<DbTaskItem> fromNetworkObjectToDbTaskItems(NetTaskItemsList list) {
		final List<DbTaskItem> items = new ArrayList<>();
		for (NetTaskItem netTaskItem : list.items) {
			final DbTaskItem dbTaskItem = fromNetworkObject(netTaskItem);
			items.add(dbTaskItem);
		}
		return items;
	}

	/**
	 * Guard tour items are stored as ordinary tasks; a null type throws NullPointerException in
	 * the switch.
	 */
	public final DbTaskItem.ItemType convertTaskItemType(NetTaskItem.Type type) {
		switch (type) {
			case REMINDER: return DbTaskItem.ItemType.REMINDER;
			case TASK: return DbTaskItem.ItemType.TASK;
			case GUARD_TOUR: return DbTaskItem.ItemType.TASK;
			default:
				return null;
		}
	}

	public final DbTaskItem.ScanType convertTaskItemScanType(NetTaskItem.ScanType type) {
		switch (type) {
			case NFC: return DbTaskItem.ScanType.NFC;
			case BARCODE: return DbTaskItem.ScanType.BARCODE;
			case QR_CODE: return DbTaskItem.ScanType.QR_CODE;
			default:
				return null;
		}
	}

	public DbFireDepartmentPlan fromNetworkObject(NetFireDepartmentPlan source) {
		final DbFireDepartmentPlan dbFireDepartmentPlan = new DbFireDepartmentPlan();

		dbFireDepartmentPlan.id = source.id;
		// Every converted plan starts as not downloaded; the server's password is stored as the
		// key.
		dbFireDepartmentPlan.isDownloaded = false;
		dbFireDepartmentPlan.isExisting = source.isExisting;

		dbFireDepartmentPlan.name = source.name;
		dbFireDepartmentPlan.descr = source.descr;
		dbFireDepartmentPlan.sortKey = source.sortKey;
		dbFireDepartmentPlan.cols = source.cols;
		dbFireDepartmentPlan.rows = source.rows;
		dbFireDepartmentPlan.isDefault = source.isDefault;
		dbFireDepartmentPlan.detailedMapsCount = source.detailedMapsCount;
		dbFireDepartmentPlan.detailedMapSync = source.detailedMapSync;
		dbFireDepartmentPlan.key = source.password;

		dbFireDepartmentPlan.isDeleted = source.deleted;
		dbFireDepartmentPlan.createdAt = source.createdAt;
		dbFireDepartmentPlan.updatedAt = source.updatedAt;

		return dbFireDepartmentPlan;
	}

	public DbRouteMap fromNetworkObject(NetRoutMap source) {
		final DbRouteMap dbRouteMap = new DbRouteMap();

		dbRouteMap.id = source.id;
		dbRouteMap.isDownloaded = false;
		dbRouteMap.isAvailable = true;

		dbRouteMap.name = source.name;
		dbRouteMap.descr = source.descr;

		dbRouteMap.roomSector = source.room_sector;
		// Empty sector strings are normalized to null so "" and null are stored the same way; the
		// same applies to the building and alarm sectors below.
		if (TextUtils.isEmpty(dbRouteMap.roomSector)) {
			dbRouteMap.roomSector = null;
		}

		dbRouteMap.buildingSector = source.building_sector;
		if (TextUtils.isEmpty(dbRouteMap.buildingSector)) {
			dbRouteMap.buildingSector = null;
		}

		dbRouteMap.alarmSector = source.alarm_sector;
		if (TextUtils.isEmpty(dbRouteMap.alarmSector)) {
			dbRouteMap.alarmSector = null;
		}

		dbRouteMap.key = source.password;

		dbRouteMap.createdAt = source.createdAt;
		dbRouteMap.updatedAt = source.updatedAt;

		return dbRouteMap;
	}

	public DbFDDetailedMap fromNetworkObject(NetFDDetailedMap source) {
		final DbFDDetailedMap target = new DbFDDetailedMap();

		target.id = source.id;
		target.floor = source.floor;
		target.name = source.name;
		target.fireDepartmentPlanId = source.fireDepartmentPlan;
		target.isDownloaded = false;

		target.key = source.password;

		target.updatedAt = source.updatedAt;
		target.createdAt = source.createdAt;
		
		return target;
	}

	/**
	 * Formats the schedule window as HH:mm strings from the Date fields, which the deprecated
	 * getHours and getMinutes read in the device's time zone; for example, 8:05 becomes "08:05".
	 * source.from and source.to must be non-null.
	 */
	public DbUserNotificationSettings fromNetworkObject(NetPushScheduleDays source) {
		final DbUserNotificationSettings target = new DbUserNotificationSettings(getDayOfWeek(source.dayOfWeek));
		String fromHours = timeFormatIntToString(source.from.getHours());
		String fromMinutes = timeFormatIntToString(source.from.getMinutes());
		target.from = fromHours + ":" + fromMinutes;

		String toHours = timeFormatIntToString(source.to.getHours());
		String toMinutes = timeFormatIntToString(source.to.getMinutes());
		target.till = toHours + ":" + toMinutes;

		target.noMessage = source.entireDay;

		return target;
	}

	/**
	 * Zero-pads a clock component to two digits: 7 gives "07", 15 gives "15", and 0 or any
	 * negative value gives "00".
	 */
	public final String timeFormatIntToString(int tmpValue) {
		String timeValue = "00";
		if (tmpValue > 0) {
			if (tmpValue < 10 && tmpValue >= 0) {
				timeValue = "0" + tmpValue;
			} else {
				timeValue = String.valueOf(tmpValue);
			}
		}
		return timeValue;
	}

	/**
	 * Server days 1 to 6 map to Monday through Saturday; every other value, including 0 and 7,
	 * maps to Sunday.
	 */
	public final DbUserNotificationSettings.DayOfWeek getDayOfWeek(int index) {
		DbUserNotificationSettings.DayOfWeek modelConverterDayOfWeek = null;
		switch (index) {
		case 1:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.MONDAY;
			break;
		case 2:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.TUESDAY;
			break;
		case 3:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.WEDNESDAY;
			break;
		case 4:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.THURSDAY;
			break;
		case 5:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.FRIDAY;
			break;
		case 6:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.SATURDAY;
			break;
		default:
			modelConverterDayOfWeek = DbUserNotificationSettings.DayOfWeek.SUNDAY;
			break;
		}
		return modelConverterDayOfWeek;
	}

	public DbRBAC fromNetworkObject(NetRBAC source) {
		final DbRBAC target = new DbRBAC();

		target.id = source.id;
		target.alarmTypeId = source.alarmTypeId;
		target.create = source.create;
		target.update = source.update;
		target.stop = source.stop;
		target.viewRecipients = source.viewRecipients;

		target.showFDP = source.showFDP;
		target.showRM= source.showRM;

		return target;
	}

	/**
	 * lastConfirmationSystem records the device time of this conversion next to the server's last
	 * confirmation, and every converted heartbeat is marked active.
	 */
	public static DbHeartbeat heartbeatFromNetworkObject(NetHeartbeat source) {
		DbHeartbeat dbHeartbeat = new DbHeartbeat();
		dbHeartbeat.id = source.id;
		dbHeartbeat.lastConfirmation = source.lastConfirmation;
		dbHeartbeat.lastConfirmationSystem = new Date(System.currentTimeMillis());
		dbHeartbeat.interval = source.interval;
		dbHeartbeat.warningLevel1 = source.warningLevel1;
		dbHeartbeat.warningLevel2 = source.warningLevel2;
		dbHeartbeat.isActive = true;

		return dbHeartbeat;
	}

	/**
	 * Builds a recipient row linked to the given alarm; the participation option is looked up only
	 * when an option id is present and is null when it is not cached or the query fails.
	 */
	public DbAlarmUser fromNetworkObject(NetAlarmConfirmation source, DbAlarm dbAlarm) {
		final DbAlarmUser dbAlarmUser = new DbAlarmUser();

		dbAlarmUser.id = source.id;
		dbAlarmUser.userId = source.user;
		dbAlarmUser.alarm = dbAlarm;
		
		dbAlarmUser.title = source.title;
		
		dbAlarmUser.firstName = source.firstName;
		dbAlarmUser.lastName = source.lastName;
		
		dbAlarmUser.department = source.department;
		dbAlarmUser.position = source.position;
		dbAlarmUser.email = source.email;
		
		dbAlarmUser.hasSeen = source.alarmRead;

		dbAlarmUser.locationName = source.locationName;
		
		dbAlarmUser.companyName = source.companyName;

		dbAlarmUser.cell = source.cell;
		dbAlarmUser.phone = source.phone;

		dbAlarmUser.locationId = source.origLocationId;
		
		dbAlarmUser.state = getParticipateState(source.participate);
		if (source.participationOptionId != null) {
			dbAlarmUser.optionId = source.participationOptionId;
			dbAlarmUser.option = getParticipationOption(source.participationOptionId);
		}
		dbAlarmUser.pushReceived = source.pushReceived;
		dbAlarmUser.seenAt = source.alarmReadAt;
		dbAlarmUser.pushReceivedAt = source.pushReceivedAt;
		dbAlarmUser.participateAt = source.participateAt;

		dbAlarmUser.additionalInformation = source.additionalInformation;

		dbAlarmUser.createdAt = source.createdAt;
		dbAlarmUser.updatedAt = source.updatedAt;

		return dbAlarmUser;
	}
	
	/**
	 * Returns null when the confirming user is not cached locally, so callers must handle a
	 * missing result. Personal fields come from the cached user, and only readAt comes from the
	 * confirmation.
	 */
	public DbAlarmUser fromNetworkObject(NetAnnouncementsConfirmation source, DbAlarm dbAlarm) {
		DbUser dbUser = helper.getUserById(source.userId);
		if (dbUser == null) {
			return null;
		}

		final DbAlarmUser dbAlarmUser = new DbAlarmUser();

		// The row id is built from source.userId and dbAlarm.id, tying the row to this user and
		// alarm.
		dbAlarmUser.id = source.userId + dbAlarm.id;
		dbAlarmUser.userId = source.userId;
		dbAlarmUser.alarm = dbAlarm;

		dbAlarmUser.title = dbUser.title;
		
		dbAlarmUser.firstName = dbUser.firstName;
		dbAlarmUser.lastName = dbUser.lastName;
		
		dbAlarmUser.department = dbUser.department;
		dbAlarmUser.position = dbUser.position;
		dbAlarmUser.email = dbUser.email;
		
		// An announcement confirmation always sets hasSeen to true with participation state NON.
		dbAlarmUser.hasSeen = true;

		dbAlarmUser.locationName = dbUser.locationName;
		
		dbAlarmUser.companyName = dbUser.companyName;

		dbAlarmUser.cell = dbUser.cell;
		dbAlarmUser.phone = dbUser.phone;

		dbAlarmUser.state = DbAlarm.AlarmParticipationState.NON;
		dbAlarmUser.seenAt = source.readAt;

		return dbAlarmUser;
	}

	/**
	 * Returns the cached option with this id, or null when it is absent or the query fails.
	 */
	public final DbParticipationOption getParticipationOption(String optionId) {
		try {
			return (DbParticipationOption) helper.getDao(DbParticipationOption.class).queryBuilder().where().eq("id", optionId).queryForFirst();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only the exact strings "true" and "false" give TRUE and FALSE; null, the literal "null" and
	 * any other text, such as "True", give NON.
	 */
	public DbAlarm.AlarmParticipationState getParticipateState(String state) {
		DbAlarm.AlarmParticipationState alarmParticipationState = DbAlarm.AlarmParticipationState.NON;
		if (state != null && !state.equals("null")) {
			if (state.equals("true")) {
				alarmParticipationState = DbAlarm.AlarmParticipationState.TRUE;
			} else if (state.equals("false")) {
				alarmParticipationState = DbAlarm.AlarmParticipationState.FALSE;
			}
		}
		return alarmParticipationState;
	}

	/**
	 * Creates the link between an alarm and a level with the localized level texts; userName is
	 * set to an empty string and addedAt comes from the level's createdAt.
	 */
	public LnkAlarmLevel_Alarm fromDatabaseObject(DbAlarm dbAlarm, NetAlarmLevel history) {
		final LnkAlarmLevel_Alarm target = new LnkAlarmLevel_Alarm();
		
		target.levelDescription = getLocalizedString(history.description);
		target.levelName = getLocalizedString(history.name);
		target.alarm = dbAlarm;
		target.levelId = history.id;
		target.addedAt = history.createdAt;
		target.userName = "";

		return target;
	}

	/**
	 * Static copy using the user's top-level phone, cell and additional information fields;
	 * fromUser is not assigned.
	 */
	public static DbContact convertNetUserToContact(NetUser netUser) {
		DbContact dbContact = new DbContact();
		dbContact.id = netUser.id;
		dbContact.email = netUser.email;
		dbContact.phone = netUser.phone;
		dbContact.title = netUser.title;
		dbContact.company = netUser.company;
		dbContact.companyName = netUser.companyName;
		dbContact.locationName = netUser.locationName;
		dbContact.cell = netUser.cell;
		dbContact.position = netUser.position;
		dbContact.department = netUser.department;
		dbContact.firstName = netUser.firstName;
		dbContact.lastName = netUser.lastName;

		dbContact.additionalInformation = netUser.additionalInfo;
		return dbContact;
	}

	/**
	 * Returns a contact for the first history entry whose level ids contain levelId, or null when
	 * none matches. An entry that throws, for example through a null id list or user info, is
	 * printed and skipped; title and company are not filled.
	 */
	public static DbContact convertNetUserToContact(List<NetAlarmLevelHistory> netUsersSerialized, String levelId) {
		DbContact dbContact = null;

		if (netUsersSerialized != null) {
			for (int i = 0; i < netUsersSerialized.size(); i++) {
				try {
					NetAlarmLevelHistory nALH = netUsersSerialized.get(i);
					if (nALH.alarmLevelIds.contains(levelId)) {
						dbContact = new DbContact();
						dbContact.id = nALH.userInfo.id;
						dbContact.email = nALH.userInfo.email;
						dbContact.phone = nALH.userInfo.phone;
						dbContact.companyName = nALH.userInfo.companyName;
						dbContact.locationName = nALH.userInfo.locationName;
						dbContact.cell = nALH.userInfo.cell;
						dbContact.position = nALH.userInfo.position;
						dbContact.department = nALH.userInfo.department;
						dbContact.firstName = nALH.userInfo.firstName;
						dbContact.lastName = nALH.userInfo.lastName;
						dbContact.additionalInformation = nALH.userInfo.additionalInfo;
						return dbContact;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * The contact id is the alarm user's userId, not the row id, so it matches contacts created
	 * from user records; fromUser is true.
	 */
	public static DbContact convertAlarmUserToContact(DbAlarmUser alarmUser) {
		final DbContact dbContact = new DbContact();
		dbContact.id = alarmUser.userId;
		dbContact.email = alarmUser.email;
		dbContact.phone = alarmUser.phone;
		dbContact.title = alarmUser.title;
		dbContact.company = alarmUser.company;
		dbContact.companyName = alarmUser.companyName;
		dbContact.locationName = alarmUser.locationName;
		dbContact.cell = alarmUser.cell;
		dbContact.position = alarmUser.position;
		dbContact.department = alarmUser.department;
		dbContact.firstName = alarmUser.firstName;
		dbContact.lastName = alarmUser.lastName;
		dbContact.fromUser = true;
		dbContact.additionalInformation = alarmUser.additionalInformation;

		return dbContact;
	}

	/**
	 * Name and description are localized; the server password becomes the key, and each result is
	 * logged at error level.
	 */
	public DbDocumentFile fromNetworkObject(NetDocumentFile source) {
		final DbDocumentFile target = new DbDocumentFile();

		target.id = source.id;
		target.locationId = source.location;
		target.name = getLocalizedString(source.name);
		target.descr = getLocalizedString(source.descr);
		target.documentLanguages = source.fileLanguages;
		target.isDownloaded = false;
		target.sortKey = source.sortKey;
		target.documentGroupsId = source.groupIds;
		target.createdAt = source.createdAt;
		target.updatedAt = source.updatedAt;
		target.key = source.password;

		target.documentType = source.documentType;
		target.mimetype = source.mimetype;
		target.url = source.url;
		LogWrapper.e("fromNetworkObject", target.toString());
		return target;
	}

	/**
	 * Name and description are localized; the document id list is copied as received.
	 */
	public DbDocumentGroup fromNetworkObject(NetDocumentGroup source) {
		final DbDocumentGroup target = new DbDocumentGroup();

		target.id = source.id;
		target.name = getLocalizedString(source.name);
		target.descr = getLocalizedString(source.descr);
		target.shared = source.shared;
		target.groupType = source.groupType;
		target.shortKey = source.shortKey;
		target.sortKey = source.sortKey;
		target.documentIds = source.idList;
		target.updatedAt = source.updatedAt;
		target.createdAt = source.createdAt;
		target.icon = source.icon;

		return target;
	}

	public DbHeartbeatConfig fromNetworkObject(NetHeartbeatConfig source) {
		final DbHeartbeatConfig dbHeartbeatConfig = new DbHeartbeatConfig();

		// Every converted configuration gets the constant id "123", so all conversions produce the
		// same id.
		dbHeartbeatConfig.id = "123";
		dbHeartbeatConfig.heartbeatInterval = source.heartbeatIntervalDefault;
		dbHeartbeatConfig.heartbeatWarning1 = source.heartbeatWarning1;
		dbHeartbeatConfig.heartbeatWarning2 = source.heartbeatWarning2;

		return dbHeartbeatConfig;
	}

	public DbAttachment fromNetworkObject(NetAttachment source) {
		final DbAttachment dbAttachment = new DbAttachment();

		dbAttachment.id = source.id;
		dbAttachment.mimetype = source.mimetype;
		dbAttachment.filename = source.filename;
		dbAttachment.size = source.size;
		dbAttachment.kind = source.kind;
		// The attachment's timestamp comes from the server's updatedAt; uploader fields are filled
		// only when user info is present, which is also kept as JSON.
		dbAttachment.timestamp = source.updatedAt;

		if (source.userInfo != null) {
			dbAttachment.firstName = source.userInfo.firstName;
			dbAttachment.lastName = source.userInfo.lastName;
			dbAttachment.userId = source.userInfo.id;
			dbAttachment.userCompanyName = source.userInfo.companyName;
			dbAttachment.userLocationName = source.userInfo.locationName;
			dbAttachment.userJSON = EVApplication.mInstance.getGson().toJson(source.userInfo);
		}
		
		return dbAttachment;
	}

	/**
	 * Plain field copy of a sector insider.
	 */
	public DbSectorInsider fromNetworkObject(NetSectorInsider source) {

		DbSectorInsider dbSectorInsider = new DbSectorInsider();

		dbSectorInsider.id = source.id;
		dbSectorInsider.title = source.title;
		dbSectorInsider.firstName = source.firstName;
		dbSectorInsider.lastName = source.lastName;
		dbSectorInsider.externalId = source.externalId;
		dbSectorInsider.position = source.position;
		dbSectorInsider.department = source.department;
		dbSectorInsider.phone = source.phone;
		dbSectorInsider.cell = source.cell;
		dbSectorInsider.additionalInformation = source.additionalInformation;

		return dbSectorInsider;
	}

	/**
	 * Plain field copy of a visitor, including the building sector visited and the start time.
	 */
	public DbVisitor fromNetworkObject(NetVisitor source) {

		DbVisitor dbVisitor = new DbVisitor();

		dbVisitor.id = source.id;
		dbVisitor.title = source.title;
		dbVisitor.firstName = source.firstName;
		dbVisitor.lastName = source.lastName;
		dbVisitor.externalId = source.externalId;
		dbVisitor.company = source.company;
		dbVisitor.phone = source.phone;
		dbVisitor.cell = source.cell;
		dbVisitor.companyContact = source.companyContact;
		dbVisitor.numberPlate = source.numberPlate;
		dbVisitor.additionalInformation = source.additionalInformation;
		dbVisitor.visitBuildingSectorID = source.visitBuildingSectorID;
		dbVisitor.startTime = source.startTime;

		return dbVisitor;
	}

	/**
	 * Builds the profile update request; only the name, title, position, department and the nested
	 * settings are sent.
	 */
	public static NetUserUpdate convertUserToNetUser(DbUser user) {
		NetUserUpdate netUser = new NetUserUpdate();
		netUser.title = user.title;
		netUser.firstName = user.firstName;
		netUser.lastName = user.lastName;
		netUser.position = user.position;
		netUser.department = user.department;
		NetUserSettings netUserSettings = new NetUserSettings();
		netUser.settings = netUserSettings;
		netUserSettings.phone = user.phone;
		netUserSettings.cell = user.cell;
		netUserSettings.additionalInformation = user.additionalInformation;
		netUserSettings.callType = user.callType;
		netUserSettings.smsType = user.smsType;
		return netUser;
	}

	/**
	 * Parses the stored initiator JSON into a detached DbUser without an id; a parse failure is
	 * logged, and both a failure and a null parse give null.
	 */
	public static DbUser convertInitiatorInfoToUser(String initiatorInfo) {
		try {
			NetUser netUser = NetUser.fromJson(initiatorInfo);
			if (netUser != null) {
				DbUser initiatorUser = new DbUser();
				initiatorUser.email = netUser.email;
				initiatorUser.firstName = netUser.firstName;
				initiatorUser.lastName = netUser.lastName;
				initiatorUser.department = netUser.department;
				initiatorUser.position = netUser.position;
				initiatorUser.phone = netUser.phone;
				initiatorUser.cell = netUser.cell;
				initiatorUser.locationName = netUser.locationName;
				initiatorUser.companyName = netUser.companyName;
				initiatorUser.additionalInformation = netUser.additionalInfo;
				return initiatorUser;
			}
		} catch (Throwable e) {
			LogWrapper.e(TAG, "", e);
		}

		return null;
	}

	/**
	 * Same parsing as convertInitiatorInfoToUser, producing a DbContact; a failure yields null.
	 */
	public static DbContact convertInitiatorInfoToContact(String initiatorInfo) {
		try {
			NetUser netUser = NetUser.fromJson(initiatorInfo);
			if (netUser != null) {
				final DbContact initiatorContact = new DbContact();
				initiatorContact.email = netUser.email;
				initiatorContact.firstName = netUser.firstName;
				initiatorContact.lastName = netUser.lastName;
				initiatorContact.department = netUser.department;
				initiatorContact.companyName = netUser.companyName;
				initiatorContact.locationName = netUser.locationName;
				initiatorContact.position = netUser.position;
				initiatorContact.phone = netUser.phone;
				initiatorContact.cell = netUser.cell;
				initiatorContact.additionalInformation = netUser.additionalInfo;
				return initiatorContact;
			}
		} catch (Throwable e) {
			LogWrapper.e(TAG, "", e);
		}

		return null;
	}

	/**
	 * The option name is localized; sort key and alarm type id are copied.
	 */
	public DbParticipationOption fromNetworkObject(NetParticipationOption source) {
		final DbParticipationOption target = new DbParticipationOption();

		target.id = source.id;
		target.name = getLocalizedString(source.name);
		target.sortKey = source.sortKey;
		target.alarmTypeId = source.alarmTypeId;
		
		return target;
	}

	/**
	 * Finds the option in the alarm's encapsulated JSON and stores it if missing. There is no
	 * break, so with duplicate ids the last match wins; the parsed object and its
	 * participationOptions must be non-null.
	 */
	public DbParticipationOption getExternalParticipationOption(String participationOptionId, String encapsulatedEntriesSerialized) {
		DbParticipationOption dbParticipationOption = null;
		NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(encapsulatedEntriesSerialized);
		for (NetParticipationOption netParticipationOption : netAlarmEncapsulated.participationOptions) {
			if (netParticipationOption.id.equals(participationOptionId)) {
				dbParticipationOption = fromNetworkObject(netParticipationOption);
			}
		}

		if (dbParticipationOption != null) {
			try {
				// createIfNotExists returns the row already stored under that id when there is
				// one; if storing fails, the unsaved converted option is returned.
				dbParticipationOption = (DbParticipationOption) helper.getDao(DbParticipationOption.class).createIfNotExists(dbParticipationOption);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return dbParticipationOption;
	}

	/**
	 * Wraps the responsibility's name and id in a new entity.
	 */
	public DbResponsibility fromDatabaseObject(NetResponsibility source) {
		final DbResponsibility target = new DbResponsibility(source.name, source.id);
		return target;
	}
	
	/**
	 * Wraps the given id array in a new entity.
	 */
	public DbUserResponsibilities fromNetworkObject(String[] responsibilitiesIds) {
		final DbUserResponsibilities target = new DbUserResponsibilities(responsibilitiesIds);
		return target;
	}
}
