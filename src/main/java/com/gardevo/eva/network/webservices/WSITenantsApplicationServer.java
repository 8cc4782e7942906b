package com.gardevo.eva.network.webservices;

import com.google.gson.JsonArray;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.request.NetAlarmReadAt;
import com.gardevo.eva.network.model.request.NetAlarmStatusChangeNote;
import com.gardevo.eva.network.model.request.NetAmWinReport;
import com.gardevo.eva.network.model.request.NetBasicCredential;
import com.gardevo.eva.network.model.request.NetExternalServicePatch;
import com.gardevo.eva.network.model.request.NetExternalServiceTransducerPatch;
import com.gardevo.eva.network.model.request.NetMemberToCallList;
import com.gardevo.eva.network.model.request.NetMessage;
import com.gardevo.eva.network.model.request.NetSetPushSchedule;
import com.gardevo.eva.network.model.request.NetTaskItemCreate;
import com.gardevo.eva.network.model.request.NetTestPush;
import com.gardevo.eva.network.model.request.NetUserCoordinates;
import com.gardevo.eva.network.model.request.NetUserPushNotificationId;
import com.gardevo.eva.network.model.request.NetUserUpdate;
import com.gardevo.eva.network.model.request.NetVisitorCheckIn;
import com.gardevo.eva.network.model.response.EvaNetIdResponse;
import com.gardevo.eva.network.model.response.EvaNetIdsListResponse;
import com.gardevo.eva.network.model.response.NetExternalAlarmSupport;
import com.gardevo.eva.network.model.response.NetHeartbeatInformation;
import com.gardevo.eva.network.model.response.NetParticipationOptionAnswer;
import com.gardevo.eva.network.model.response.NetParticipationOptionList;
import com.gardevo.eva.network.model.response.NetResponsibilitiesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmConfirmationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelsList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortParticipationList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmShortStatusesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmTypesList;
import com.gardevo.eva.network.model.response.alarm.NetAlarmUpdate;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsList;
import com.gardevo.eva.network.model.response.alarm.NetAnnouncementsReadList;
import com.gardevo.eva.network.model.response.alarm.NetInfoItemsList;
import com.gardevo.eva.network.model.response.alarm.NetRBACList;
import com.gardevo.eva.network.model.response.alarm.NetSingleInternalAlarmGet;
import com.gardevo.eva.network.model.response.alarm.external.NetExternalAlarmGetsList;
import com.gardevo.eva.network.model.response.alarm.external.NetSingleExternalAlarmGet;
import com.gardevo.eva.network.model.response.company.NetCoordinates;
import com.gardevo.eva.network.model.response.company.NetLocationItem;
import com.gardevo.eva.network.model.response.company.NetLocationKey;
import com.gardevo.eva.network.model.response.contacts.NetContactListDescriptorsList;
import com.gardevo.eva.network.model.response.contacts.NetContactsList;
import com.gardevo.eva.network.model.response.dictionaries.NetRolesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentFilesList;
import com.gardevo.eva.network.model.response.documents.NetDocumentObject;
import com.gardevo.eva.network.model.response.documents.NetDocumentsGroupList;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationList;
import com.gardevo.eva.network.model.response.evacuation_process.NetEvacuationPersons;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatConfigObject;
import com.gardevo.eva.network.model.response.heartbeat.NetHeartbeatObject;
import com.gardevo.eva.network.model.response.maps.NetFDDetailedMapsList;
import com.gardevo.eva.network.model.response.maps.NetFireDepartmentPlanList;
import com.gardevo.eva.network.model.response.maps.NetRouteMapsList;
import com.gardevo.eva.network.model.response.push_schedule.NetPushSchedule;
import com.gardevo.eva.network.model.response.sectors.NetAlarmSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetBuildingSectorsList;
import com.gardevo.eva.network.model.response.sectors.NetRoomSectorsList;
import com.gardevo.eva.network.model.response.services.NetExternalServicesList;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.model.response.tasks.NetTaskItemsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskListsList;
import com.gardevo.eva.network.model.response.tasks.NetTaskStatusList;
import com.gardevo.eva.network.model.response.user.NetSectorInsiderList;
import com.gardevo.eva.network.model.response.user.NetTabPermissions;
import com.gardevo.eva.network.model.response.user.NetUsersList;
import com.gardevo.eva.network.model.response.user.NetVisitorList;
import com.gardevo.eva.network.model.response.user.NetVisitorObject;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;

/**
 * Every call here is synchronous and runs on the calling thread, so callers must keep them off the
 * main thread. RetrofitError is unchecked, so the calls below that omit the throws clause
 * (contacts, evacuation list) still throw it on network, HTTP or conversion failure. Path values
 * are URL-encoded before substitution.
 */
