/*
 * Groups the app's message types as static nested classes, most of them plain holders whose public
 * fields are set once in a constructor and read by whoever receives the object. Many are empty
 * marker classes whose type alone is the message. Four sync-status classes extend
 * NetworkSyncStatusMessage, each fixing its own icon and title resource ids and taking only the
 * details text; NetworkSyncStatusMessageTransport wraps one of them so it can travel as a separate
 * event type. The logout request and response carry the same four flags (relogin, roleChanged,
 * cleanDB, passwordInvalid).
 */
package com.gardevo.eva.events;

import com.gardevo.eva.controllers.DownloadProgressController;
import com.gardevo.eva.network.events.EVABaseNetEvent;
import com.gardevo.eva.database.model.DbAlarm;
import java.util.Date;
import java.util.List;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.network.model.request.NetLoginCredentials;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.telrinix.evalarm.prod.R;
import android.content.Context;
import android.content.res.Resources;
import android.nfc.Tag;
import com.gardevo.eva.fragments.menu.PushType;
import com.gardevo.eva.network.model.request.NetSetPushSchedule;
import com.gardevo.eva.database.model.relation.LnkTaskItem_TaskList;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.network.model.response.user.NetVisitor;

/**
 * Holds no state of its own; each nested class is static, so it is created without an Event
 * instance, e.g. new Event.StopAlarm().
 */
public class Event {

    public static class AbortAlarm {
        public AbortAlarm() {

        }
    }

    public static class AbortMapsDownload extends EVABaseEvent{

        /**
         * Stored as given by the caller; nothing checks it for null.
         */
        public DownloadProgressController.DownloadStatus status;

        public AbortMapsDownload(DownloadProgressController.DownloadStatus status) {
            this.status = status;
        }
    }

    public static class AlarmListSelectModeChanged extends EVABaseNetEvent{
        /**
         * Carries the new selection mode exactly as passed to the constructor.
         */
        public boolean mode;

        public AlarmListSelectModeChanged(boolean mode){
            this.mode = mode;
        }
    }

    public static class AlarmReadConfirmationEvent extends EVABaseEvent {
        public DbAlarm dbAlarm;
        /**
         * Date is mutable and kept by reference, so changes the sender makes to it later also show
         * up here.
         */
        public Date readAt;

        public AlarmReadConfirmationEvent(DbAlarm mAlarm, Date readAt) {
            this.dbAlarm = mAlarm;
            this.readAt = readAt;
        }
    }

    public static class AutoLoginCompleted extends EVABaseEvent {

        }

    public static class BarcodeResponse extends EVABaseNetEvent {
        public String id;

        public BarcodeResponse(String id) {
            this.id = id;
        }
    }

    public static class CallTelcoMember{
        /**
         * Kept by reference; a null or empty list is accepted without a check.
         */
        public List<String> numbers;
        public String singleName;

        public CallTelcoMember(List<String> numbers, String singleName){
            this.numbers = numbers;
            this.singleName = singleName;
        }
    }

    public static class CheckExtendedPermissions {
        public CheckExtendedPermissions() {
        }
    }

    public static class CheckLocationPermissions {

        /**
         * Passed through unchanged from the constructor.
         */
        public int resultCode;