public interface WSITenantsApplicationServer {

    /* Profile */
    @PATCH("/me/{id}")
    public String updateProfileData(@Path("id") String id, @Body NetUserUpdate credentials) throws RetrofitError;

    /**
     * @brief
     * @details Get tab permissions of my profile
     * @return
     */
    @GET("/me/tabs_permissions")
    public NetTabPermissions getMyTabPermissions() throws RetrofitError;

    /**
     * @brief
     * @details Get the details session information for specific session id.
     * @param sessionId
     * @return session information
     */
    @GET("/sessions/{id}")
    public NetSession sessionInformation(@Path(value = "id") String sessionId) throws RetrofitError;

    /* Alarm Lifecycle */

    /**
     * @brief
     * @details Get a list of all alarms
     * @return list of alarms
     */
    @GET("/alarms")
    public NetAlarmGetsList getAlarmsList() throws RetrofitError;

    /**
     * The long is written as plain decimal digits into the path, so 42 gives "/alarms/after/42".
     * Every "after/{unix_timestamp}" call below formats its value the same way, so all of them
     * must be passed the same unit.
     */
    @GET("/alarms/after/{unix_timestamp}")
    public NetAlarmGetsList getAlarmsListUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * Full list of external alarms. The internal list comes from /alarms, and results from the two
     * endpoints are different response types.
     */
    @GET("/alarms/external")
    public NetExternalAlarmGetsList getExternalAlarms() throws RetrofitError;

    /**
     * Incremental counterpart of getExternalAlarms, using the same timestamp format as the
     * internal variant.
     */
    @GET("/alarms/external/after/{unix_timestamp}")
    public NetExternalAlarmGetsList getExternalAlarmsUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarm_id alarm id
     * @return
     */
    @GET("/alarms/{id}")
    public NetSingleInternalAlarmGet getAlarmById(@Path(value = "id") String alarm_id) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarm_id alarm id
     * @return
     */
    @GET("/alarms/external/{id}")
    public NetSingleExternalAlarmGet getExternalAlarmById(@Path(value = "id") String alarm_id) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarmId alarm upon which action was taken
     * @return
     */
    @GET("/alarms/{id}/confirmations")
    public NetAlarmConfirmationList getAlarmConfirmations(@Path(value = "id") String alarmId) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarmId alarm id for which external alarm confirmation information should be retrieved.
     * @return
     */
    @GET("/alarms/external/{id}/confirmations")
    public NetAlarmConfirmationList getExternalAlarmConfirmations(@Path(value = "id") String alarmId) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarmId alarm id
     * @return
     */
    @GET("/alarms/{id}/confirmations?participation=all")
    public NetAlarmConfirmationList getAllAlarmConfirmations(@Path(value = "id") String alarmId) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarm_id_in alarm ids
     * @return
     */
    @GET("/alarms/short_participations")
    public NetAlarmShortParticipationList getAlarmShortParticipateList(@Query("alarm_id_in") List<String> alarm_id_in) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarm_id_in alarm ids
     * @return
     */
    @GET("/alarms/short_statuses")
    public NetAlarmShortStatusesList getAlarmShortStatusesList(@Query("alarm_id_in") List<String> alarm_id_in) throws RetrofitError;

    /**
     * @brief
     * @details
     * @param alarm_id_in alarm ids
     * @return
     */
    @GET("/alarms/external/short_statuses")
    public NetAlarmShortStatusesList getExternalAlarmShortStatusesList(@Query("alarm_id_in") List<String> alarm_id_in) throws RetrofitError;

    /**
     * Cancel, confirm and stop share the note body type. Abort and check_close below take a
     * NetAmWinReport instead, so the two groups' bodies are not interchangeable.
     */
    @PATCH("/alarms/{id}/cancel")
    public String cancelAlarm(@Path("id") String alarmId, @Body NetAlarmStatusChangeNote alarmReportNote) throws RetrofitError;

    @PATCH("/alarms/{id}/confirm")
    public String confirmAlarm(@Path("id") String alarmId, @Body NetAlarmStatusChangeNote alarmReportNote) throws RetrofitError;

    @PATCH("/alarms/{id}/stop")
    public String stopAlarm(@Path("id") String alarmId, @Body NetAlarmStatusChangeNote alarmReportNote) throws RetrofitError;

    /**
     * Takes a report body rather than a status note, unlike cancel, confirm and stop above.
     */
    @PATCH("/alarms/{id}/abort")
    public String abort(@Path("id") String alarmId, @Body NetAmWinReport report) throws RetrofitError;