        public CheckLocationPermissions(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    public static class CheckMyLocation extends EVABaseEvent {

        /**
         * Ids of the alarms kept by reference; may be null or empty, nothing checks it.
         */
        public List<String> alarmList;

        public CheckMyLocation(List<String> alarmList) {
            this.alarmList = alarmList;
        }
    }

    public static class CheckpointResponse extends EVABaseNetEvent {
        public int type;
        public String code;
        /**
         * The two-argument constructor sets this to false, so CheckpointResponse(t, c) equals
         * CheckpointResponse(t, c, false).
         */
        public boolean autoScan;

        public CheckpointResponse(int type, String code) {
            this.type = type;
            this.code = code;
            this.autoScan = false;
        }

        public CheckpointResponse(int type, String code, boolean autoScan) {
            this.type = type;
            this.code = code;
            this.autoScan = autoScan;
        }
    }

    public static class ClearUserData extends EVABaseEvent{
        public boolean relogin;

        /**
         * The no-argument form leaves relogin false, the same as new ClearUserData(false).
         */
        public ClearUserData(){this.relogin = false;}
        public ClearUserData(boolean relogin){this.relogin = relogin;}
    }

    public static class ConfirmHeartbeatMovement extends EVABaseEvent {
        public ConfirmHeartbeatMovement(){}
    }

    public static class ConfirmHeartbeatMovementInBackground extends EVABaseEvent {
        /**
         * The heartbeat object is kept by reference, not copied.
         */
        public DbHeartbeat mHeartBeat;

        public ConfirmHeartbeatMovementInBackground(DbHeartbeat mHeartBeat) {
            this.mHeartBeat = mHeartBeat;
        }
    }

    public static class ContinueMapsDownload extends EVABaseEvent{

        }

    /**
     * Abstract and empty, so it cannot be created directly; only a subclass can.
     */
    public static abstract class CreateAlarm {
        }

    public static class CreateAlarmTypeChanged extends EVABaseEvent {
        public CreateAlarmTypeChanged() {
        }
    }

    public static class CreatedAlarmIsAlreadyExisting extends EVABaseEvent {
        }

    public static class DatabaseInitCompleted extends EVABaseEvent {

        }

    /**
     * Abstract like CreateAlarm, so only a subclass of it can be posted.
     */
    public static abstract class DatasetInvalidated extends EVABaseEvent {

        }

    public static class DisconnectWSS {

        }

    public static class DisplayRotation extends EVABaseNetEvent {
          public int orientation;

          public DisplayRotation(int orientation) {
            this.orientation = orientation;
          }
        }

    public static class DoRelogin {
        }

    public static class EvacuateViaNFC extends EVABaseEvent{

        public DbEvacuation user;
        public EvacuateViaNFC(DbEvacuation user){
            this.user = user;
        }
    }

    public static class FinishPushView extends EVABaseEvent {

        }

    public static class ForbiddenToCreateAlarm extends EVABaseEvent {
        }

    public static class GCMRegisteredSuccess extends EVABaseEvent {

        }

    public static class GCMRegisteredUnsuccess extends EVABaseEvent {

        }

    public static abstract class GetMenuData {

        }

    public static class HeartbeatBlinking extends EVABaseEvent {
        public boolean letBlink;
        public HeartbeatBlinking(boolean letBlink){
            this.letBlink = letBlink;
        }

    }

    public static class HeartbeatFallDetectionSOSCreated extends EVABaseEvent {

        }

    public static class HeartbeatSOSCreated extends EVABaseEvent {

        }

    public static class HeartbeatStopped extends EVABaseEvent {

        }

    public static class InformAboutNewAppVersion extends EVABaseNetEvent {

        }

// Login event
    public static final class LoginCompleted extends EVABaseResponse {
        public NetLoginCredentials credentials;
        public NetSession mSession;
        /**
         * The initial values here never reach an instance, because the only constructor assigns
         * all four fields from its arguments.
         */
        public boolean saveData = true;
        public boolean relogin = false;


        public LoginCompleted(NetLoginCredentials credentials, NetSession mSession, boolean saveData, boolean relogin) {
            this.credentials = credentials;
            this.mSession = mSession;
            this.saveData = saveData;
            this.relogin = relogin;
        }

    }

// Logout event
    public static final class LogoutCompleted extends EVABaseResponse {
        /**
         * As in LoginCompleted, these initial values, including roleChanged = true, are
         * overwritten by the single constructor.
         */
        public boolean relogin = false;
        public boolean roleChanged = true;
        public boolean cleanDB = false;
        public boolean passwordInvalid = false;

        /**
         * The parameter cleanDb is stored in the field cleanDB.
         */
        public LogoutCompleted(boolean relogin, boolean roleChanged, boolean cleanDb, boolean passwordInvalid) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleanDb;
            this.passwordInvalid = passwordInvalid;
        }
    }