    /**
     * Same report body type as abort.
     */
    @PATCH("/alarms/{id}/check_close")
    public String checkCloseAlarm(@Path("id") String alarmId, @Body NetAmWinReport report) throws RetrofitError;

    /**
     * Creation answers with a list of ids rather than a single id.
     */
    @POST("/alarms")
    public EvaNetIdsListResponse createAlarm(@Body NetAlarmCreate alarmNew) throws RetrofitError;

    /**
     * Internal alarms only; external ones use the /alarms/external path below with the same body
     * type.
     */
    @PATCH("/alarms/{id}")
    public EvaNetIdsListResponse updateAlarm(@Path("id") String id, @Body NetAlarmUpdate alarmUpdate) throws RetrofitError;

    /**
     * Same body type as updateAlarm, but addressed under the external path.
     */
    @PATCH("/alarms/external/{id}")
    public EvaNetIdsListResponse updateExternalAlarm(@Path("id") String id, @Body NetAlarmUpdate alarmUpdate) throws RetrofitError;

    /**
     * @brief
     * @details Get all announcements for my location
     * @return list of Announcements
     */
    @GET("/announcements")
    public NetAnnouncementsList getAnnouncementsList() throws RetrofitError;

    /**
     * @brief
     * @details Get all unread announcements for my user
     * @return list of Unread Announcements
     */
    @GET("/announcements/unread")
    public NetAnnouncementsList getAnnouncementsUnreadList() throws RetrofitError;

    /**
     * @brief
     * @details Get announcement read list for announcement specified by id
     * @param id of announcement
     * @return list of Announcements read list
     */
    @GET("/announcements/{id}/read_confirmations")
    public NetAnnouncementsReadList getAnnouncementsReadList(@Path("id") String id) throws RetrofitError;

    /**
     * Returns the plans; their maps are fetched per plan with the call below.
     */
    @GET("/fire_department_plans")
    public NetFireDepartmentPlanList getFireDepartmentPlans() throws RetrofitError;

    /**
     * Two path values are needed: the plan id and the timestamp. Maps are only fetched for one
     * plan at a time.
     */
    @GET("/fire_department_plans/{id}/maps/after/{unix_timestamp}")
    public NetFDDetailedMapsList getFDDetailedMapsUpdated(@Path("id") String fire_department_plan_id, @Path("unix_timestamp") long newerThan)
            throws RetrofitError;

    /**
     * Incremental fetch of route maps, independent of any plan.
     */
    @GET("/route_maps/after/{unix_timestamp}")
    public NetRouteMapsList getRouteMapsUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * @brief Send Alarm Participation
     * @param id
     * @param participationOptionId
     * @param netAlarmParticipation
     * @return
     */
    @PATCH("/alarms/{alarm_id}/participate/{state}")
    public String sendAlarmParticipation(
            @Path("alarm_id") String id,
            @Path("state") String participationOptionId,
            @Body NetParticipationOptionAnswer netAlarmParticipation
    ) throws RetrofitError;

    /**
     * @brief Send Remote Alarm Participation
     * @details
     * @param id
     * @param state
     * @param netAlarmParticipation
     * @return
     */
    @PATCH("/alarms/external/{alarm_id}/participate/{state}")
    public String sendRemoteAlarmParticipation(
            @Path("alarm_id") String id,
            @Path("state") String state,
            @Body NetParticipationOptionAnswer netAlarmParticipation
    ) throws RetrofitError;

    /**
     * Unlike most state changes here, this is a POST that returns an id, so each call adds a new
     * coordinate record.
     */
    @POST("/alarms/{id}/user_coordinates")
    public EvaNetIdResponse sendAlarmUserCoordinates(@Path("id") String alarmId, @Body NetUserCoordinates alarmReportChecking) throws RetrofitError;

    /**
     * No body is sent; the path alone records the state change.
     */
    @PATCH("/alarms/{id}/on_site")
    public String onSite(@Path("id") String alarmId) throws RetrofitError;

    /**
     * No body is sent; the path alone records the state change.
     */
    @PATCH("/alarms/{id}/on_way")
    public String onWay(@Path("id") String alarmId) throws RetrofitError;