    public static class LogoutFail extends EVABaseEvent {

        }

    public static class LowStorage extends EVABaseNetEvent {

        }

    public static class MakeEmergencyCall extends EVABaseEvent {

        }

    public static class NetworkConnectivityChanged extends EVABaseEvent {
        /**
         * Filled from the constructor parameter named isEnabled.
         */
        public boolean isConnected;

        public NetworkConnectivityChanged(boolean isEnabled) {
            this.isConnected = isEnabled;
        }
    }

    public static final class NetworkSyncCompleted extends NetworkSyncStatusMessage {
        public NetworkSyncCompleted(CharSequence details) {
            // Each subclass fixes its icon and title ids, so a caller supplies only the details
            // text.
            super(R.drawable.success_icon, R.string.alarm_list_sync_finished, details);
        }
    }

    public static final class NetworkSyncFailed extends NetworkSyncStatusMessage {
        public final String errorException;

        public NetworkSyncFailed(CharSequence details, String errorException) {
            // errorException is the only field beyond the shared three, and it is final like them.
            super(R.drawable.failed_icon, R.string.alarm_list_sync_failed, details);
            this.errorException = errorException;
        }
    }

    public static final class NetworkSyncOutgoingAlarmsPending extends NetworkSyncStatusMessage {
        public NetworkSyncOutgoingAlarmsPending(CharSequence details) {
            super(R.drawable.reload_icon, R.string.alarm_list_sync_outgoing_pending, details);
        }
    }

    public static final class NetworkSyncRunning extends NetworkSyncStatusMessage {
        public NetworkSyncRunning(CharSequence details) {
            // An icon id of 0 makes toString(Context) leave the icon part out when a Context is
            // given, since it appends only ids above 0.
            super(0, R.string.alarm_list_sync, details);
        }
    }

    public static abstract class NetworkSyncStatusMessage extends EVABaseEvent {

        /**
         * Android resource ids; 0 means none, and toString(Context) skips such an id when a
         * Context is given.
         */
        public final int iconResourceId;
        public final int title;
        public final CharSequence details;

        public NetworkSyncStatusMessage(int iconResourceId, int title, CharSequence details) {
            this.iconResourceId = iconResourceId;
            this.title = title;
            this.details = details;
        }

        /**
         * This overload takes a Context and does not override Object.toString(); calling
         * toString() with no argument does not reach it.
         */
        @SuppressWarnings("StringBufferReplaceableByString")
        public String toString(Context ctx) {
            // getClass() gives the concrete subclass, so the text starts with e.g.
            // NetworkSyncFailed rather than the base name.
            final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
            sb.append('{');
            if (ctx != null) {
                final Resources r = ctx.getResources();
                // With a Context, ids above 0 are printed as resource entry names; an id above 0
                // that names no resource makes getResourceEntryName throw
                // Resources.NotFoundException.
                if (iconResourceId > 0) sb.append("iconResourceId=").append(r.getResourceEntryName(iconResourceId));
                // The ", " separator is attached to title, so when the icon is skipped the text
                // reads e.g. NetworkSyncRunning{, title=alarm_list_sync, details=...}.
                if (title > 0) sb.append(", title=").append(r.getResourceEntryName(title));
            } else {
                // Without a Context, both ids are printed as raw numbers, including 0.
                sb.append("iconResourceId=").append(iconResourceId);
                sb.append(", title=").append(title);
            }
            // A null details is printed as the text null by StringBuilder.append.
            sb.append(", details=").append(details);
            sb.append('}');
            return sb.toString();
        }
    }

    public static final class NetworkSyncStatusMessageTransport extends EVABaseEvent {

        public final NetworkSyncStatusMessage message;

        public NetworkSyncStatusMessageTransport(NetworkSyncStatusMessage message) {
            this.message = message;
        }

        /**
         * Does the same as the constructor, wrapping the message without copying it.
         */
        public static NetworkSyncStatusMessageTransport wrap(NetworkSyncStatusMessage message) {
            return new NetworkSyncStatusMessageTransport(message);
        }

        @Override
        public String toString() {
            // String concatenation uses the message's no-argument toString, not the
            // toString(Context) overload, and prints null for a null message.
            return "NetworkSyncStatusMessageTransport:" + message;
        }
    }

    public static class NewAlarm extends EVABaseEvent {
        public boolean isExternal;

        public NewAlarm(boolean isExternal) {
            this.isExternal = isExternal;
        }
    }

    public static class NewMapsAvailable extends EVABaseEvent{

        /**
         * The list passed in is kept by reference under a different name.
         */
        public List<String> typeList;

        public NewMapsAvailable(List<String> types){
            this.typeList = types;
        }
    }

    public static class NfcIntentDetected {
        /**
         * The NFC Tag is kept as received; nothing checks it for null.
         */
        public Tag tag;
        public NfcIntentDetected(Tag tag){
            this.tag = tag;
        }
    }

    public static class OkStorage extends EVABaseNetEvent {

        }

    public static class OpenMaintenanceMode {

        }

    public static class PushCheckError {

        }

    public static class PushCheckSuccess {
        /**
         * The constructor parameter pushType is stored here.
         */
        public PushType type;

        public PushCheckSuccess(PushType pushType) {
            type = pushType;
        }
    }

    public static class PushScheduleEvent extends EVABaseEvent {

        public NetSetPushSchedule pushSchedule;

        public PushScheduleEvent(NetSetPushSchedule pushSchedule) {
            this.pushSchedule = pushSchedule;
        }
    }

    public static class ReceivePushTest {
        public String pushVia;

        public ReceivePushTest(String pushVia) {
            this.pushVia = pushVia;
        }
    }

    public static class ReloadTaskView {
        }

    public static class RemoveTaskList extends EVABaseNetEvent {
        public LnkTaskItem_TaskList item;

        public RemoveTaskList(LnkTaskItem_TaskList item) {
            this.item = item;
        }
    }

/////////////////////////////
    /// Request events
    /////////////////////////////

    public static final class RequestAutoReLogin extends EVABaseRequest {

    }

    public static final class RequestLogout extends EVABaseRequest {



        /**
         * Each flag starts false, and each constructor sets only the flags it takes, so the rest
         * stay false.
         */
        public boolean relogin = false;
        public boolean roleChanged = false;
        public boolean cleanDB = false;
        public boolean passwordInvalid = false;

        /**
         * Leaves all four flags false.
         */
        public RequestLogout() {
        }

        /**
         * cleanDB and passwordInvalid stay false with this form.
         */
        public RequestLogout(boolean relogin, boolean roleChanged) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
        }

        public RequestLogout(boolean relogin, boolean roleChanged, boolean cleandb) {
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleandb;
        }

        /**
         * The argument order differs from the three-argument form: RequestLogout(true, false,
         * false) sets relogin, while RequestLogout(true, false, false, false) sets passwordInvalid
         * and leaves relogin false.
         */
        public RequestLogout(boolean passwordInvalid, boolean roleChanged, boolean cleandb, boolean relogin) {
            this.passwordInvalid = passwordInvalid;
            this.relogin = relogin;
            this.roleChanged = roleChanged;
            this.cleanDB = cleandb;
        }

    }

    public static final class RequestRegisterFCMGoogle extends EVABaseRequest {

        }

    public static class ResetHeartbeatIcon extends EVABaseEvent {

        public ResetHeartbeatIcon() {

        }
    }

    public static class ReturnToHomeScreenEventAndClearNotification extends EVABaseEvent {
        public DbAlarm alarm;

        public ReturnToHomeScreenEventAndClearNotification(DbAlarm alarm) {
            this.alarm = alarm;
        }
    }

    public static class SOSAlarmCreated extends EVABaseEvent {

        }

    public static class ScanResponse extends EVABaseNetEvent {
        public String id;
        public boolean isReport;
        public boolean autoScan;

        /**
         * The parameter existingReport is stored as isReport.
         */
        public ScanResponse(String id, boolean existingReport, boolean autoScan) {
            this.id = id;
            this.isReport = existingReport;
            this.autoScan = autoScan;
        }
    }