    /**
     * atomic_id identifies the single push being acknowledged. Internal alarms must use this path
     * and external ones the /alarms/external variant below, since the ids are resolved per path.
     */
    @PATCH("/alarms/{alarm_id}/push_received/{atomic_id}")
    public String receivedPush(@Path(value = "alarm_id") String alarm_id, @Path(value = "atomic_id") String atomic_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * External counterpart of receivedPush; the alarm and atomic ids must come from an external
     * alarm.
     */
    @PATCH("/alarms/external/{alarm_id}/push_received/{atomic_id}")
    public String receivedExternalPush(@Path(value = "alarm_id") String alarm_id, @Path(value = "atomic_id") String atomic_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * Confirms reading the alarm as a whole, with the read time taken from the body.
     */
    @PATCH("/alarms/{id}/read_confirmations")
    public String alarmReadConfirmations(@Path(value = "id") String alarm_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * Overload of the method above. Adding atomic_id targets one delivery of the alarm rather than
     * the alarm as a whole. Java picks the overload by argument count, so passing an extra null
     * does not fall back to the shorter path.
     */
    @PATCH("/alarms/{id}/read_confirmations/{atomic_id}")
    public String alarmReadConfirmations(@Path(value = "id") String alarm_id, @Path(value = "atomic_id") String atomic_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * External counterpart of the alarm-level read confirmation.
     */
    @PATCH("/alarms/external/{id}/read_confirmations")
    public String externalAlarmReadConfirmations(@Path(value = "id") String alarm_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * External counterpart of the per-delivery read confirmation.
     */
    @PATCH("/alarms/external/{id}/read_confirmations/{atomic_id}")
    public String externalAlarmReadConfirmations(@Path(value = "id") String alarm_id, @Path(value = "atomic_id") String atomic_id, @Body NetAlarmReadAt alarmRead) throws RetrofitError;

    /**
     * Get the complete list of task items updated since newer_than.
     */
    @GET("/tasks/after/{unix_timestamp}")
    NetTaskItemsList getAllTaskItemsUpdated(@Path("unix_timestamp") long unixTimestamp) throws RetrofitError;

    /**
     * Add a new task item.
     */
    @POST("/tasks")
    EvaNetIdResponse createTask(@Body NetTaskItemCreate task) throws RetrofitError;

    /**
     * Complete a task. Marks task to the alarm process data as complete
     */
    @PATCH("/alarms/{alarm_id}/task_lists/{task_list_id}/{task_id}/complete")
    String completeTask(@Path("alarm_id") String alarmPath, @Path("task_list_id") String taskListPath, @Path("task_id") String taskPath, @Body NetMessage message) throws RetrofitError;

    /**
     * UnComplete a task. Marks task to the alarm process data as un-complete
     */
    @PATCH("/alarms/{alarm_id}/task_lists/{task_list_id}/{task_id}/uncomplete")
    String unCompleteTask(@Path("alarm_id") String alarmPath, @Path("task_list_id") String taskListPath, @Path("task_id") String taskPath, @Body NetMessage message) throws RetrofitError;

    /**
     * Incremental fetch of task lists. Task items come from /tasks/after, so both must be polled
     * to keep lists and their items consistent.
     */
    @GET("/task_lists/after/{unix_timestamp}")
    NetTaskListsList getAllTaskListsUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * Update a task.
     */
    @PATCH("/tasks/{id}")
    String updateTask(@Path("id") String taskId, @Body NetTaskItemCreate task) throws RetrofitError;

    /**
     * Update an external task.
     */
    @PATCH("/tasks/external/{id}")
    String updateExternalTask(@Path("id") String taskId, @Body NetTaskItemCreate task) throws RetrofitError;

    /**
     * Get task item status info which belongs to an alarm and its items of its task_lists updated since newer_than.
     */
    @GET("/alarms/{id}/tasks_process_data/after/{unix_timestamp}")
    NetTaskStatusList getTaskItemsStatusOfAlarmUpdated(@Path("id") String alarm_id, @Path("unix_timestamp") long newer_than) throws RetrofitError;

    /**
     * External-alarm counterpart of the call above. The id must belong to an external alarm,
     * because the two are served from separate paths.
     */
    @GET("/alarms/external/{id}/tasks_process_data/after/{unix_timestamp}")
    NetTaskStatusList getExternalTaskItemsStatusOfAlarmUpdated(@Path("id") String alarm_id, @Path("unix_timestamp") long newer_than) throws RetrofitError;

    /**
     * Complete a task. Marks task to the alarm process data as complete
     */
    @PATCH("/alarms/external/{alarm_id}/task_lists/{task_list_id}/{task_id}/complete")
    String completeExternalTask(@Path("alarm_id") String alarmPath, @Path("task_list_id") String taskListPath, @Path("task_id") String taskPath, @Body NetMessage message) throws RetrofitError;

    /**
     * UnComplete a task. Marks task to the alarm process data as un-complete
     */
    @PATCH("/alarms/external/{alarm_id}/task_lists/{task_list_id}/{task_id}/uncomplete")
    String unCompleteExternalTask(@Path("alarm_id") String alarmPath, @Path("task_list_id") String taskListPath, @Path("task_id") String taskPath, @Body NetMessage message) throws RetrofitError;

    /**
     * Modify the links of tasks to a task list.
     */
    @PATCH("/task_lists/{id}/tasks.ids")
    String modifyTaskToListLink(@Path("id") String taskListId, @Body JsonArray tasksIds) throws RetrofitError;

    /**
     * Get my responsibilities
     */
    @GET("/me/responsibilities.ids")
    String[] getMyResponsibilities() throws RetrofitError;

    /**
     * Set my responsibilities
     */
    @PATCH("/me/responsibilities.ids")
    String setMyResponsibilities(@Body JsonArray rolesIds) throws RetrofitError;

    /**
     * Stores the push registration id for the current user; it is replaced as a whole on each
     * call.
     */
    @PATCH("/me/push_id")
    String setPushNotificationRegistrationId(@Body NetUserPushNotificationId registrationId) throws RetrofitError;

    /**
     * Get the list of contacts updated since newer_than
     */
    @GET("/contacts/after/{unix_timestamp}")
    public NetContactsList getAllContactsUpdated(@Path("unix_timestamp") long newer_than);

    /**
     * Get the list of contact lists updated since newer_than
     */
    @GET("/contact_lists/after/{unix_timestamp}")
    public NetContactListDescriptorsList getAllContactListsUpdated(@Path("unix_timestamp") long newer_than);

    /**
     * Get the complete list of contacts of a specific contact list
     */
    @GET("/contact_lists/{id}/contacts.ids")
    public ArrayList<String> getContactsOfContactsList(@Path("id") String contact_list_id);

    /**
     * Get the complete list of users of a specific contact list
     */
    @GET("/contact_lists/{id}/users.ids")
    public ArrayList<String> getUsersOfContactsList(@Path("id") String contact_list_id);

    /**
     * Get the complete list of sector insiders of a specific contact list
     */
    @GET("/contact_lists/{id}/sector_insiders.ids")
    public ArrayList<String> getSectorInsiderOfContactsList(@Path("id") String contact_list_id);

    /**
     * Get the complete list of document groups.
     */
    @GET("/document_groups")
    public NetDocumentsGroupList getDocumentsGroupList() throws RetrofitError;

    /**
     * Get the complete list of document groups updated since newer_than.
     */
    @GET("/document_groups/after/{unix_timestamp}")
    public NetDocumentsGroupList getDocumentsGroupListUpdated(@Path("unix_timestamp") long newer_than) throws RetrofitError;

    /**
     * Get the complete list of documents updated since newer_than.
     */
    @GET("/documents/after/{unix_timestamp}")
    public NetDocumentFilesList getDocumentsListUpdated(@Path("unix_timestamp") long newer_than) throws RetrofitError;

    /**
     * Get list of all roles in system
     */
    @GET("/dictionaries/roles")
    public NetRolesList getRolesList() throws RetrofitError;

    /**
     * @brief
     * @details Get list of all alarm sectors for my location
     * @return list of Alarm sectors
     */
    @GET("/alarm_sectors")
    public NetAlarmSectorsList getAlarmSectorsList() throws RetrofitError;

    /**
     * @brief
     * @details Get list of all alarm sectors updated after timestamp for my location
     * @return list of Alarm sectors
     */
    @GET("/alarm_sectors/after/{unix_timestamp}")
    public NetAlarmSectorsList getAlarmSectorsListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * Get list of all sector insiders in my location
     */
    @GET("/sector_insiders")
    public NetSectorInsiderList getSectorInsiderList() throws RetrofitError;

    /**
     * Get list of all updated sector insiders in my location
     */
    @GET("/sector_insiders/after/{unix_timestamp}")
    public NetSectorInsiderList getSectorInsiderListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * Add a sector insider to my location
     */
    @PATCH("/locations/sector_insiders/ext_id/{id}")
    public String addSectorInsiderToSector(@Path("id") String id) throws RetrofitError;

    /**
    * Get list of all users in my location
    */
   @GET("/users")
   public NetUsersList getFullUsersList() throws RetrofitError;

   /**
   * Get list of all updated users in my location
   */
   @GET("/users/after/{unix_timestamp}")
   public NetUsersList getFullUsersListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all building sectors for my location
     * @return list of Building sectors
     */
    @GET("/building_sectors")
    public NetBuildingSectorsList getBuildingSectorsList() throws RetrofitError;

    /**
     * @brief
     * @details Get list of all building sectors updated after lastUpdate for my location
     * @return list of Building sectors
     */
    @GET("/building_sectors/after/{unix_timestamp}")
    public NetBuildingSectorsList getBuildingSectorsListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all room sectors in my location
     * @return list of Room sectors
     */
    @GET("/room_sectors")
    public NetRoomSectorsList getRoomSectorsList() throws RetrofitError;

    /**
     * @brief
     * @details Get list of all updated room sectors in my location
     * @return list of Room sectors
     */
    @GET("/room_sectors/after/{unix_timestamp}")
    public NetRoomSectorsList getRoomSectorsListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get my location
     * @return Location information
     */
    @GET("/me/location")
    public NetLocationItem getMyLocationItem() throws RetrofitError;

    /**
     * @brief
     * @details Get the RFID key of my current location
     * @return Location key
     */
    @GET("/locations/current/rfid_key")
    public NetLocationKey getMyLocationKey() throws RetrofitError;

    /**
     * Queried for the current location only; there is no location argument.
     */
    @GET("/locations/current/external_alarms_support")
    public NetExternalAlarmSupport isSupportingExternalAlarms() throws RetrofitError;

    /**
     * Despite the name, this is an incremental fetch and always needs a timestamp; no unfiltered
     * variant is declared here.
     */
    @GET("/responsibilities/after/{unix_timestamp}")
    public NetResponsibilitiesList getResponsibilities(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all alarm types for my location
     * @return list of alarm types
     */
    @GET("/alarm_types/after/{unix_timestamp}")
    public NetAlarmTypesList getAlarmTypesListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all info items for my location
     * @return list of info items
     */
    @GET("/alarm_types/info_items/after/{unix_timestamp}")
    public NetInfoItemsList getAlarmTypeInfoItemsListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all participation option for my location
     * @return list of participation options
     */
    @GET("/alarm_types/participation_options/after/{unix_timestamp}")
    public NetParticipationOptionList getParticipationOptionListUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * @brief
     * @details Get list of all alarm levels for my location
     * @return list of alarm levels
     */
    @GET("/alarm_types/alarm_levels/after/{unix_timestamp}")
    public NetAlarmLevelsList getAlarmLevelsUpdated(@Path("unix_timestamp") long timestamp) throws RetrofitError;

    /**
     * Incremental fetch of RBAC data. The overload below with no argument fetches the full set
     * from /rbac. Both share a name, so the argument count decides which endpoint is hit.
     */
    @GET("/rbac/after/{unix_timestamp}")
    public NetRBACList getRBACUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * Despite the name, this takes no timestamp and returns the complete RBAC list.
     */
    @GET("/rbac")
    public NetRBACList getRBACUpdated() throws RetrofitError;

    /**
     * The id is an external id, as the ext_id path segment shows, not an internal user id.
     */
    @PATCH("/locations/users/ext_id/{id}")
    public String addUserToSector(@Path("id") String id) throws RetrofitError;

    /**
     * MultipartTypedOutput is a TypedOutput, so Retrofit writes it as the body without passing it
     * through the Gson converter. The caller must build the parts and their content types.
     */
    @POST("/files/alarms/{alarm_id}/file")
    public EvaNetIdResponse addCustomAttachment(@Path("alarm_id") String id, @Body MultipartTypedOutput attachment) throws RetrofitError;

    @POST("/files/alarms/external/{alarm_id}/file")
    public EvaNetIdResponse addExternalCustomAttachment(@Path("alarm_id") String id, @Body MultipartTypedOutput attachment) throws RetrofitError;

    /**
     * Replacing an existing file also uses POST, with the file id as a second path segment.
     * Multipart bodies go through the same unconverted path as when adding.
     */
    @POST("/files/alarms/{alarm_id}/file/{file_id}")
    public EvaNetIdResponse updateCustomAttachment(@Path("alarm_id") String id, @Path("file_id") String fileId, @Body MultipartTypedOutput attachment) throws RetrofitError;

    /**
     * DELETE on this path clears maintenance mode; the POST below on the same path sets it.
     * Neither sends a body, so type and name alone identify the service.
     */
    @DELETE("/external_services/{type}/{name}/maintenance")
    public String disableMaintenanceModeConfig(@Path("type") String type, @Path("name") String name) throws RetrofitError;

    /**
     * The counterpart of the DELETE above. The verb alone tells the server which way to switch, so
     * the two must not be swapped.
     */
    @POST("/external_services/{type}/{name}/maintenance")
    public String enableMaintenanceModeConfig(@Path("type") String type, @Path("name") String name) throws RetrofitError;

    /**
     * Check-in carries a body, while checkout below sends only the path.
     */
    @PATCH("/visitors/{id}/checkin")
    public String visitorCheckIn(@Path("id") String id, @Body NetVisitorCheckIn visitorCheckIn) throws RetrofitError;

    /**
     * No body is sent; the visitor id alone ends the visit.
     */
    @PATCH("/visitors/{id}/checkout")
    public String visitorCheckOut(@Path("id") String id) throws RetrofitError;

    /**
     * Sends a full visitor object as the patch body, even though the parameter is named for
     * checkout.
     */
    @PATCH("/visitors/{id}")
    public String visitorTimeChange(@Path("id") String id, @Body NetVisitorObject visitorCheckOut) throws RetrofitError;

    /**
     * Incremental visitor fetch, using the same timestamp format as the other "after" calls.
     */
    @GET("/visitors/after/{unix_timestamp}")
    public NetVisitorList getVisitorListUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * Looks up by external id, which is a different key from the {id} used by the visitor PATCH
     * calls above.
     */
    @GET("/visitors/ext/{ext_id}")
    public NetVisitorObject getVisitorByExtID(@Path("ext_id") String id) throws RetrofitError;

    /**
     * The query is fixed in the relative URL, and type_in is repeated so the server receives both
     * values. Both are needed, because the result feeds screens that handle espa and transducer
     * services together. getExternalServices below sends no filter.
     */
    @GET("/external_services?type_in=espa&type_in=transducer")
    public NetExternalServicesList getESPAExternalServices() throws RetrofitError;

    @GET("/external_services")
    public NetExternalServicesList getExternalServices() throws RetrofitError;

    /**
     * Same verb and path as the transducer variant below; only the body type differs, and that
     * type alone decides which JSON shape Gson sends. Choose the method by service type, not by
     * name.
     */
    @PATCH("/external_services/{type}/{name}")
    public String maintenanceModeRule(@Path("type") String type, @Path("name") String name , @Body NetExternalServicePatch ESPAServicePatch) throws RetrofitError;

    /**
     * Shares PATCH /external_services/{type}/{name} with the method above. Passing a transducer
     * patch for an espa service, or the reverse, still reaches the same URL, so the type argument
     * and the body class must agree.
     */
    @PATCH("/external_services/{type}/{name}")
    public String maintenanceTransducerModeRule(@Path("type") String type, @Path("name") String name , @Body NetExternalServiceTransducerPatch ESPAServicePatch) throws RetrofitError;

    /**
     * Reads the current user's schedule; the PATCH below writes it back with a different body
     * type.
     */
    @GET("/me/push_schedule")
    public NetPushSchedule getPushSchedule() throws RetrofitError;

    /**
     * Writes the schedule for the current user only.
     */
    @PATCH("/me/push_schedule")
    public String setPushSchedule(@Body NetSetPushSchedule netSetPushSchedule) throws RetrofitError;

    /**
     * Archive counterpart of getAlarmsListUpdated, returning the same response type under the
     * mobile path.
     */
    @GET("/alarms_archive/mobile/after/{unix_timestamp}")
    public NetAlarmGetsList getArchiveAlarmsListUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * Archive counterpart of the external incremental list.
     */
    @GET("/alarms_archive/external/mobile/after/{unix_timestamp}")
    public NetExternalAlarmGetsList getArchiveExternalAlarmsListUpdated(@Path("unix_timestamp") long newerThan) throws RetrofitError;

    /**
     * Archive confirmations; live alarms use /alarms/{id}/confirmations.
     */
    @GET("/alarms_archive/{id}/confirmations")
    public NetAlarmConfirmationList getAlarmArchiveConfirmations(@Path(value = "id") String alarmId) throws RetrofitError;

    /**
     * External archive confirmations; the id must come from an archived external alarm.
     */
    @GET("/alarms_archive/external/{id}/confirmations")
    public NetAlarmConfirmationList getExternalArchiveAlarmConfirmations(@Path(value = "id") String alarmId) throws RetrofitError;

    /**
     * Unlike the live variants, the archive task data is fetched in full; no timestamp segment
     * exists on this path.
     */
    @GET("/alarms_archive/{id}/tasks_process_data")
    public NetTaskStatusList getTaskItemsStatusOfAlarmArchiveUpdated(@Path("id") String alarm_id) throws RetrofitError;

    /**
     * POST on the telco add path; the body lists the members to add to the alarm's conference.
     */
    @POST("/alarms/{id}/telco/add")
    public String addMemberToConference(@Path("id") String alarm_id, @Body NetMemberToCallList memberToCallList) throws RetrofitError;

    /**
     * Confirming the timer returns the updated heartbeat object, unlike stop below, which returns
     * a string.
     */
    @PATCH("/heartbeat/{heartbeat_id}")
    public NetHeartbeatObject confirmHeartbeatTimer(@Path(value = "heartbeat_id") String heartbeat_id, @Body NetCoordinates coordinates) throws RetrofitError;

    /**
     * Stops the timer itself. Stopping only the alarm it raised is the separate call below.
     */
    @PATCH("/heartbeat/{heartbeat_id}/stop")
    public String stopHeartbeatTimer(@Path(value = "heartbeat_id") String heartbeat_id, @Body NetCoordinates coordinates) throws RetrofitError;

    /**
     * Stops the alarm raised by the timer, as distinct from stopping the timer.
     */
    @PATCH("/heartbeat/{heartbeat_id}/alarm/stop")
    public String stopHeartbeatAlarm(@Path(value = "heartbeat_id") String heartbeat_id, @Body NetCoordinates coordinates) throws RetrofitError;

    /**
     * Creates a timer and returns it, including the heartbeat_id that the calls above need.
     */
    @POST("/heartbeat")
    public NetHeartbeatObject createHeartbeatTimer(@Body NetHeartbeatInformation hbInformation) throws RetrofitError;

    /**
     * Configuration for heartbeat timers; no id is needed.
     */
    @GET("/heartbeat/config")
    public NetHeartbeatConfigObject getHeartbeatConfig() throws RetrofitError;

    /**
     * Fetches one timer by the id returned from createHeartbeatTimer.
     */
    @GET("/heartbeat/{heartbeat_id}")
    public NetHeartbeatObject getHeartbeatTimer(@Path(value = "heartbeat_id") String heartbeat_id) throws RetrofitError;

    /**
     * Keyed by alarm id. The PATCH calls below take the id from the /evacuations/{id} path segment
     * instead.
     */
    @GET("/evacuations/{alarm_id}")
    public NetEvacuationList getEvacuationList(@Path(value = "alarm_id") String alarmId);

    /**
     * Marks the persons in the body as evacuated. Miss and unevacuate below take the same body
     * type on sibling paths, so only the method choice decides the outcome.
     */
    @PATCH("/evacuations/{id}/evacuate")
    public String evacuatePersons(@Path(value = "id") String evacuate, @Body NetEvacuationPersons evacuationPersons) throws RetrofitError;

    /**
     * Has no body; the server identifies the person from the session.
     */
    @PATCH("/evacuations/{id}/evacuate/me")
    public String selfEvacuate(@Path(value = "id") String evacuateSelf) throws RetrofitError;

    /**
     * Same body type as evacuate; only the path suffix changes the recorded state.
     */
    @PATCH("/evacuations/{id}/miss")
    public String missPersons(@Path(value = "id") String evacuate, @Body NetEvacuationPersons evacuationPersons) throws RetrofitError;

    /**
     * Same body type as evacuate; reverses an earlier evacuate for the persons in the body.
     */
    @PATCH("/evacuations/{id}/unevacuate")
    public String unEvacuatePersons(@Path(value = "id") String evacuate, @Body NetEvacuationPersons evacuationPersons) throws RetrofitError;

    /**
     * Fetches a single document by id; the list call below takes several ids at once.
     */
    @GET("/documents/{id}")
    public NetDocumentObject getDocumentById(@Path(value = "id") String document_id) throws RetrofitError;

    /**
     * DELETE on the current user; it takes no id, so it always targets the session's own account.
     */
    @DELETE("/me/user")
    String requestForDeleteUser() throws RetrofitError;

    /**
     * Takes a credential body; unlike most calls here, it names the user explicitly rather than
     * relying on the session.
     */
    @POST("/users/password/reset")
    String resetPassword(@Body NetBasicCredential credential) throws RetrofitError;

    /**
     * Test push over the tunnel channel; the FCM variant below takes the same body type.
     */
    @PATCH("/me/push_test/tunnel")
    public String sendTestPushTunnel(@Body NetTestPush testPush) throws RetrofitError;

    /**
     * Test push over FCM, with the same body type as the tunnel variant.
     */
    @PATCH("/me/push_test/fcm")
    public String sendTestPushFCM(@Body NetTestPush testPush) throws RetrofitError;

    @GET("/documents")
    public NetDocumentFilesList getDocumentsList(@Query("id_in") List<String> id_in) throws RetrofitError;


}