    public static final class ShowCustomNotification extends EVABaseResponse {
        public DbAlarm alarm;
        public DbPushNotification push;

        /**
         * The arguments come push first, then alarm, the opposite of the field order.
         */
        public ShowCustomNotification(DbPushNotification push, DbAlarm mAlarm) {
            this.alarm = mAlarm;
            this.push = push;
        }
    }

    public static abstract class ShowEVALARMNews extends EVABaseNetEvent {
        }

    public static class ShowLastAlarmEvent extends EVABaseNetEvent {
        }

    public static class ShowNotificationPopUp extends EVABaseNetEvent {
        public DbPushNotification push;

        public ShowNotificationPopUp(DbPushNotification push) {
            this.push = push;
        }
    }

    public static class ShowTaskLists extends EVABaseNetEvent {

        }

    public static abstract class ShowToast {
            /**
             * No constructor sets these fields, so toast starts null and toastLength 0 until a
             * subclass or caller assigns them.
             */
            public String toast;
            public int toastLength;
        }

    public static class StartBarcodeScan extends EVABaseNetEvent {

        }

    public static class StartImagePickerActivity extends EVABaseEvent {
        }

    public static class StartLocationListeningForInterventionAlarm {

        }

    public static class StartLocationListeningForSOSAlarm extends EVABaseEvent {

        }

    public static class StartNFCScan extends EVABaseNetEvent {

        }

    public static class StartNewSOSAlarm extends EVABaseEvent {

        }

    public static class StartNewScan extends EVABaseNetEvent {
        /**
         * Both flags are stored as given, with no rule tying them together; both may be true or
         * both false.
         */
        public boolean hasNFCTask;
        public boolean hasScanTask;

        public StartNewScan(boolean hasNFCTask, boolean hasScanTask) {
            this.hasNFCTask = hasNFCTask;
            this.hasScanTask = hasScanTask;
        }
    }

    public static class StartRFIDReading {

        }

    public static class StopAlarm extends EVABaseEvent {

        }

    public static class StopLocationListeningForInterventionAlarm {

        }

    public static class StopLocationListeningForSOSAlarm extends EVABaseEvent {

        }

    public static class UpdateEvacuationList extends EVABaseEvent {

        }

    public static class UpdateGCMRegistration extends EVABaseEvent {

        }

    public static class UpdateInformationEvent extends EVABaseNetEvent{

        }

    public static class UpdateMenuData {

        public String title;
        public String screenName;
        /**
         * Filled from the parameter pos; no range is checked.
         */
        public int position;

        public UpdateMenuData(String title, String screenName, int pos) {
            this.title = title;
            this.screenName = screenName;
            this.position = pos;
        }


    }

    public static class UpdateProfile {

        public DbUser mUser;

        public UpdateProfile(DbUser mUser) {
            this.mUser = mUser;
        }
    }

    public static class UpdateProgressBar extends EVABaseEvent {
        /**
         * No check ties the values together, so currentValue may exceed maxValue and maxValue may
         * be 0 or negative.
         */
        public boolean show;
        public int currentValue;
        public int maxValue;

        public UpdateProgressBar(boolean show, int currentValue, int maxValue){
            this.show = show;
            this.currentValue = currentValue;
            this.maxValue = maxValue;
        }
    }

    public static class UpdateTaskInfo extends EVABaseNetEvent{

        /**
         * Carries the same two flags as StartNewScan.
         */
        public boolean hasNFCTask;
        public boolean hasScanTask;

        public UpdateTaskInfo(boolean hasNFCTask, boolean hasScanTask) {
            this.hasNFCTask = hasNFCTask;
            this.hasScanTask = hasScanTask;
        }
    }

    public static class UploadAttachmentDone extends EVABaseEvent {

        }

    public static class VisitorResponse {
        /**
         * Filled from the constructor parameter named user.
         */
        public NetVisitor visitor;

        public VisitorResponse(NetVisitor user) {
            this.visitor = user;
        }
    }
}
