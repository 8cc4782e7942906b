/*
 * Drives the alarm details tab. It loads an AlarmDetailsDTO through a LoaderManager loader,
 * renders it into the view cells (type, levels, message, coordinates, location sectors, info
 * items, attachments, status history), and sends edits back through further loaders and
 * single-thread executors. The host activity is expected to implement IAlarmDetailsWizard: it
 * supplies the DbAlarm, the permission object, upload state and the toolbar buttons, and most
 * methods dereference the wizard field. Reads flow updateAlarmDetails → details loader →
 * onLoadFinished → trySetDataToUI. Edits flow from a dialog callback → applyAlarmChanges →
 * ChangeAlarmDetailsLoaderCallbacks, which either re-renders or relaunches the activity. EventBus
 * events delivered on the main thread trigger a refresh, the stop and abort dialogs, the file
 * picker and the end of an attachment upload.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmCreateActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.adapters.OnAdapterItemCheckedListener;
import com.gardevo.eva.adapters.SectorBaseListAdapter;
import com.gardevo.eva.adapters.checkable.CheckableItemsAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.AlarmCreateDTOAsyncTaskLoader;
import com.gardevo.eva.async.AlarmDetailsDTOAsyncTaskLoader;
import com.gardevo.eva.async.ChangeAlarmDetailsAsyncTaskLoader;
import com.gardevo.eva.async.ChangeAlarmStateAsyncTaskLoader;
import com.gardevo.eva.async.SectorsMapEntryAsyncTaskLoader;
import com.gardevo.eva.async.SectorsMapEntryCounterAsyncTaskLoader;
import com.gardevo.eva.connectivity.fcm.EVAFirebaseMessagingService;
import com.gardevo.eva.controllers.AttachmentController;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.controllers.SectorsController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmCoordinates;
import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.DbInfoItem;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.DbPersonData;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.EnumAttachmentType;
import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.sectors.DbAlarmSector;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.dto.AlarmDetailsDTO;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment;
import com.gardevo.eva.fragments.EditWithHintsDialogFragment_;
import com.gardevo.eva.fragments.LocationListDialogFragment;
import com.gardevo.eva.fragments.LocationListDialogFragment_;
import com.gardevo.eva.interfaces.IUserDetailsClick;
import com.gardevo.eva.interfaces.OnAttachmentDetailClickListener;
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.request.NetAlarmStatusChangeNote;
import com.gardevo.eva.network.model.request.NetAmWinReport;
import com.gardevo.eva.network.model.response.alarm.NetAlarmLevelHistory;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.network.webservices.WSITenantsApplicationServer;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.EVAConstants;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.files.FileDownloadAsyncTask;
import com.gardevo.eva.utils.files.FileUtils;
import com.gardevo.eva.widgets.AdditionalInformationDetailCell;
import com.gardevo.eva.widgets.AdditionalInformationDetailCell_;
import com.gardevo.eva.widgets.AlarmAttachmentCell;
import com.gardevo.eva.widgets.AlarmAttachmentCell_;
import com.gardevo.eva.widgets.AlarmLevelHistoryCell;
import com.gardevo.eva.widgets.AlarmLevelHistoryCell_;
import com.gardevo.eva.widgets.AlarmStatusHistoryCell;
import com.gardevo.eva.widgets.AlarmStatusHistoryCell_;
import com.gardevo.eva.widgets.InlineNotificationCell;
import com.gardevo.eva.widgets.ParticipationOptionCell;
import com.gardevo.eva.widgets.ParticipationOptionCell_;
import com.gardevo.eva.widgets.SOSAffectedPersonCell;
import com.luseen.autolinklibrary.AutoLinkTextView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as IAlarmDetails for the wizard host and as the LoaderCallbacks only for the alarm details
 * DTO loader; every other loader started here gets its own anonymous or inner callbacks object.
 */
@SuppressWarnings("ALL")
public class AlarmDetailsTabFragment extends Fragment implements IAlarmDetails,LoaderManager.LoaderCallbacks<AlarmDetailsDTO> {

    /**
     * Kept so openGoogleMaps can reuse an already visible map dialog and onLoadFinished can push
     * updated coordinates into it while it is showing.
     */
    public MapsDialogFragment googleMapsDialog;
    /*
       Standard views binding
     */
    public View contentView;
    /**
     * Progress cell shown while the details are loading or an attachment is being fetched;
     * trySetDataToUI, onResume and the download listener hide it again.
     */
    public RelativeLayout cellProgress;
    public ImageView cellTypeIcon;
    public TextView cellTypeValue;

    public RelativeLayout cellTitle;
    public TextView cellTitleTitle;
    public TextView cellTitleValue;
    /**
     * The *Changed marker views in each section are made visible when the alarm's matching
     * *_changed flag is set, and resetUIAlarmChanges hides them all again.
     */
    public View alarmTitleChanged;
    public ImageButton cellTitleEdit;

    public ViewGroup cellMessage;
    public TextView cellMessageTitle;
    public AutoLinkTextView cellMessageValue;
    public View alarmMessageChanged;
    public ImageButton cellMessageEdit;

    public ViewGroup cellLocation;
    public ViewGroup sectorsPavement;
    public TextView cellLocationTitle;
    public ImageButton cellLocationRoute;
    public View alarmLocationChanged;
    /**
     * Section badges are numbered in render order from the running stage counter in
     * trySetDataToUI, so a skipped section shifts the numbers of the ones after it.
     */
    public TextView cellLocationTitleBadge;
    public ImageButton cellLocationEdit;
    public TextView  cellLocationName;
    public TextView unknownLocation;

    public ViewGroup cellSosLocation;
    public TextView cellSosLocationTitle;
    public TextView cellSosLocationValue;
    public ImageButton cellSosLocationDetails;
    public View alarmCoordinatesChanged;

    public RelativeLayout cellStatus;
    public ViewGroup cellStatusContainer;
    public ImageButton cellStatusEdit;
    public TextView cellStatusTitle;
    public TextView cellStatusTitleBadge;
    public AutoLinkTextView cellStatusValue;
    public View alarmInfoItemsChanged;

    public RelativeLayout cellAttachments;
    public TextView cellAttachmentTitle;
    public View alarmAttachmentsChanged;
    public ImageButton cellAttachEdit;
    public TextView emptyAttach;
    public ProgressBar attachmentUpload;
    public ViewGroup cellAttachmentList;
    public ImageButton cellAttachAdd;

    public RelativeLayout cellLevel;
    public TextView cellLevelTitle;
    public TextView cellLevelTitleBadge;
    public View alarmLevelChanged;
    public TextView cellLevelValue;
    public ImageButton cellLevelEdit;
    public ViewGroup cellLevelsList;

    public SOSAffectedPersonCell affectedPersonCell;
    public ViewGroup cellSosAffected;

    public Button descLink;

    public ViewGroup cellLogsList;

    public View alarmDetailsRoot;
    public ViewGroup participationView;
    public View participateSeparator;
    public Button acceptParticipate;
    public ProgressBar participateLoad;
    public Button rejectParticipate;

    public Button beginEvacuationButton;
    public RelativeLayout participationAnswer;
    public TextView participationState;
    public TextView participationOption;
    public ImageView participationEdit;

    /**
     * Inline banner reporting the progress, success or failure (with a retry action) of
     * applyAlarmChanges; onResume reconfigures it once for the detail screen.
     */
    public InlineNotificationCell alarmsDetailsUpdateStatus;
    /*
      Not view stuff.
     */

    public static final String TAG = "AlarmDetailsTabFragment";
    public EventBus eventBus;
    public BuildingLocationListDialogFragment buildingLocationChangeDialog ;
    public LocationListDialogFragment locationChangeDialog;
    public EditWithHintsDialogFragment dialogFragment;
    public ChangeAlarmLevelsDialogFragment levelDialog;
    public ChangeAlarmInfoItemsDialogFragment infoDialog;
    public ContactDetailsDialogFragment detailsDialog;
    /**
     * Application-wide database helper, taken from EVApplication in onCreate and used for every
     * DAO query and update in this fragment.
     */
    public EVADatabaseHelper mHelper;
    /**
     * Latest DTO delivered by the details loader; the edit dialogs mutate it in place, and
     * applyAlarmChanges hands this same object to the change loader.
     */
    public AlarmDetailsDTO alarmDetails;
    /**
     * Reassigned in several places: from the wizard in onViewCreated, from alarmDetails.alarm at
     * each render, and from a fresh wizard read in updateAlarmDetails.
     */
    public DbAlarm alarm;

    /**
     * Gate for trySetDataToUI; set in myAfterViews so rendering never touches view fields before
     * they are assigned.
     */
    public boolean myViewsInflated = false;
    /**
     * Whether the wizard reports this tab as the visible one; toolbar buttons are only changed
     * while it is true. Refreshed in onCreate, onResume and at every render.
     */
    public boolean isTabActive = false;

    /**
     * Set when sending changes failed; updateAlarmDetails then retries applyAlarmChanges instead
     * of reloading the DTO, and a later success relaunches the activity.
     */
    public boolean alarmHasUpdates = false;
    /**
     * Location flag of the failed change request, replayed when updateAlarmDetails retries it.
     */
    public boolean isLocationStructureUpdated = false;

    public WSITenantsApplicationServer wsTas;
    public FileDownloadAsyncTask asyncTask;
    /**
     * Room entries checked through their parent alarm sector while those rooms are not rows of the
     * location dialog's adapter; they are appended to the dialog result on apply. Reset each time
     * cellLocationEdit runs.
     */
    public List tmpCheckList;

    /**
     * Question texts gathered while info items are rendered; cellStatusEdit consults it to decide
     * how an answer from the info items dialog is stored.
     */
    public ArrayList notAnsweredInfoItems = new ArrayList<>();

    /**
     * Static, so every instance shares these colors; each onCreate reloads them from resources,
     * keeping them in step with the current configuration.
     */
    public static int ROOM_BACKGROUND_COLOR;
    public static int ALARM_BACKGROUND_COLOR;
    public static int BUILDING_BACKGROUND_COLOR;

    public static int ROOM_FOREGROUND_COLOR;
    public static int ALARM_FOREGROUND_COLOR;
    public static int BUILDING_FOREGROUND_COLOR;

    public static int TITLE_COLOR_NORMAL;
    public static int TITLE_COLOR_CHANGED;

    /**
     * Loader ids must stay distinct within this fragment's LoaderManager, because restartLoader
     * with an id already in use replaces the loader registered under it.
     */
    private static final int LOADER_ID_ALARM_DETAILS_DTO = 12212;
    private static final int LOADER_ID_CHANGE_ALARM_DETAILS = 22;
    private static final int LOADER_ID_CHANGE_ALARM_STATE = 11;
    private static final int LOADER_ID_SHOW_DIALOG_SECTORS = 6;
    private static final int LOADER_ID_SECTORS_COUNTER = 33;
    private static final int LOADER_ID_CHECK_STRUCTURE = 44;
    private static final int LOADER_ID_REPLY = 55;

    /**
     * mDialog holds whichever custom dialog (participation options or the close/abort report) was
     * opened last; opening another replaces the reference, and dismissDialogs closes it on
     * destroy.
     */
    public AlertDialog mAlertDialog;
    public Dialog mDialog;
    /**
     * Set whenever a changed marker is rendered; it makes trySetDataToUI schedule
     * resetUIAlarmChanges 60 seconds later.
     */
    public boolean newChanges = false;

    public IAlarmDetailsWizard wizard;

    /**
     * Option id chosen in this session; setAlarmParticipateStatus falls back to the alarm's stored
     * option id when this is null.
     */
    public String myParticipationOptionId;

    /**
     * -1 means no badge count has been read yet, and updateAlarmDetails skips updating the
     * launcher badge in that case.
     */
    public int unreadAlarmCount = -1;
    public AttachmentController attachmentController;

    /**
     * Registered in onCreate because registerForActivityResult has to be called before the
     * fragment reaches STARTED; AttachmentController uses it to start the picker.
     */
    public ActivityResultLauncher attachmentPickerLauncher;

    /**
     * Coordinates reread from the database at each render; read by the SOS location click and
     * compared in onLoadFinished to detect movement.
     */
    public DbAlarmCoordinates coordinates;

    /**
     * Lets other components ask this fragment to open the attachment picker, since the launcher is
     * registered here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartImagePickerActivity e){
        attachmentController.startPickerActivity(AlarmDetailsTabFragment.this, attachmentPickerLauncher);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller reports a picked file through these callbacks; a successful pick queues
        // the attachment with the wizard and starts the upload.
        attachmentController = new AttachmentController(getContext());
        attachmentController.setOnAttachmentSelectionFinished((filename, mediaUri) -> {
            wizard.addCustomAlarmAttachment(alarm.id, mediaUri, filename, alarm.isExternal);
            wizard.startAttachmentUpload();
            // The upload spinner stays visible until an UploadAttachmentDone event or a later
            // wizard upload-state check hides it.
            attachmentUpload.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), getString(R.string.wait_for_attachment), Toast.LENGTH_LONG).show();
        });
        attachmentController.setOnAttachmentSelectionError(new OnAttachmentSelectionErrorListener() {
            @Override
            public void OnError(String fileName) {
                Toast.makeText(getActivity(), com.radaee.viewlib.R.string.file_not_exist, Toast.LENGTH_LONG).show();
            }
            @Override
            public void OnFileSizeTooBig(String fileName) {
                Toast.makeText(getActivity(), R.string.file_size_limitation_error, Toast.LENGTH_LONG).show();
            }
            @Override
            public void OnFileInInaccessibleDirectory(String fileName) {
                // Building the dialog can throw if the fragment is no longer attached to a
                // context, so the error is only logged.
                try{
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.file_in_inaccessible_directory)
                            .setPositiveButton(R.string.ok, (dialog1, which1) -> dialog1.dismiss()).show();
                }catch (Throwable e){
                    LogWrapper.e(TAG,"showDialog",e);
                }
            }
        });

        attachmentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is forwarded; a cancelled picker is ignored and no attachment
                    // is added.
                    if(result.getResultCode() == Activity.RESULT_OK){
                        attachmentController.handleActivityResult(result.getData());
                    }
                });

        FragmentActivity activity = getActivity();
        // wizard stays null when the host does not implement IAlarmDetailsWizard, and most later
        // methods call it without a null check.
        if (activity instanceof IAlarmDetailsWizard) {
            wizard = (IAlarmDetailsWizard) activity;
            isTabActive = wizard.isTabActive(getClassName());
        }
        mHelper = EVApplication.mInstance.getDatabaseHelper();
        eventBus = EVApplication.mInstance.getEventBus();
        // Paired with the unregister in onDestroy; without it the @Subscribe handlers in this
        // class never receive events.
        eventBus.register(this);

        ROOM_BACKGROUND_COLOR = ContextCompat.getColor(getContext(), R.color.room_sector_background);
        ALARM_BACKGROUND_COLOR = ContextCompat.getColor(getContext(), R.color.alarm_sector_background);
        BUILDING_BACKGROUND_COLOR =
                ContextCompat.getColor(getContext(), R.color.building_sector_background);

        ROOM_FOREGROUND_COLOR = ContextCompat.getColor(getContext(), R.color.room_sector_foreground);
        ALARM_FOREGROUND_COLOR = ContextCompat.getColor(getContext(), R.color.alarm_sector_foreground);
        BUILDING_FOREGROUND_COLOR =
                ContextCompat.getColor(getContext(), R.color.building_sector_foreground);

        TITLE_COLOR_NORMAL = ContextCompat.getColor(getContext(), R.color.alarm_details_title_normal);
        TITLE_COLOR_CHANGED = ContextCompat.getColor(getContext(), R.color.alarm_details_title_changed);

        // Permission flags read later by the toolbar logic, showEditView and the attachment add
        // button.
        mAlarmPermission =  wizard.getAlarmPermission();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wsTas = WebServicesFactory.getInstance().getWsTas();

        alarm = wizard.getDbAlarm();
        if(alarm!=null) {
            try {
                // If the alarm's encapsulated JSON carries an alarm type, that type replaces
                // alarm.alarmType, restored through a ModelConverter localized with the first
                // DbLocationSettings row. The same restore is repeated in trySetDataToUI and
                // updateAlarmDetails so each rendered alarm uses it.
                NetAlarmEncapsulated response = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                if( response != null) {
                    if (response.alarmType != null) {
                        try {
                            EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                            ModelConverter converter = ModelConverter.getLocalizableInstance(helper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst());
                            alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, converter, response.alarmType);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
            // Recorded application-wide as the alarm currently shown, and the alarm sound is
            // stopped as soon as the details open.
            EVApplication.mInstance.lastShowedAlarmId = alarm.id;
            EVAFirebaseMessagingService.stopPlaySound();
            // Read confirmations are skipped in demo mode.
            if(alarm != null && !EVApplication.mInstance.isDemo()) {
                // The first time the details are seen, an AlarmReadConfirmationEvent is posted
                // with the current time for whichever subscriber handles it.
                if(alarm.detailsViewed == DbAlarm.DetailsViewedState.NOT_VIEWED) {
                    eventBus.post(new Event.AlarmReadConfirmationEvent(alarm, new Date(EVAUtils.getCurrentTime())));
                }

                if(alarm.alarmReadConfirmationState == DbAlarm.AlarmReadConfirmationState.NOT_READ) {
                    // The read state changes in memory first so the UI reflects it at once; the
                    // database write runs through DatabaseLockUtils.executeWithTimeout under the
                    // given label.
                    alarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.READ;
                    DatabaseLockUtils.executeWithTimeout(() -> {
                        try {
                            mHelper.getDao(DbAlarm.class).update(alarm);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "update Alarm", e);
                        }
                    }, "AlarmDetailsTabFragment.updateAlarmReadState");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconfigures the shared banner once for the details screen: hides it and switches its
        // context flags from home screen to details.
        if(alarmsDetailsUpdateStatus!=null && !alarmsDetailsUpdateStatus.inAlarmDetails) {
            alarmsDetailsUpdateStatus.hideInDetail();
            alarmsDetailsUpdateStatus.inAlarmDetails = true;
            alarmsDetailsUpdateStatus.inHomescreen = false;
            alarmsDetailsUpdateStatus.mActivity = getActivity();
        }
        try {
            // The view may not be bound yet at this point, so any failure is only logged.
            cellProgress.setVisibility(View.GONE);
        }
        catch (Throwable e){
            LogWrapper.e(TAG,"showAttachment",e);
        }

        // Each resume rereads tab visibility and reloads the details, so returning to the screen
        // shows current data.
        isTabActive = wizard.isTabActive(getClassName());
        updateAlarmDetails();
        // The upload spinner mirrors the wizard's upload state, which can have changed while the
        // fragment was paused.
        setAttachmentLoop(!wizard.isAttachmentUploading() ? View.GONE : View.VISIBLE);
    }

    public void myAfterViews(){

        // Set before the render attempt so trySetDataToUI can draw data the loader may already
        // have delivered.
        myViewsInflated = true;

        // Progress is shown and content hidden; trySetDataToUI swaps them back once a DTO with an
        // alarm is present.
        cellProgress.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);

        trySetDataToUI();

        // Screen size is captured once here and reused by every layout callback below.
        Display display=getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        alarmDetailsRoot.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            try {
                if (wizard != null && isAdded()) {
                    // Relative position of the wizard's bottom anchor on screen. Example: anchor
                    // at 1700 px on a 2000 px display gives 0.85, below 0.86, so the location
                    // dialogs hide their top bars; at 1800 px it gives 0.9 and the bars are shown.
                    float relative = wizard.getBottomAnchorYPosition() / (float) size.y;

                    if (relative < 0.86f) {
                        if(locationChangeDialog != null)
                            locationChangeDialog.hideTopBar();
                        if(buildingLocationChangeDialog != null)
                            buildingLocationChangeDialog.hideTopBar();
                    }else{
                        if(locationChangeDialog != null)
                            locationChangeDialog.showTopBar();
                        if(buildingLocationChangeDialog != null)
                            buildingLocationChangeDialog.showTopBar();
                    }
                }
            }catch (Exception e){
                LogWrapper.e(TAG,"onGlobalLayout", e);
            }
        });

    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed before super.onDestroy while the child fragment manager is still
        // usable.
        dismissDialogs();

        super.onDestroy();
        try {
            // Unregister this class from event bus
            eventBus.unregister(this);
        }
        catch(Throwable e){
            LogWrapper.e(TAG,"mEventBus.unregister",e);
        }
    }

    /**
     * Dismisses all open dialogs.
     */
    private void dismissDialogs() {
        // Each dialog sits in its own try block so an exception from one does not leave the others
        // open; a dialog is only dismissed and its field cleared when it is visible or showing.
        try {
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
        catch (Throwable e){
            LogWrapper.e(TAG,"dialogFragment.dismiss()",e);
        }
        try {
            if(dialogFragment != null && dialogFragment.isVisible()) {
                // dismissAllowingStateLoss is used because this runs during destruction, after the
                // instance state may already have been saved, where a plain dismiss would throw.
                dialogFragment.dismissAllowingStateLoss();
                dialogFragment = null;
            }
        }
        catch (Throwable e){
            LogWrapper.e(TAG,"dialogFragment.dismiss()",e);
        }
        try{
            if(buildingLocationChangeDialog != null && buildingLocationChangeDialog.isVisible()){
                buildingLocationChangeDialog.dismissAllowingStateLoss();
                buildingLocationChangeDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }

        try{
            if(locationChangeDialog != null && locationChangeDialog.isVisible()){
                locationChangeDialog.dismissAllowingStateLoss();
                locationChangeDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try{
            if(googleMapsDialog != null && googleMapsDialog.isVisible()){
                googleMapsDialog.dismissAllowingStateLoss();
                googleMapsDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try{
            if(levelDialog != null && levelDialog.isVisible()){
                levelDialog.dismissAllowingStateLoss();
                levelDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try{
            if(infoDialog != null && infoDialog.isVisible()){
                infoDialog.dismissAllowingStateLoss();
                infoDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try{
            if(detailsDialog !=  null && detailsDialog.isVisible()){
                detailsDialog.dismissAllowingStateLoss();
                detailsDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
        try {
            // Dismiss the dialog
            if(mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        }catch (Throwable e){
            LogWrapper.e(TAG, "destroy", e);
        }
    }

    /**
     * Renders alarmDetails into every cell and sets the wizard's toolbar buttons; it is re-entrant
     * and is called after each details load, after a state change and after a successful edit. It
     * returns early until views are bound and a DTO with an alarm exists.
     */
    private void trySetDataToUI() {

        if(!myViewsInflated) {
            return;
        }
        if(alarmDetails==null){
            return;
        }
        // The alarm field is replaced by the DTO's alarm, so the rest of the render and later
        // handlers work on that instance.
        alarm = alarmDetails.alarm;
        if(alarm == null) {
            LogWrapper.w(TAG,"Alarm can't be null here.");
            return;
        }
        boolean isInfo = (alarm.category == DbAlarm.Category.INFO);

        cellProgress.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        // A null status is treated as CONFIRMED; switching on a null enum below would throw a
        // NullPointerException.
        if(alarm.currentStatus == null){
            alarm.currentStatus = DbAlarm.State.CONFIRMED;
        }
        try {
            NetAlarmEncapsulated response = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
            if( response != null) {
                if (response.alarmType != null) {
                    try {
                        EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                        ModelConverter converter = ModelConverter.getLocalizableInstance(helper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst());
                        alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, converter, response.alarmType);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        // The casts require the host to be an AlarmDetailsActivity; the action bar color and icon
        // follow the alarm's status.
        int colorActionBar = AlarmUtils.getStatusColorActionBar(getActivity(), alarm);
        ((AlarmDetailsActivity)getActivity()).setActionBarBackgroundColor(colorActionBar);
        ((AlarmDetailsActivity)getActivity()).setActionBarViewColor(alarm.currentStatus);
        boolean isUI = false,isGuestUI = false, participate = false;

        // Role flags: "UI" gives isUI false, "GUEST" makes all three false, any other role gives
        // isUI true; participate additionally needs participationRequested. A missing session
        // throws NullPointerException and leaves all flags false.
        try {
            String userRole = EVApplication.mInstance.getConnection().getSession().userSettings.role;
            isUI = userRole.equals("UI") || userRole.equals("GUEST") ? false : true;
            isGuestUI = userRole.equals("GUEST");
            participate = userRole.equals("GUEST") || !alarm.participationRequested ? false : true;
        } catch (NullPointerException e) {
            LogWrapper.e(TAG, "getSession", e);
        }
        participateSeparator.setVisibility(View.GONE);
        participationView.setVisibility(View.GONE);
        // Badge counter: each shown section increments it before use. Example: no levels but
        // sectors present gives location badge 2 and status badge 3; with levels it is 2, 3 and 4.
        int stage = 1;

        // The assignment inside the condition refreshes isTabActive; when this tab is visible, all
        // four toolbar buttons are hidden first and the switch re-enables the ones that apply.
        if (isTabActive = wizard.isTabActive(getClassName())) {
            wizard.setWastBinVisibility(View.INVISIBLE);
            wizard.setStopButtonVisibility(View.INVISIBLE);
            wizard.setAbortButtonVisibility(View.GONE);
            wizard.setSoundButtonVisibility(View.GONE);
        }

        switch (alarm.currentStatus){
            case CONFIRMED:
                if (isTabActive) {
                    // Stop and waste bin need the stop permission and are never offered for
                    // external alarms.
                    if(mAlarmPermission.stop && !alarm.isExternal) {
                        wizard.setWastBinVisibility(View.VISIBLE);
                        wizard.setStopButtonVisibility(View.VISIBLE);
                    }
                    // Sound icon defaults to the sounding drawable and changes only for MUTE or
                    // VIBRATE; other states keep the default.
                    int drawable = R.drawable.sound_alarm;
                    if (alarm != null && alarm.alarmSoundState != null) {
                        switch (alarm.alarmSoundState) {
                            case MUTE:
                                drawable = R.drawable.silent_alarm;
                                break;
                            case VIBRATE:
                                drawable = R.drawable.vibrate_alarm;
                                break;
                        }
                    }
                    wizard.setSoundButtonIcon(drawable);
                    wizard.setSoundButtonVisibility(alarm.isAnnouncementAlarm() || alarm.isInfoAlarm() ? View.GONE : View.VISIBLE);
                }

                if(!alarm.isAnnouncementAlarm()) {
                    participationView.setVisibility(View.GONE);
                    participateSeparator.setVisibility(View.GONE);
                    participationAnswer.setVisibility(View.GONE);
                    // Participation UI only appears when requested: an existing TRUE or FALSE
                    // answer is shown as the result, NON shows the accept/reject buttons, and both
                    // need the participate role flag.
                    if(alarm.participationRequested){
                        switch (alarm.alarmParticipationState) {
                            case FALSE:
                            case TRUE:
                                if (participate)
                                    setAlarmParticipateStatus(true, alarm.alarmParticipationState);
                                break;

                            case NON:
                                if (participate) {
                                    participationView.setVisibility(View.VISIBLE);
                                    participateSeparator.setVisibility(View.VISIBLE);
                                    participationAnswer.setVisibility(View.GONE);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                break;

            default:
                // For any status other than CONFIRMED, participation buttons, answer and
                // evacuation button are hidden; non-INFO alarms also lose stop and waste bin.
                participationAnswer.setVisibility(View.GONE);
                participationView.setVisibility(View.GONE);
                participateSeparator.setVisibility(View.GONE);
                beginEvacuationButton.setVisibility(View.GONE);
                if (alarm.category != DbAlarm.Category.INFO) {
                    wizard.setWastBinVisibility(View.INVISIBLE);
                    wizard.setStopButtonVisibility(View.INVISIBLE);
                } else {
                    if (isTabActive) {
                        wizard.setWastBinVisibility(View.VISIBLE);
                    }
                }
                // UI-role users still see an earlier accept or reject answer on ALARM-category
                // alarms after they stop being confirmed.
                if(alarm.category == DbAlarm.Category.ALARM && isUI) {
                    if(alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE || alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.FALSE)
                        setAlarmParticipateStatus(true, alarm.alarmParticipationState);
                }
                break;
        }
        // INFO alarms in the visible tab get stop and waste bin whatever their status or the stop
        // permission.
        if(alarm.category == DbAlarm.Category.INFO && isTabActive){
            wizard.setStopButtonVisibility(View.VISIBLE);
            wizard.setWastBinVisibility(View.VISIBLE);
        }

        // alarmType is dereferenced directly, so the type has to be set on the alarm by this
        // point.
        cellTypeValue.setText(alarm.alarmType.name);
        cellTypeIcon.setImageDrawable(AlarmUtils.getAlarmIcon(getActivity(), alarm.alarmType.icon));

        cellProgress.setVisibility(View.GONE);

        // The level list is rebuilt from scratch on every render.
        cellLevelsList.removeAllViews();
        cellLevelTitle.setText(getString(isInfo ? R.string.alarm_level_info : R.string.alarm_level));
        if (alarmDetails.alarmLevels == null || alarmDetails.alarmLevels.isEmpty()) {
            cellLevelValue.setVisibility(View.VISIBLE);
            cellLevelValue.setText(getString(isInfo ? R.string.no_info_level : R.string.no_alarm_level));
        }
        else {
            cellLevelValue.setVisibility(View.GONE);
            cellLevelTitleBadge.setText(String.valueOf(++stage));
            if (alarm.alarmLevelsList_changed) {
                newChanges = true;
                cellLevelTitle.setTextColor(TITLE_COLOR_CHANGED);
                alarmLevelChanged.setVisibility(View.VISIBLE);
            }

            final int levelCount = alarmDetails.alarmLevels.size();
            // Sorted in place by LnkAlarmLevel_Alarm's own ordering, which also changes the order
            // stored in the DTO.
            Collections.sort(alarmDetails.alarmLevels);
            int counter = 0;

            for(LnkAlarmLevel_Alarm justTheAlarmLevel : alarmDetails.alarmLevels) {

                AlarmLevelHistoryCell levelHistoryCell = AlarmLevelHistoryCell_.build(getActivity());

                try{
                    // External alarms take the level contact from the level history JSON of the
                    // first external bundle; internal ones reload the contact by _id. A failure is
                    // only printed, and the cell is still built with whatever contact is set.
                    if(alarm.isExternal) {
                        DbExternalAlarmBundle bundle = (DbExternalAlarmBundle) EVADatabaseHelper.extractLazyCollection(alarmDetails.alarm.getExternalAlarmBundles()).get(0);
                        List<NetAlarmLevelHistory> levelHistories = WebServicesFactory.getBaseGson().fromJson(bundle.alarmLevelsHistoryListSerialized, new TypeToken<List<NetAlarmLevelHistory>>(){}.getType());
                        justTheAlarmLevel.contact = ModelConverter.convertNetUserToContact(levelHistories,justTheAlarmLevel.levelId);
                    }
                    else {
                        justTheAlarmLevel.contact = mHelper.getDao(DbContact.class).queryBuilder().where().eq("_id",justTheAlarmLevel.contact._id).queryForFirst();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // The flag is true only when the level was added at exactly the alarm's creation
                // millisecond.
                levelHistoryCell.setData(justTheAlarmLevel, alarm.createdAt.getTime() == justTheAlarmLevel.addedAt.getTime());
                levelHistoryCell.setListener(attachmentClickListener);
                cellLevelsList.addView(levelHistoryCell);

                // Separators go between cells only: three levels produce two separators.
                if (++counter < levelCount) {
                    cellLevelsList.addView(createSeparator());
                }
            }
        }

        // The level cell stays visible when levels exist or other levels could be added; otherwise
        // it is removed from layout.
        if(cellLevelsList.getChildCount()==0){
            if(alarmDetails.possibleAlarmLevels == null || alarmDetails.possibleAlarmLevels.isEmpty())
                cellLevel.setVisibility(View.GONE);
            else
                cellLevel.setVisibility(View.VISIBLE);
        }else
            cellLevel.setVisibility(View.VISIBLE);

        // Editing needs a non-archived alarm with more possible levels than current entries in
        // alarmLevelsChange. Example: 4 possible and 2 already set shows the button; 4 and 4 hides
        // it. showEditView can still hide it for permission or status.
        if(alarmDetails.possibleAlarmLevels != null && !alarm.isArchived && !alarmDetails.possibleAlarmLevels.isEmpty() && alarmDetails.alarmLevelsChange != null && alarmDetails.possibleAlarmLevels.size() > alarmDetails.alarmLevelsChange.size())
            showEditView(cellLevelEdit);
        else
            hideEditView(cellLevelEdit);

        // --------------

        cellTitle.setVisibility(alarm.isAnnouncementAlarm() ? View.VISIBLE : View.GONE);
        // Title changes are marked even when the title cell itself is hidden for
        // non-announcements.
        if (alarm.alarmTitle_changed) {
            newChanges = true;
            cellTitleTitle.setTextColor(TITLE_COLOR_CHANGED);
            alarmTitleChanged.setVisibility(View.VISIBLE);
        }

        if (alarm.alarmMessage_changed) {
            newChanges = true;
            cellMessageTitle.setTextColor(TITLE_COLOR_CHANGED);
            alarmMessageChanged.setVisibility(View.VISIBLE);
        }

        // An empty message shows a placeholder string; otherwise setAutoLinkText makes links in
        // the text tappable.
        if (TextUtils.isEmpty(alarm.message)){
            cellMessageValue.setText(getString(R.string.alarm_sos_message_empty));
        }
        else {
            cellMessageValue.setAutoLinkText(alarm.message,getString(R.string.info_alarm_apply));
        }

        if (alarm.isAnnouncementAlarm()) {
            if (TextUtils.isEmpty(alarm.title)) {
                cellTitleValue.setText(getString(R.string.no_title_available));
            }
            else {
                cellTitleValue.setText(alarm.title);
            }
        }

        // Title and message are editable only for announcements whose permission allows updates.
        if(alarm.isAnnouncementAlarm() && mAlarmPermission.update) {
            showEditView(cellMessageEdit);
            showEditView(cellTitleEdit);
        }
        else {
            hideEditView(cellMessageEdit);
            hideEditView(cellTitleEdit);
        }

        // ALARM-category alarms hide the message cell when the message is empty; other categories
        // keep it, titled as an SOS message, showing the placeholder.
        if(alarm.category == DbAlarm.Category.ALARM) {
            cellMessageTitle.setText(getString(R.string.alarm_system_message_title));
            cellMessage.setVisibility(TextUtils.isEmpty(alarm.message) ? View.GONE : View.VISIBLE);
        }
        else{
            cellMessageTitle.setText(getString(R.string.sos_message));
        }

        // Both location cells are reset first so a re-render never leaves stale ones visible.
        cellSosLocationDetails.setVisibility(View.INVISIBLE);
        cellSosLocation.setVisibility(View.GONE);
        cellLocation.setVisibility(View.GONE);
        // Coordinates are shown for SW and SOS types or for alarm types that capture a position at
        // creation.
        if (DbAlarmType.isSW(alarm.alarmTypeId) || DbAlarmType.isSos(alarm.alarmTypeId) ||
                (alarm.alarmType != null && alarm.alarmType.geoPositionOnCreate)) {

            // Cleared before the reload so coordinates from an earlier render are not kept when
            // the alarm has none.
            coordinates = null;

            if(alarm.coordinates != null){
                try {
                    coordinates = mHelper.getDao(DbAlarmCoordinates.class).queryBuilder().where().eq("_id", alarm.coordinates._id).queryForFirst();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

            // A latitude of exactly 0 is treated as no position and shown as unknown, with the map
            // button left invisible.
            if (coordinates != null && coordinates.latitude != 0d) {
                String lat = String.valueOf(coordinates.latitude);
                String lon = String.valueOf(coordinates.longitude);

                try {
                    // Each value is cut to nine characters, sign and point included. Example:
                    // 48.1234567891 becomes "48.123456" and -122.419416 becomes "-122.4194".
                    if (lat.length() > 9) {
                        lat = lat.substring(0, 9);
                    }
                    if (lon.length() > 9) {
                        lon = lon.substring(0, 9);
                    }
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "cutCoordinates", e);
                }

                cellSosLocationValue.setText(lat + ", " + lon);
                cellSosLocationDetails.setVisibility(View.VISIBLE);
            } else {
                cellSosLocationValue.setText(getString(R.string.unknown));
            }

            cellSosLocation.setVisibility(View.VISIBLE);
            if (alarm.coordinates_changed) {
                newChanges = true;
                cellSosLocationTitle.setTextColor(TITLE_COLOR_CHANGED);
                alarmCoordinatesChanged.setVisibility(View.VISIBLE);
            }
        }

        cellSosAffected.setVisibility(View.GONE);
        // The affected person comes from the initiator info JSON and falls back to the user row
        // with the initiator's id; if anything throws, the cell stays hidden.
        if (DbAlarmType.isSos(alarm.alarmTypeId)) {
            try {
                DbUser affectedUser = ModelConverter.convertInitiatorInfoToUser(alarm.initiatorInfoJSON);

                if (affectedUser == null) {
                    affectedUser = mHelper.getDao(DbUser.class).queryBuilder().where().eq("id", alarm.initiatorId).queryForFirst();
                }

                affectedPersonCell.setDataToUI(affectedUser);

                cellSosAffected.setVisibility(View.VISIBLE);
            }
            catch (Throwable e) {
                LogWrapper.e(TAG,"affectedPersonCell", e);
            }
        }

        // Location editing is offered first and may be withdrawn below once the sector count or
        // alarm kind is known.
        showEditView(cellLocationEdit);
        if(alarm.sectorCoordinates != null) {
            try {
                // The sector coordinates are refreshed from the database so the route button
                // navigates to stored values.
                mHelper.getDao(DbAlarmCoordinates.class).refresh(alarm.sectorCoordinates);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            cellLocationRoute.setVisibility(View.VISIBLE);
        }

        // With no sector entries the unknown-location label shows and the badge counter is not
        // advanced.
        if (alarmDetails.sectorsMapEntryList == null || alarmDetails.sectorsMapEntryList.isEmpty()) {
            unknownLocation.setVisibility(View.VISIBLE);
        }
        else {

            cellLocationTitleBadge.setText(String.valueOf(++stage));
            if (alarm.alarmLocation_changed) {
                newChanges = true;
                cellLocationTitle.setTextColor(TITLE_COLOR_CHANGED);
                alarmLocationChanged.setVisibility(View.VISIBLE);

            }
            unknownLocation.setVisibility(View.GONE);
            // Entries are drawn read-only; changes go through cellLocationEdit.
            SectorsController.getInstance(null).populateAlarmCreateSectorsLayout(getActivity(), sectorsPavement, alarmDetails.sectorsMapEntryList, SectorsController.Mode.VIEW_ONLY, null);

            // For non-evacuation types, the sector count of the first entry's building is loaded
            // in the background; evacuation alarms or a missing type hide the edit button at once.
            if (alarm.alarmType != null && !DbAlarmType.isEvacuation(alarm.alarmTypeId)) {
                if (isAdded()) {
                    LoaderManager.getInstance(this).restartLoader(LOADER_ID_SECTORS_COUNTER, null, new LoaderManager.LoaderCallbacks<Integer>() {
                        @NonNull
                        @Override
                        public Loader onCreateLoader(int id, Bundle args) {
                            // Entry 0 is read as the building entry; its building sector seeds the
                            // count.
                            return new SectorsMapEntryCounterAsyncTaskLoader(getActivity(), SectorsController.getInstance(mHelper), ((DbSectorsMapEntry) alarmDetails.sectorsMapEntryList.get(0)).buildingSector);
                        }

                        @Override
                        public void onLoadFinished(@NonNull Loader<Integer> loader, Integer data) {
                            try {
                                // The loader is destroyed after its first result so the same
                                // result is not delivered again on a later restart.
                                LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_SECTORS_COUNTER);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // Hides editing when the count is 0 or equals the entry count minus
                            // one. Example: four entries and a count of 3 hides it; a count of 5
                            // keeps it.
                            if (data == 0 || data == (alarmDetails.sectorsMapEntryList.size() - 1)) {
                                hideEditView(cellLocationEdit);
                            }
                        }

                        @Override
                        public void onLoaderReset(@NonNull Loader<Integer> loader) {

                        }
                    });
                }
            } else {
                hideEditView(cellLocationEdit);
            }

            cellLocationName.setVisibility(View.GONE);
        }

        // External alarms show their locationName text and can never edit the location.
        if(alarm.isExternal) {
            cellLocation.setVisibility(View.VISIBLE);
            hideEditView(cellLocationEdit);
            cellLocationName.setVisibility(View.VISIBLE);
            cellLocationName.setText(alarm.locationName);
        }
        else {
            cellLocationName.setVisibility(View.GONE);

            SectorsController sectorsController = SectorsController.getInstance(mHelper);
            try {
                NetAlarmEncapsulated response = NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON);
                if( response != null) {
                    if (response.alarmType != null) {
                        try {
                            EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                            ModelConverter converter = ModelConverter.getLocalizableInstance(helper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst());
                            alarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, converter, response.alarmType);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Show entry for choosing the location - available only for alarm types having buildings/rooms selected.
                cellLocation.setVisibility(mHelper.structureAvailable() && sectorsController.hasAlarmTypeBuildings(alarm.alarmType) ? View.VISIBLE : View.GONE);
            } catch (Throwable e) {
                LogWrapper.e(TAG, "structure details", e);
                cellLocation.setVisibility(mHelper.structureAvailable() ? View.VISIBLE : View.GONE);
            }
        }

        //
        // setup layout for info items here
        //
        cellStatusTitleBadge.setText(String.valueOf(++stage));

        // Info items are skipped for INFO alarms, which leaves cellStatus unchanged for them.
        if (!isInfo) {

            if (alarm.infoItemsList_changed) {
                newChanges = true;
                cellStatusTitle.setTextColor(TITLE_COLOR_CHANGED);
                alarmInfoItemsChanged.setVisibility(View.VISIBLE);
            }
            // checkedInfoItems is rebuilt each render; notAnsweredInfoItems is only appended to.
            checkedInfoItems = new ArrayList<>();
            cellStatusContainer.removeAllViews();

            int infoItems = 0;

            if(alarmDetails.infoItemsList != null) {
                for (DbAlarmInfoItem item : alarmDetails.infoItemsList) {
                    // skip empty items.
                    if (item == null) {
                        continue;
                    }
                    checkedInfoItems.add(item);
                    notAnsweredInfoItems.add(item.question);
                    // Answers are keyed by question text; only questions with answers get a row
                    // and count toward infoItems.
                    if (alarmDetails.infoItemsAnswers != null && alarmDetails.infoItemsAnswers.get(item.question) != null) {
                        infoItems++;
                        createInfoItemView(item.question, (List) alarmDetails.infoItemsAnswers.get(item.question));
                    }

                }
            }

            // With no answered items a placeholder text row is added instead.
            if(infoItems == 0) {
                TextView emptyItem = new TextViewAbel(getContext());
                emptyItem.setTextAppearance(getContext(), R.style.alarm_details_value);
                emptyItem.setText(getString(R.string.no_info_items_specified));
                cellStatusContainer.addView(emptyItem);
            }

            cellStatus.setVisibility(View.VISIBLE);

            // Editing needs info items that can still be added and a non-archived alarm.
            if(alarmDetails.availableInfoItems != null && !alarmDetails.availableInfoItems.isEmpty() && !alarm.isArchived)
                showEditView(cellStatusEdit);
            else
                hideEditView(cellStatusEdit);

            // With no answers and nothing to add, the whole status cell is removed from layout.
            if(infoItems == 0) {
                if(alarmDetails.availableInfoItems == null || alarmDetails.availableInfoItems.isEmpty())
                    cellStatus.setVisibility(View.GONE);
            }
        }

        //
        // setup layout for attachments
        //
        boolean firstAttachment = true;

        // Guests get no attachment section update at all; firstAttachment stays true until the
        // first attachment replaces the list contents.
        if(!isGuestUI) {
            if(!alarm.isExternal) {
                cellAttachments.setVisibility(View.VISIBLE);

                setAttachmentLoop(wizard.isAttachmentUploading() ? View.VISIBLE : View.GONE);

                if (alarm.attachment_changed) {
                    newChanges = true;
                    cellAttachmentTitle.setTextColor(TITLE_COLOR_CHANGED);
                    alarmAttachmentsChanged.setVisibility(View.VISIBLE);
                }
            }
            // Add is shown when the alarm is active and not INFO, and either internal with update
            // permission, or external with externalCanUpdate for a non-guest user.
            cellAttachAdd.setVisibility(((!alarm.isExternal && mAlarmPermission.update) || (alarm.isExternal && alarm.externalCanUpdate && !EVApplication.mInstance.isGuestUIUser())) && alarm.isActive() && !isInfo ? View.VISIBLE : View.GONE);
            ArrayList<DbAttachment> attachments = EVADatabaseHelper.extractLazyCollection(alarm.getAttachmentList());

            if (!attachments.isEmpty()) {
                for (DbAttachment attachment : attachments) {
                    // The old cells are removed only when the first new attachment arrives,
                    // together with hiding the empty label.
                    if (firstAttachment) {
                        emptyAttach.setVisibility(View.GONE);
                        cellAttachmentList.removeAllViews();
                        firstAttachment = false;
                    }

                    AlarmAttachmentCell attachmentCell = AlarmAttachmentCell_.build(getActivity());
                    attachmentCell.setListener(attachmentClickListener);
                    attachmentCell.setData(attachment);
                    cellAttachmentList.addView(attachmentCell);
                }
            }

            // firstAttachment still true means no attachments, so the empty label is shown.
            if (firstAttachment) {
                cellAttachments.setVisibility(View.VISIBLE);
                emptyAttach.setVisibility(View.VISIBLE);
            }
            else if(alarm.isExternal) {
                cellAttachments.setVisibility(View.VISIBLE);
            }
        }

        //
        // The last description link
        //
        descLink.setVisibility(View.GONE);
        //
        // setup layout for statuses here
        //
        cellLogsList.removeAllViews();
        // A synthetic CONFIRMED entry built from the alarm's creation time and initiator always
        // heads the history list.
        DbAlarmStatus fakeInitialStatus = new DbAlarmStatus();
        fakeInitialStatus.timestampServer = alarmDetails.alarm.createdAt;
        fakeInitialStatus.initiatorName = alarm.initiatorName;
        fakeInitialStatus.statusNew = DbAlarm.State.CONFIRMED;
        fakeInitialStatus.initiatorId = alarm.initiatorId;
        fakeInitialStatus.initiatorInfoJSON = alarm.initiatorInfoJSON;

        AlarmStatusHistoryCell firstStatusCell = AlarmStatusHistoryCell_.build(getActivity());
        firstStatusCell.setListener(statusHistoryClickListener);
        firstStatusCell.setData(fakeInitialStatus, alarm.isExternal);
        cellLogsList.addView(firstStatusCell);

        if (alarmDetails.statuses!=null && !alarmDetails.statuses.isEmpty()) {
            DbAlarmStatus prevStatus = null;
            for(DbAlarmStatus status : alarmDetails.statuses) {
                // A status row is added only when it has an initiator name, really changes the
                // status, and is not preceded by a no-change entry with the same new status.
                // Example: previous CONFIRMED→CONFIRMED then STOPPED→CONFIRMED is skipped;
                // prevStatus advances for skipped rows too.
                if(!TextUtils.isEmpty(status.initiatorName))
                    if(status.statusNew != status.statusOld)
                        if(prevStatus == null || prevStatus.statusNew != prevStatus.statusOld || prevStatus.statusNew != status.statusNew) {
                            AlarmStatusHistoryCell cellStatus = AlarmStatusHistoryCell_.build(getActivity());
                            cellStatus.setListener(statusHistoryClickListener);
                            cellStatus.setData(status, alarm.isExternal);
                            cellLogsList.addView(cellStatus);
                        }
                prevStatus = status;
            }
        }

        // For active alarms from isFromAmWin, the stop button in the visible tab depends on
        // isReadyForAmWin.
        if(isTabActive && alarm.isActive() && mAlarmPermission.stop) {
            if (!alarm.isExternal) {
                if(alarm.isFromAmWin()){
                    wizard.setStopButtonVisibility( !alarm.isReadyForAmWin() ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }

        // Changed markers are cleared 60 seconds later if the activity is still alive; every
        // render with changes posts another delayed reset.
        if(newChanges) {
            Handler handler = new Handler();
            handler.postDelayed(()->{
                try {
                    Activity activity = getActivity();
                    if(activity ==  null || activity.isFinishing())
                        return;
                    resetUIAlarmChanges();
                }
                catch(Throwable e){
                    LogWrapper.e(TAG,"postDelay",e);
                }
            }, 60000L);
        }
    }

    /**
     * Restores every section title color and hides all changed markers; the alarm's *_changed
     * flags themselves are only reset in onStop.
     */
    public final void resetUIAlarmChanges(){
        newChanges = false;

        cellLevelTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmLevelChanged.setVisibility(View.GONE);

        cellTitleTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmTitleChanged.setVisibility(View.GONE);

        cellMessageTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmMessageChanged.setVisibility(View.GONE);

        cellLocationTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmLocationChanged.setVisibility(View.GONE);

        cellAttachmentTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmAttachmentsChanged.setVisibility(View.GONE);

        cellStatusTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmInfoItemsChanged.setVisibility(View.GONE);

        cellSosLocationTitle.setTextColor(TITLE_COLOR_NORMAL);
        alarmCoordinatesChanged.setVisibility(View.GONE);
    }
    /**
     * If the alarm carries change flags, they are reset and the alarm persisted under the database
     * lock, so the markers are not shown again on the next open.
     */
    @Override
    public void onStop() {

        if (alarm != null && alarm.hadChanges()) {
            DatabaseLockUtils.executeWithTimeout(() -> {
                try {
                    alarm.resetAlarmChanges();
                    mHelper.createOrUpdateEntityForId(DbAlarm.class, alarm);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "updateAlarm", e);
                }
            }, "AlarmDetailsTabFragment.onStop.updateAlarm");
        }

        super.onStop();
    }

    /**
     * Inflated with no parent, so the separator gets default layout parameters from the list it is
     * added to.
     */
    public final View createSeparator() {
        return View.inflate(getContext(), R.layout.cell_vertical_separator, null);
    }

    /**
     * Non-null info items of the most recent render; cellStatusEdit matches answered items against
     * them.
     */
    public List checkedInfoItems;

    /**
     * Each cell gets the parent fragment manager so it can open its own dialogs.
     */
    public final void createInfoItemView(String question, List answers) {
        AdditionalInformationDetailCell infoItemCell = AdditionalInformationDetailCell_.build(getContext());
        infoItemCell.setData(question, answers, getParentFragmentManager());
        cellStatusContainer.addView(infoItemCell);
    }

    /**
     * Set in onCreate from the wizard; read as stop and update flags.
     */
    public DbRBAC mAlarmPermission;

    /**
     * Internal alarms show the button only with update permission, category ALARM or ANNOUNCEMENT,
     * and a status other than CANCELLED or STOPPED; external ones need externalCanUpdate and a
     * non-guest user. Example: an internal STOPPED ALARM gets GONE.
     */
    public final void showEditView(ImageButton button) {
        if(!alarm.isExternal) {
            if (!mAlarmPermission.update || !(alarm.category == DbAlarm.Category.ALARM || alarm.category == DbAlarm.Category.ANNOUNCEMENT )
                    || alarm.currentStatus == DbAlarm.State.CANCELLED || alarm.currentStatus == DbAlarm.State.STOPPED) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            return;
        }
        if(!alarm.externalCanUpdate || EVApplication.mInstance.isGuestUIUser()) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
    }
    public final void hideEditView(ImageButton button) {
        // INVISIBLE keeps the button's space in layout, unlike the GONE used by showEditView's
        // rejections.
        button.setVisibility(View.INVISIBLE);
    }

    // sos location click

    public void cellSosLocationDetails() {
        // The map opens only when both latitude and longitude are nonzero.
        if(coordinates!=null && coordinates.latitude != 0 && coordinates.longitude != 0)
            openGoogleMaps();
    }

    /**
     * A visible map dialog is left as it is; a hidden leftover is dismissed before a new one is
     * built.
     */
    public final void openGoogleMaps(){
        if(googleMapsDialog != null && googleMapsDialog.isVisible())
            return;

        if(googleMapsDialog != null){
            googleMapsDialog.dismissAllowingStateLoss();
            googleMapsDialog = null;
        }
        try{
            googleMapsDialog = MapsDialogFragment_.builder().build();
            // The second argument is true only for SOS-type alarms in the ALARM category.
            googleMapsDialog.setData(coordinates, alarm.category == DbAlarm.Category.ALARM && DbAlarmType.isSos(alarm.alarmTypeId));
            googleMapsDialog.show(getChildFragmentManager(), "google_maps_dialog");
        }catch (Throwable e){
            LogWrapper.e(TAG,"showDialog",e);
        }
    }

    /**
     * Loads for whatever the alarm field holds; updateAlarmDetails assigns it just before
     * restarting this loader.
     */
    @NonNull
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new AlarmDetailsDTOAsyncTaskLoader(getActivity(), alarm);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, AlarmDetailsDTO data) {
        // Results arriving after the fragment is detached are dropped.
        if (!isAdded())
            return;

        try {
            // Destroyed after one delivery so the result is not delivered again on restart.
            LoaderManager.getInstance(this).destroyLoader(LOADER_ID_ALARM_DETAILS_DTO);
        }catch (Throwable e){
            LogWrapper.e(TAG,"onLoadFinished",e);
        }

        alarmDetails = data;

        // Coordinates are captured before rendering because trySetDataToUI rereads the field from
        // the database.
        double latBefore = 0d;
        double lonBefore = 0d;
        double accBefore = 0d;

        if(coordinates!=null) {
            latBefore = coordinates.latitude;
            lonBefore = coordinates.longitude;
            accBefore = coordinates.accuracy;
        }

        try {
            trySetDataToUI();
        }
        catch (Throwable e){
            e.printStackTrace();
        }

        if(alarmDetails.alarm != null){
            // The DTO's alarm takes the reread coordinates; for UPDATED alarms, a visible map is
            // refreshed only when latitude, longitude or accuracy changed. Example: 48.1 to 48.2
            // refreshes it; identical values do not.
            alarmDetails.alarm.coordinates = coordinates;
            if(alarmDetails.alarm.subState == DbAlarm.SubState.UPDATED){
                if(googleMapsDialog != null && googleMapsDialog.isVisible() && coordinates != null) {
                    if(latBefore != coordinates.latitude || lonBefore != coordinates.longitude || accBefore != coordinates.accuracy) {
                        try {
                            googleMapsDialog.setData(coordinates, DbAlarmType.isSos(alarmDetails.alarm.alarmTypeId));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {

    }


    //
    // Begin evacuation button
    // -----------------------
    public void beginEvacuationForCurrentAlarm(View view) {
        // Opens alarm creation in evacuation mode, preset with this alarm's type, intensity and
        // sectors; only CONFIRMED alarms do this. The cast needs the sector list to be an
        // ArrayList.
        if (alarm.currentStatus == DbAlarm.State.CONFIRMED) {
            Intent createAlarm = new Intent(getActivity(), AlarmCreateActivity.class);
            Bundle intentExtras = new Bundle();
            intentExtras.putBoolean("isEvacuationMode", true);
            intentExtras.putSerializable("evacuationMode.preset.alarmType.id", alarm.alarmType);
            intentExtras.putInt("evacuationMode.preset.alarmIntensity", alarm.alarmIntensity);
            intentExtras.putSerializable("evacuationMode.preset.location.serializable.list", (ArrayList<DbSectorsMapEntry>) alarmDetails.sectorsMapEntryList);
            createAlarm.putExtras(intentExtras);
            startActivity(createAlarm);
        }
    }

    //
    // Participation
    // -----------------------


    public void setAlarmParticipateStatusButtons(View view) {
        // Maps the tapped button id to a state; any other id stays NON and does nothing. Accepting
        // with participation options opens the options dialog; rejecting, or accepting with none,
        // sends the answer directly. participationOptions must not be null here.
        DbAlarm.AlarmParticipationState state = DbAlarm.AlarmParticipationState.NON;

        switch  (view.getId()) {
            case R.id.accept_participate:
                state = DbAlarm.AlarmParticipationState.TRUE;
                break;
            case R.id.reject_participate:
                state = DbAlarm.AlarmParticipationState.FALSE;
                break;
            default:
                break;
        }

        if(state != DbAlarm.AlarmParticipationState.NON) {
            if(!alarmDetails.participationOptions.isEmpty() && state != DbAlarm.AlarmParticipationState.FALSE ){
                showParticipationOptions();
            }
            else {
                doParticipationStuff(state, null);
            }
        }
    }

    /**
     * Builds the participation options dialog; every commit needs a long press, and a short press
     * only shows the hold-on hint.
     */
    public final void showParticipationOptions(){
        try {
            Activity activity = getActivity();
            if(activity ==  null || activity.isFinishing() || !isAdded())
                return;

            // Only running alarms can be answered.
            if (!alarm.isRunning()){
                return;
            }

            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View dialogView = layoutInflater.inflate(R.layout.dialog_participation_options, null);

            // A previous dialog is dismissed so only one is held in mDialog.
            if(mDialog!=null)
                mDialog.dismiss();
            mDialog = new Dialog(activity, R.style.Dialog_No_Border);
            mDialog.setContentView(dialogView);
            mDialog.setCancelable(true);

            // Window sized from the fractions 0.95 and 0.9 passed to InsetsUtils.dialogSize.
            Point size = InsetsUtils.dialogSize(getActivity(), 0.95, 0.9);
            mDialog.getWindow().setLayout(size.x, size.y);

            ImageButton closeBtn = (ImageButton) mDialog.findViewById(R.id.button_bar_close);
            closeBtn.setOnClickListener((v) -> {
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = null;
            });

            TextView titleView  = (TextView) mDialog.findViewById(R.id.title);
            titleView.setText(getString(R.string.participation_options));

            TextView acceptParticipationButton = (TextView) mDialog.findViewById(R.id.accept);
            acceptParticipationButton.setOnClickListener(v -> {
                // A short press closes the dialog when the alarm is already accepted without an
                // option; otherwise it only shows the hold-on hint.
                if (alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE &&  alarm.alarmParticipationOptionId == null) {
                    if(mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                    return;
                }
                showToast();
            });
            acceptParticipationButton.setOnLongClickListener(v -> {
                doParticipationStuff(DbAlarm.AlarmParticipationState.TRUE, null);
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = null;
                // Returning true consumes the long press, so the click listener does not run when
                // the finger is released.
                return true;
            });

            TextView rejectParticipationButton = (TextView) mDialog.findViewById(R.id.reject);
            rejectParticipationButton.setOnClickListener(v -> {
                // A short press closes the dialog when the alarm is already rejected; otherwise
                // only the hint appears.
                if (alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.FALSE) {
                    if(mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                    return;
                }
                showToast();
            });
            rejectParticipationButton.setOnLongClickListener((v) -> {
                doParticipationStuff(DbAlarm.AlarmParticipationState.FALSE,null);
                if(mDialog!=null) {
                    mDialog.dismiss();
                }
                mDialog = null;
                return true;
            });
            // Reject is hidden until some answer exists, so a first answer from this dialog can
            // only be an accept.
            rejectParticipationButton.setVisibility(alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.NON ? View.GONE : View.VISIBLE);

            ViewGroup optionsContainer = (LinearLayout) mDialog.findViewById(R.id.options_list);
            if(alarmDetails.participationOptions != null) {
                for (DbParticipationOption option : alarmDetails.participationOptions) {
                    ParticipationOptionCell cell = ParticipationOptionCell_.build(getActivity());
                    // Each option cell commits an accept with its option id on long press.
                    cell.setData(option.name, option.id, new IOnCompletionListener() {
                        @Override
                        public void onClick() {
                            showToast();
                        }

                        @Override
                        public void onLongClick(String str) {
                            doParticipationStuff(DbAlarm.AlarmParticipationState.TRUE, str);
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            mDialog = null;
                        }
                    });
                    optionsContainer.addView(cell);
                }
            }
            mDialog.show();

        }catch (Throwable e){
            LogWrapper.e(TAG,"showDialog",e);
        }
    }

    /**
     * Hold-on hint: a short toast plus a single vibration. The pattern {0, 500, 0} means no delay,
     * 500 ms on, 0 ms off, and repeat index -1 plays it once.
     */
    public void showToast(){
        try {
            Toast.makeText(getContext(), getString(R.string.hold_on), Toast.LENGTH_SHORT).show();

            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                if (v.hasVibrator()) {
                    long[] pattern = {0, 500, 0};
                    try {
                        v.vibrate(pattern, -1);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "vibrate", e);
                    }
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    /**
     * Click contract for option cells: onClick for a short press, onLongClick with the option id
     * to commit.
     */
    public interface IOnCompletionListener{
        void onClick();
        void onLongClick(String optionId);
    }

    /**
     * Buttons are disabled and the spinner shown until the reply loader finishes; restartLoader
     * replaces any reply still in flight.
     */
    public final void doParticipationStuff(DbAlarm.AlarmParticipationState state, String participationOptionId) {
        acceptParticipate.setEnabled(false);
        rejectParticipate.setEnabled(false);
        participateLoad.setVisibility(View.VISIBLE);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_REPLY, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @NonNull
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                return new ParticipationLoader(new ParticipationLoaderCallbacks(AlarmDetailsTabFragment.this, state, participationOptionId), getActivity());
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean data) {
                // Buttons and spinner are restored only while the fragment is attached; the answer
                // is still applied below either way.
                if (isAdded()) {
                    try {
                        LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_REPLY);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    acceptParticipate.setEnabled(true);
                    rejectParticipate.setEnabled(true);
                    participateLoad.setVisibility(View.GONE);
                }

                // The chosen option is remembered even if the request failed.
                if(state == DbAlarm.AlarmParticipationState.TRUE && participationOptionId != null)
                    myParticipationOptionId = participationOptionId;

                // Null or false shows the buttons again for another try, and null adds a
                // no-internet toast; true shows the recorded answer.
                if (data == null || data != true) {
                    setAlarmParticipateStatus(false, state);
                    if(data == null) {
                        Activity activity = getActivity();
                        if(activity != null && !activity.isFinishing())
                            Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    setAlarmParticipateStatus(true, state);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Boolean> loader) {

            }

        });
    }

    /**
     * success false restores the accept/reject buttons; true shows the answer row. Any status
     * other than TRUE is labelled and colored as rejected.
     */
    public final void setAlarmParticipateStatus(Boolean success, DbAlarm.AlarmParticipationState status) {
        wizard.setAbortButtonVisibility(View.GONE);
        participationView.setVisibility(success ? View.GONE : View.VISIBLE);
        participateSeparator.setVisibility(success ? View.GONE : View.VISIBLE);
        participationAnswer.setVisibility(success ? View.VISIBLE : View.GONE);
        participationOption.setVisibility(View.GONE);
        participationState.setText(getString(status == DbAlarm.AlarmParticipationState.TRUE ? R.string.alarm_accepted : R.string.alarm_rejected));
        participationState.setBackgroundColor(ContextCompat.getColor(getContext(),  status == DbAlarm.AlarmParticipationState.TRUE ? R.color.alarm_state_completed : R.color.alarm_state_not_verified_action_bar));
        participationEdit.setVisibility(alarm.isRunning() && status != DbAlarm.AlarmParticipationState.NON ? View.VISIBLE : View.GONE);
        // The abort button needs an accepted, active alarm in the visible tab and the stop
        // permission.
        if (status == DbAlarm.AlarmParticipationState.TRUE){
            if (alarm.isActive()) {
                if (isTabActive) {
                    if(mAlarmPermission.stop)
                        wizard.setAbortButtonVisibility(View.VISIBLE);
                }
            }
            String optionName = "";
            try {
                // The option name is looked up by id among the DTO's options. Example: id "b"
                // matching option named "Ambulance" shows "Information: Ambulance"; an unknown id
                // leaves the line hidden.
                if (myParticipationOptionId == null)
                    myParticipationOptionId = alarm.alarmParticipationOptionId;
                if (myParticipationOptionId != null) {
                    DbParticipationOption selectedOption = null;
                    for (DbParticipationOption option : alarmDetails.participationOptions) {
                        if (option.id.equals(myParticipationOptionId)) {
                            selectedOption = option;
                            break;
                        }
                    }
                    optionName = selectedOption != null ? selectedOption.name : null;
                }
                if (!TextUtils.isEmpty(optionName)) {
                    participationOption.setText(getContext().getString(R.string.information) + ": " + optionName);
                    participationOption.setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // Refresh details
    // ---------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.NetworkConnectivityChanged e) {
        // On reconnect the details reload, which also retries a failed change upload.
        if (isAdded() && getActivity() != null) {
            if (e.isConnected) {
                updateAlarmDetails();
            }
        }
    }

    /**
     * Stop request from the toolbar: isFromAmWin alarms get the report dialog, other alarms a note
     * dialog that stops through dialogCallback, and announcements are stopped at once with a fixed
     * note, a forced sync and the activity closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StopAlarm e) {
        Activity activity = getActivity();
        if (!isAdded() || activity ==  null || activity.isFinishing())
            return;

        // Ignored while an edit dialog is already showing, so a second stop cannot stack another
        // dialog.
        if(dialogFragment != null && dialogFragment.isVisible())
            return;

        if (!EVApplication.mInstance.hasInternetConnection()) {
            Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            if (alarm.isFromAmWin()) {
                showCheckCloseAbortHint(true);
            }
            else if (!alarm.isAnnouncementAlarm()) {
                dialogFragment = EditWithHintsDialogFragment_.builder().build();
                dialogFragment.setData(ChangeAlarmStateAsyncTaskLoader.RequestType.STOP,
                        null, null,
                        getString(R.string.alarm_change_status_edit),
                        getString(R.string.alarm_stop_title),
                        false, dialogCallback);
                dialogFragment.show(getFragmentManager(), "input_note");
            }
            else {
                if (dialogCallback != null) {
                    dialogCallback.onCommitStatusEdit(ChangeAlarmStateAsyncTaskLoader.RequestType.STOP, "ANNOUNCEMENT DELETE");

                    SyncAdapter.forceSync(getContext(), "", "force");

                    getActivity().finish();
                }
            }
        }
        catch (Throwable ex) {
            LogWrapper.e(TAG, "showDialog", ex);
        }
    }

    /**
     * Abort request: after the same guards as stop, it opens the report dialog in abort mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.AbortAlarm e) {

        Activity activity = getActivity();
        if (!isAdded() || activity ==  null || activity.isFinishing())
            return;

        if(dialogFragment != null && dialogFragment.isVisible())
            return;

        if (!EVApplication.mInstance.hasInternetConnection()) {
            Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_LONG).show();
            return;
        }
        try{
            showCheckCloseAbortHint(false);
        }catch (Throwable ex){
            LogWrapper.e(TAG,"showDialog",ex);
        }
    }

    /**
     * Report dialog needing a title and a report; CheckClose chooses close versus abort in
     * doAmWinRequest. Done is enabled by non-empty text, while the blocking overlay hides only for
     * non-blank trimmed text.
     */
    public final void showCheckCloseAbortHint(boolean CheckClose){
        if (!EVApplication.mInstance.hasInternetConnection()) {
            Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Activity activity = getActivity();
            if(activity ==  null || activity.isFinishing() || !isAdded())
                return;

            if (!alarm.isRunning()){
                return;
            }

            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View dialogView = layoutInflater.inflate(R.layout.dialog_check_close, null);

            mDialog = new Dialog(activity, R.style.Dialog_No_Border);
            mDialog.setContentView(dialogView);

            Point size = InsetsUtils.dialogSize(getActivity(), 0.95, 0.9);
            mDialog.getWindow().setLayout(size.x, size.y);

            ImageButton btnDone = (ImageButton) mDialog.findViewById(R.id.button_bar_search);
            btnDone.setImageResource(R.drawable.check);
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setEnabled(false);

            View deactivateDone = mDialog.findViewById(R.id.deactivate_done);
            deactivateDone.setVisibility(View.VISIBLE);

            EditText inputTitle = (EditText)mDialog.findViewById(R.id.input_title);
            EditText inputReport = (EditText)mDialog.findViewById(R.id.input_report);

            inputTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    btnDone.setEnabled(!inputTitle.getText().toString().isEmpty() && !inputReport.getText().toString().isEmpty());
                    deactivateDone.setVisibility(!inputTitle.getText().toString().trim().isEmpty() && !inputReport.getText().toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
                }
            });

            inputReport.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    btnDone.setEnabled(!inputTitle.getText().toString().isEmpty() && !inputReport.getText().toString().isEmpty());
                    deactivateDone.setVisibility(!inputTitle.getText().toString().trim().isEmpty() && !inputReport.getText().toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
                }
            });


            ImageButton closeBtn = (ImageButton) mDialog.findViewById(R.id.button_bar_close);
            closeBtn.setOnClickListener((v) -> {
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = null;
            });

            btnDone.setOnClickListener((v) -> {
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if(mDialog != null) {
                    mDialog.dismiss();
                }
                // The dialog is dismissed before validation, so whitespace-only input closes it
                // and shows only the fill-in toast.
                if(!inputTitle.getText().toString().trim().isEmpty() && !inputReport.getText().toString().trim().isEmpty()) {
                    doAmWinRequest(inputTitle.getText().toString().trim(), inputReport.getText().toString().trim(), CheckClose);
                    mDialog = null;
                }
                else {
                    Toast.makeText(getContext(), R.string.fill_it, Toast.LENGTH_SHORT).show();
                }
            });

            TextView textTitle = (TextView) mDialog.findViewById(R.id.title);
            textTitle.setText(getString(R.string.alarm_stop_title));

            mDialog.show();

            try {
                inputTitle.requestFocus();
                // Focus and an always-visible keyboard are requested after show, when the window
                // exists.
                mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

        }
        catch (Throwable e){
            LogWrapper.e(TAG,"showDialog",e);
        }
    }

    /**
     * Runs the network call on a one-off thread. Without an app user the name falls back to
     * lastName "Fahrer", firstName "1", sent as "Fahrer 1". Success dismisses or aborts the alarm
     * locally and returns home; any exception shows the no-internet toast.
     */
    public final void doAmWinRequest(String title, String message, boolean checkClose) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                DbPersonData licenseUser = EVApplication.mInstance.getAppUser();
                if (licenseUser == null) {
                    licenseUser = new DbUser();
                    licenseUser.firstName = "1";
                    licenseUser.lastName = "Fahrer";
                }
                NetAmWinReport amWinReport = new NetAmWinReport(licenseUser.lastName + " " + licenseUser.firstName, title, message);
                if (checkClose) {
                    wsTas.checkCloseAlarm(alarm.id, amWinReport);
                } else {
                    wsTas.abort(alarm.id, amWinReport);
                }

                // getActivity is read on the worker thread; if the fragment has detached by then,
                // no local update or toast happens.
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(checkClose)
                                    EVApplication.mInstance.dismissAlarm(alarm, true);
                                else
                                    EVApplication.mInstance.abortAlarm(alarm, true);
                                eventBus.post(new Event.ReturnToHomeScreenEventAndClearNotification(alarm));
                            } catch (Throwable ex) {
                                LogWrapper.e(TAG, "onWaitForApproveEvent", ex);
                            }
                        }
                    });
                }
            }
            catch (Throwable ex) {
                LogWrapper.e(TAG, "doAbortAmWinAlarm", ex);
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        // shutdown accepts no new tasks but lets the submitted one finish, so the thread ends
        // after the request.
        executor.shutdown();
    }

    public void participationAnswer() {
        showParticipationOptions();
    }

    /**
     * Preselection is alarmLevelsChange plus every possible level whose id matches a current
     * level, without duplicates. On apply, the chosen list replaces alarmLevelsChange,
     * intervention levels are checked, and the change is sent.
     */
    public void cellLevelEdit() {
        levelDialog = ChangeAlarmLevelsDialogFragment_.builder().build();
        levelDialog.setData(alarmDetails.possibleAlarmLevels);

        List<DbAlarmLevel> luckyOnes = new ArrayList<>();
        luckyOnes.addAll(alarmDetails.alarmLevelsChange);
        for (LnkAlarmLevel_Alarm justTheAlarmLevel : alarmDetails.alarmLevels) {
            for (DbAlarmLevel level : alarmDetails.possibleAlarmLevels) {
                if (justTheAlarmLevel.levelId.equals(level.id)) {
                    if (!luckyOnes.contains(level)) {
                        luckyOnes.add(level);
                    }
                }
            }
        }
        levelDialog.setCheckedItems(luckyOnes);
        levelDialog.setOnCompletionListener(new ChangeAlarmLevelsDialogFragment.IOnCompletionListener() {
            @Override
            public void onApplyDialogResults(List<DbAlarmLevel> sectorsMapEntryList) {
                try {
                    if(levelDialog != null) {
                        levelDialog.dismissAllowingStateLoss();
                        levelDialog = null;
                    }

                    alarmDetails.alarmLevelsChange = sectorsMapEntryList;
                    checkInterventionUpdate(luckyOnes, sectorsMapEntryList);
                    applyAlarmChanges(false);
                }catch (Throwable e){
                    LogWrapper.e(TAG,"showDialog",e);
                }
            }
        });

        try {
            levelDialog.show(getChildFragmentManager(), "level_dialog");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Only for active alarms the user accepted: newly chosen levels not in the preselection with
     * shortKey ON_WAY or ON_SITE trigger intervention requests. Example: adding ON_WAY alone sends
     * onWay; adding both sends onWay then onSite.
     */
    public final void checkInterventionUpdate(List<DbAlarmLevel> luckyOnes, List<DbAlarmLevel> sectorsMapEntryList) {
        if(alarm.isActive() && alarm.alarmParticipationState == DbAlarm.AlarmParticipationState.TRUE) {
            boolean value_onWay = false;
            boolean value_onSite = false;
            for(DbAlarmLevel level : sectorsMapEntryList){
                if(!luckyOnes.contains(level)){
                    if(level.shortKey.equals("ON_WAY"))
                        value_onWay = true;
                    else if(level.shortKey.equals("ON_SITE"))
                        value_onSite = true;
                }
            }
            if(value_onWay || value_onSite) {
                doInterventionRequest(value_onWay, value_onSite, value_onWay && value_onSite);
            }
        }
    }

    /**
     * onWay takes precedence over onSite within one call. When value_completed is set, the worker
     * calls this again with onSite only after finishing onWay, so ONSITE is written after ONWAY.
     * Remote calls happen only for isFromAmWin alarms, while the local state is always updated.
     */
    public final void doInterventionRequest(boolean value_onWay, boolean value_onSite, boolean value_completed){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (value_onWay) {
                    try {
                        if (alarm.isFromAmWin())
                            wsTas.onWay(alarm.id);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG,"sendToAM/WIN", e);
                    }
                    try {
                        alarm.interventionState = DbAlarm.InterventionState.ONWAY;
                        mHelper.getDao(DbAlarm.class).update(alarm);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "update Alarm", e);
                    }
                }
                else if (value_onSite) {
                    try {
                        if (alarm.isFromAmWin())
                            wsTas.onSite(alarm.id);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG,"sendToAM/WIN", e);
                    }
                    try {
                        alarm.interventionState = DbAlarm.InterventionState.ONSITE;
                        mHelper.getDao(DbAlarm.class).update(alarm);
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "update Alarm", e);
                    }
                }
                if (value_completed) {
                    doInterventionRequest(false, true, false);
                }
            } catch (Throwable e) {
                LogWrapper.e(TAG,"sendAlarmParticipation", e);
            }
        });
        executor.shutdown();
    }

    /**
     * Message editor limited to 2500 characters, fullscreen; an empty result is ignored and the
     * alarm keeps its message.
     */
    public void cellMessageEdit() {
        try {
            dialogFragment = EditWithHintsDialogFragment_.builder().build();
            dialogFragment.setLimited(2500);
            dialogFragment.setFullscreen();
            dialogFragment.setData(new Object(), null, alarm.message,
                    getString(R.string.alarm_create_optional_message_hint),
                    getString(R.string.alarm_message_edit),
                    false, (key, message) -> {
                        if (!TextUtils.isEmpty(message)) {
                            alarmDetails.alarm.message = message;
                            applyAlarmChanges(false);
                        }
                    });
            dialogFragment.show(getFragmentManager(), "input_note");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Title editor limited to 500 characters; an empty result is ignored.
     */
    public void cellTitleEdit() {
        try {
            dialogFragment = EditWithHintsDialogFragment_.builder().build();
            dialogFragment.setLimited(500);
            dialogFragment.setData(new Object(), null, alarm.title,
                    getString(R.string.announcement_title),
                    getString(R.string.alarm_title_edit),
                    false, (key, title) -> {
                        if (!TextUtils.isEmpty(title)) {
                            alarmDetails.alarm.title = title;
                            applyAlarmChanges(false);
                        }
                    });
            dialogFragment.show(getParentFragmentManager(), "input_note");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    public void cellAttachAdd() {
        addCustomAttachment();
    }

    /**
     * Same picker path as the StartImagePickerActivity event.
     */
    public final void addCustomAttachment() {
        attachmentController.startPickerActivity(this, attachmentPickerLauncher);
    }

    /**
     * Only reachable through the route button, which is visible only when sectorCoordinates is
     * set.
     */
    public void cellLocationRoute() {
        DbAlarmCoordinates target = alarm.sectorCoordinates;
        ApplicationUtils.startNavigationInMapsApp(this, new LatLng(target.latitude, target.longitude));
    }

    public void cellLocationEdit() {
        // Temporary room list is reset on every opening so rooms from a cancelled session are not
        // carried over.
        tmpCheckList = new ArrayList<>();

        if (alarmDetails.sectorsMapEntryList == null || alarmDetails.sectorsMapEntryList.isEmpty()) {
            // No location chosen yet, so the building has to be picked first
            buildingLocationChangeDialog = BuildingLocationListDialogFragment_.builder().build();
            // The dialog is shown at once and receives its data when the structure loader
            // finishes.
            if (isAdded()) {
                LoaderManager.getInstance(this).restartLoader(LOADER_ID_CHECK_STRUCTURE, null, new LoaderManager.LoaderCallbacks<AlarmCreateDTO>() {
                    @NonNull
                    @Override
                    public Loader onCreateLoader(int id, Bundle args) {
                        return new AlarmCreateDTOAsyncTaskLoader(getActivity());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<AlarmCreateDTO> loader, AlarmCreateDTO data) {
                        try {
                            LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_CHECK_STRUCTURE);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        buildingLocationChangeDialog.setData(mHelper, data, alarmDetails.alarm.alarmType);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<AlarmCreateDTO> loader) {

                    }
                });
            }
            buildingLocationChangeDialog.setTitle(getString(R.string.alarm_location));
            buildingLocationChangeDialog.setOnCompletionListener(new BuildingLocationListDialogFragment.IOnCompletionListener() {
                @Override
                public void onApplyDialogResults(List sectorsMapEntryList) {
                    try {
                        if (buildingLocationChangeDialog != null) {
                            buildingLocationChangeDialog.dismissAllowingStateLoss();
                            buildingLocationChangeDialog = null;
                        }
                        // A null result changes nothing; otherwise temporary rooms are appended
                        // and the list replaces the DTO's sectors before a location change is
                        // sent.
                        if (sectorsMapEntryList != null) {
                            sectorsMapEntryList.addAll(tmpCheckList != null ? tmpCheckList : new ArrayList());
                            alarmDetails.sectorsMapEntryList = sectorsMapEntryList;
                            applyAlarmChanges(true);
                        }
                    } catch (Throwable e) {
                        LogWrapper.e(TAG, "showDialog", e);
                    }
                }

                @Override
                public void onCancelDialog() {

                }
            });
            try {
                buildingLocationChangeDialog.show(getChildFragmentManager(), "building_location_dialog");
            } catch (Throwable e) {
                LogWrapper.e(TAG, "showDialog", e);
            }
            return;
        }

        SectorsController sectorsController = SectorsController.getInstance(mHelper);
        // ADD_ONLY mode with MyOnAdapterItemCheckedListener handling checks and unchecks.
        locationChangeDialog = LocationListDialogFragment_.builder().build();
        locationChangeDialog.setMode(sectorsController, SectorsController.Mode.ADD_ONLY, new MyOnAdapterItemCheckedListener());
        locationChangeDialog.setAlarmType(alarmDetails.alarm.alarmType);
        if (isAdded()) {
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_SHOW_DIALOG_SECTORS, null, new LoaderManager.LoaderCallbacks<List>() {
                @NonNull
                @Override
                public Loader onCreateLoader(int id, Bundle args) {
                    // Loads the sectors of the building in entry 0 of the current list.
                    return new SectorsMapEntryAsyncTaskLoader(getActivity(), sectorsController, ((DbSectorsMapEntry) alarmDetails.sectorsMapEntryList.get(0)).buildingSector, 0L);
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List> loader, List data) {
                    try {
                        LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_SHOW_DIALOG_SECTORS);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    locationChangeDialog.setData(data, (DbSectorsMapEntry) alarmDetails.sectorsMapEntryList.get(0));
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List> loader) {

                }
            });
        }
        DbBuildingSector buildingSector = alarmDetails.buildingSector;
        locationChangeDialog.setTitle(buildingSector != null ? buildingSector.getName() : getString(R.string.alarm_location));
        locationChangeDialog.setCheckedItems(alarmDetails.sectorsMapEntryList);
        locationChangeDialog.setOnCompletionListener(new LocationListDialogFragment.IOnCompletionListener() {
            @Override
            public void onApplyDialogResults(DbSectorsMapEntry buildingEntry, List sectorsMapEntryList) {
                try {
                    if (locationChangeDialog != null) {
                        locationChangeDialog.dismissAllowingStateLoss();
                        locationChangeDialog = null;
                    }
                    // The building entry goes back to index 0, then temporary rooms follow.
                    // Example: result [roomA, roomB] becomes [building, roomA, roomB, tmp
                    // entries...].
                    sectorsMapEntryList.add(0, buildingEntry);
                    sectorsMapEntryList.addAll(tmpCheckList != null ? tmpCheckList : new ArrayList());
                    alarmDetails.sectorsMapEntryList = sectorsMapEntryList;
                    applyAlarmChanges(true);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "showDialog", e);
                }
            }

            @Override
            public List getTmpList() {
                // Returns a new empty list rather than null when no temporary list exists.
                if (tmpCheckList != null) {
                    return tmpCheckList;
                }
                return new ArrayList<>();
            }

            @Override
            public void removeFromTmpList(DbSectorsMapEntry entry) {
                if (tmpCheckList != null) {
                    tmpCheckList.remove(entry);
                }
            }

            @Override
            public void onCancelDialog(DbSectorsMapEntry entry) {

            }
        });
        try {
            locationChangeDialog.show(getChildFragmentManager(), "location_dialog");
        } catch (Throwable e) {
            LogWrapper.e(TAG, "showDialog", e);
        }
    }

    /**
     * Shared commit callback for stop notes: wraps the note and runs the state-change loader. On
     * success the local status takes the new state and the view re-renders; on failure a
     * no-internet toast appears. requestType must be a
     * ChangeAlarmStateAsyncTaskLoader.RequestType.
     */
    public EditWithHintsDialogFragment.EditStatusDialogCallback dialogCallback = new EditWithHintsDialogFragment.EditStatusDialogCallback() {
        @Override
        public void onCommitStatusEdit(Object requestType, String note) {
            final NetAlarmStatusChangeNote alarmNote = new NetAlarmStatusChangeNote(note);
            try {
                if (isAdded()) {
                    LoaderManager.getInstance(AlarmDetailsTabFragment.this).restartLoader(LOADER_ID_CHANGE_ALARM_STATE, null, new LoaderManager.LoaderCallbacks<ChangeAlarmStateAsyncTaskLoader.Result>() {
                        @NonNull
                        @Override
                        public Loader<ChangeAlarmStateAsyncTaskLoader.Result> onCreateLoader(int id, Bundle args) {
                            return new ChangeAlarmStateAsyncTaskLoader(getActivity(), mHelper, wsTas, (ChangeAlarmStateAsyncTaskLoader.RequestType) requestType, alarm, alarmNote);
                        }

                        @Override
                        public void onLoadFinished(@NonNull Loader<ChangeAlarmStateAsyncTaskLoader.Result> loader, ChangeAlarmStateAsyncTaskLoader.Result result) {

                            try {
                                LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_CHANGE_ALARM_STATE);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            if (result.success == true) {
                                alarm.currentStatus = result.newState;

                                trySetDataToUI();
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader loader) {
                        }
                    });
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens an attachment after a MIME check. JSON attachments are ignored; CUSTOM attachments
     * accept the image types, MP4, PDF and plain text, other kinds the same without MP4.
     */
    public OnAttachmentDetailClickListener attachmentClickListener = new AttachmentClickListener(this) {

        public void onAttachmentDetailClicked(DbAttachment attachment) {

            String mimeType = "";
            String type = "";

            if (attachment != null) {
                mimeType = !TextUtils.isEmpty(attachment.mimetype) ? attachment.mimetype.toLowerCase() : "";
                // kind is lowercased for the switch below, so its constants are matched against
                // lowercase values.
                type = attachment.kind.toLowerCase();
            }

            if(mimeType.equals("application/json"))
                return;

            if (attachment.kind.equals(EnumAttachmentType.CUSTOM.getName())) {

                switch (mimeType) {
                    case FileUtils.FILE_MIME_JPEG:
                    case FileUtils.FILE_MIME_JPG:
                    case FileUtils.FILE_MIME_GIF:
                    case FileUtils.FILE_MIME_PNG:
                    case FileUtils.FILE_MIME_BMP:
                    case FileUtils.FILE_MIME_MP4:
                    case "application/pdf":
                    case "text/plain":
                        break;

                    default:
                        Activity activity = getActivity();
                        if(activity != null)
                            Toast.makeText(getActivity(), getString(R.string.attachment_wrong_type), Toast.LENGTH_LONG).show();
                        return;

                }
            }
            else {
                if (!(mimeType.equals(FileUtils.FILE_MIME_JPEG) || mimeType.equals(FileUtils.FILE_MIME_JPG) || mimeType.equals(FileUtils.FILE_MIME_GIF) || mimeType.equals(FileUtils.FILE_MIME_PNG) || mimeType.equals(FileUtils.FILE_MIME_BMP)
                        || ("application/pdf".equals(mimeType)) ||
                        ("text/plain".equals(mimeType))
                )) {
                    Activity activity = getActivity();
                    if(activity != null)
                        Toast.makeText(getActivity(), getString(R.string.attachment_wrong_type), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The evacuation level, routing and room kinds are downloaded directly from their own
            // URLs; every other kind goes through the sync-based download.
            switch (type) {
                case EVAConstants.EOC_ALARM_LEVEL_ATTACHMENT_TYPE:
                    String levelAttachment = AttachmentController.getEvacuationAttachmentLevelUrl(alarm.id, attachment.id);
                    downloadAndOpenDialog(getActivity(), levelAttachment, AttachmentController.getFilenameFromEvacuationAttachmentLevelUrl(attachment));
                    break;

                case EVAConstants.EOC_ROUTING_ATTACHMENT_TYPE:
                    String routingAttachment = AttachmentController.getEvacuationAttachmentUrl(alarm.id, attachment.id);
                    downloadAndOpenDialog(getActivity(), routingAttachment, AttachmentController.getFilenameFromEvacuationAttachmentUrl(attachment));
                    break;

                case EVAConstants.EOC_ROOM_ATTACHMENT_TYPE: {
                    String evacAttachment = AttachmentController.getEvacuationAttachmentRoomUrl(alarm.id, attachment.id);
                    downloadAndOpenDialog(getActivity(), evacAttachment, AttachmentController.getFilenameFromEvacuationAttachmentRoomUrl(attachment));
                }
                break;

                default: {
                    // The attachment is marked unavailable and the progress shown until the
                    // download path completes.
                    alarm.fetchedAttachment = attachment;
                    cellProgress.setVisibility(View.VISIBLE);
                    alarm.fetchedAttachment.isAvailable = false;

                    try {
                        if (EVApplication.mInstance.hasInternetConnection()) {
                            // For external alarms the attachment is retargeted to its source alarm
                            // id before being marked, so the download uses that alarm.
                            if (alarm.isExternal && !TextUtils.isEmpty(attachment.sourceAlarmId)) {
                                alarm.fetchedAttachment.alarmId = attachment.sourceAlarmId;
                                AttachmentController.markForDownload(alarm.fetchedAttachment);
                                alarm.fetchedAttachment.show = true;
                            } else {
                                alarm.fetchedAttachment.show = true;
                                AttachmentController.markForDownload(alarm.fetchedAttachment);
                            }

                            SyncAdapter.forceSync(getActivity(), "", EVAConstants.SYNC_FORCE_SYNC);
                            AttachmentController.getInstance(null).savePngAttachments(alarm.fetchedAttachment);
                        } else {

                            // Offline, only an already downloaded file can be opened; otherwise a
                            // no-internet toast appears.
                            if (alarm.fetchedAttachment.isDownloaded()) {
                                cellProgress.setVisibility(View.GONE);
                                alarm.fetchedAttachment.isAvailable = true;
                                FileUtils.openWithFile(getActivity(), AttachmentController.getDownloadedAttachmentFile(attachment));
                            }
                            else {
                                Activity activity = getActivity();
                                if(activity != null)
                                    Toast.makeText(getActivity(), getString(R.string.not_available_witout_internet), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    catch (Throwable e){
                        LogWrapper.e(TAG,"showAttachment",e);
                    }
                }
            }
        }
    };

    /**
     * Opens contact details for a status row; nothing is shown if the initiator JSON cannot be
     * turned into a contact.
     */
    public IUserDetailsClick statusHistoryClickListener = new IUserDetailsClick() {
        @Override
        public void onContactDetailsClick(String initiatorInfo, String initiatorName) {
            DbContact contact = null;
            try {
                contact = ModelConverter.convertInitiatorInfoToContact(initiatorInfo);
            }
            catch(Throwable e){
                LogWrapper.e(TAG,"sql",e);
            }
            if(contact != null) {
                try{
                    detailsDialog = ContactDetailsDialogFragment_.builder().build();
                    detailsDialog.setContact(contact);
                    detailsDialog.show(getFragmentManager(), "contact_details");
                }catch (Throwable e){
                    LogWrapper.e(TAG,"showDialog",e);
                }
            }
        }
    };

    /**
     * Reloads on a worker thread. A pending failed change is retried instead. Otherwise the
     * wizard's alarm gets its type restored, is marked read and saved, and the badge count is
     * read; then the UI thread assigns alarm, restarts the details loader, clears the notification
     * and applies the badge.
     */
    @Override
    public void updateAlarmDetails() {
        Activity activity = getActivity();
        if (activity ==  null || !isAdded()) {
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Pending changes win over a reload so the edited DTO is sent again rather than
            // replaced.
            if (alarmDetails != null) {
                if(alarmHasUpdates){
                    activity.runOnUiThread(() -> applyAlarmChanges(isLocationStructureUpdated));
                    return;
                }
            }
            DbAlarm dbAlarm = wizard.getDbAlarm();
            if(dbAlarm!=null) {
                try {
                    NetAlarmEncapsulated response = NetAlarmEncapsulated.fromJson(dbAlarm.encapsulatedEntitiesJSON);
                    if( response != null) {
                        if (response.alarmType != null) {
                            try {
                                EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                                ModelConverter converter = ModelConverter.getLocalizableInstance(helper.getDao(DbLocationSettings.class).queryBuilder().queryForFirst());
                                dbAlarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(helper, converter, response.alarmType);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }

                if (dbAlarm.alarmReadConfirmationState == DbAlarm.AlarmReadConfirmationState.NOT_READ)
                    dbAlarm.alarmReadConfirmationState = DbAlarm.AlarmReadConfirmationState.READ;

                try {
                    if (mHelper != null) {
                        mHelper.getDao(DbAlarm.class).update(dbAlarm);
                        unreadAlarmCount = mHelper.getUnreadAlarmsBadgeCount();
                    }
                }
                catch (Throwable e) {
                    LogWrapper.e(TAG,"update Alarm",e);
                }

                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        alarm = dbAlarm;
                        try {
                            // Inside the lambda this is still the fragment, so the fragment itself
                            // receives the loader callbacks.
                            LoaderManager.getInstance(AlarmDetailsTabFragment.this).restartLoader(LOADER_ID_ALARM_DETAILS_DTO, null, this);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "LOADER_ID_ALARM_DETAILS_DTO", e);
                        }
                        EVAFirebaseMessagingService.dismissNotification(activity, alarm.getNotificationID());
                        try {
                            // The badge is only updated after a successful count read.
                            if (unreadAlarmCount != -1)
                                ShortcutBadger.applyCount(activity, unreadAlarmCount);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "ShortcutBadger", e);
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Key passed to wizard.isTabActive to ask whether this tab is the visible one.
     */
    @Override
    public String getClassName(){
        return AlarmDetailsTabFragment.class.getName();
    }

    /**
     * Flags a running download in the application and starts FileDownloadAsyncTask; the file opens
     * only when the result is both successful and available, after the progress cell is hidden on
     * the UI thread.
     */
    public final void downloadAndOpenDialog(Context context, String path, String fileName) {
        EVApplication.mInstance.setDownloadRunning(true);
        EVApplication.mInstance.markDownloadForLater(false);
        asyncTask = new FileDownloadAsyncTask(context, path, fileName);
        asyncTask.setDownloadFinishedListener(result -> {
            if (result.isSuccess() && result.isAvailable()) {
                try {
                    getActivity().runOnUiThread(()-> {
                        try {
                            cellProgress.setVisibility(View.GONE);
                        } catch (Throwable e) {
                            LogWrapper.e(TAG, "showAttachment", e);
                        }
                    });
                }
                catch (Throwable e){
                    LogWrapper.e(TAG,"showAttachment",e);
                }
                FileUtils.openWithFile(getContext(), result.getDownloadedFile());
            }
        });
        asyncTask.execute();
    }

    /**
     * Delivered on the main thread, so runOnUiThread runs the block immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.UploadAttachmentDone e) {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing())
            activity.runOnUiThread(()->{
                if(attachmentUpload != null)
                    setAttachmentLoop(View.GONE);
            });
    }

    /**
     * Null-safe because events can arrive before views are assigned.
     */
    public final void setAttachmentLoop(int status ){
        if(attachmentUpload!=null)
            attachmentUpload.setVisibility(status);
    }

    /**
     * Result handler for a change upload, holding the DTO and location flag. With a location
     * change, sectors are resolved from the current list before the loader is built. Success after
     * an earlier failure relaunches the activity; otherwise flags clear, a success banner shows
     * and the view re-renders. Failure keeps flags for retry, offers a retry button and triggers a
     * connectivity check.
     */
    public class ChangeAlarmDetailsLoaderCallbacks implements LoaderManager.LoaderCallbacks<ChangeAlarmDetailsAsyncTaskLoader.Result> {

        public WSITenantsApplicationServer wsTas;
        public Context context;
        public AlarmDetailsDTO dto;
        public boolean isLocationUpdated;

        public ChangeAlarmDetailsLoaderCallbacks(Context context, WSITenantsApplicationServer wsTas, AlarmDetailsDTO dto, boolean isLocationUpdated) {
            this.context = context;
            this.wsTas = wsTas;
            this.dto = dto;
            this.isLocationUpdated = isLocationUpdated;
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            if(isLocationUpdated) {
                try {
                    // Reads the outer alarmDetails list and writes to dto, which is the same
                    // object when started from applyAlarmChanges.
                    dto.sectorsMapEntryList = SectorsController.getInstance(mHelper).loadSectorsForUpdatedAlarm(alarmDetails.sectorsMapEntryList);
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "sql", e);
                }
            }
            return new ChangeAlarmDetailsAsyncTaskLoader(context, dto);
        }

        @Override
        public void onLoadFinished(Loader<ChangeAlarmDetailsAsyncTaskLoader.Result> loader, ChangeAlarmDetailsAsyncTaskLoader.Result result) {
            if(result.success) {
                if (alarmHasUpdates && wizard != null) {
                    wizard.relaunchActivity();
                }
                else {
                    alarmHasUpdates = false;
                    isLocationStructureUpdated = false;
                    alarmsDetailsUpdateStatus.setStatus(R.drawable.success_icon, getString(R.string.alarm_details_update_success), "", InlineNotificationCell.ShowMode.CLOSE_BY_TIMER, null);
                    trySetDataToUI();
                }
            }
            else {
                alarmHasUpdates = true;
                isLocationStructureUpdated = isLocationUpdated;
                ChangeAlarmDetailsLoaderCallbacks loaderCallbacks = this;
                // The retry button replays applyAlarmChanges with this request's location flag.
                alarmsDetailsUpdateStatus.setStatus(R.drawable.failed_icon, getString(R.string.alarm_details_update_unsuccess) ,  getString(R.string.alarm_details_update_try_again), InlineNotificationCell.ShowMode.RETRY, v->applyAlarmChanges(loaderCallbacks.isLocationUpdated) );
                if(!EVApplication.mInstance.hasInternet)
                    EVApplication.mInstance.checkInternetConnectivity(true);
            }
            try {
                LoaderManager.getInstance(AlarmDetailsTabFragment.this).destroyLoader(LOADER_ID_CHANGE_ALARM_DETAILS);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onLoaderReset(Loader<ChangeAlarmDetailsAsyncTaskLoader.Result> loader) {

        }
    }

    /**
     * Keeps parent alarm sectors and their rooms consistent in the location dialog. recheck is set
     * around its own checkItem and unCheckItem calls, and any callback arriving while it is set
     * returns false at once.
     */
    public class MyOnAdapterItemCheckedListener implements OnAdapterItemCheckedListener<DbSectorsMapEntry> {
        public boolean recheck = false;

        private MyOnAdapterItemCheckedListener() {
        }

        @Override
        public boolean onAdapterItemChecked(CheckableItemsAdapter adapterView, DbSectorsMapEntry itemClicked, int iNdEx, boolean notifySelectorActivity, boolean collapse) {

            if (recheck) {
                return false;
            }

            // Checking an alarm sector with checkTree and collapse checks its rooms, sending rooms
            // absent from the adapter to tmpCheckList; checking a room also checks its parent
            // alarm sector.
            if (notifySelectorActivity) {

                if (itemClicked.isAlarmSector() && itemClicked.checkTree() && collapse) {
                    List<DbSectorsMapEntry> level2List = SectorsController.getInstance(mHelper).loadRoomsForAlarmSector(itemClicked.alarmSector);
                    if (level2List != null && !level2List.isEmpty()) {
                        for (DbSectorsMapEntry entry : level2List) {
                            if (entry.isRoomSector()) {
                                recheck = true;
                                if (((SectorBaseListAdapter) adapterView).indexOf(entry) >= 0)
                                    adapterView.checkItem(entry);
                                else {
                                    if (tmpCheckList != null && !tmpCheckList.contains(entry))
                                        tmpCheckList.add(entry);
                                }
                            }
                        }
                        recheck = false;
                    }
                }
                else {
                    if (itemClicked.isRoomSector()) {
                        DbAlarmSector parent = itemClicked.alarmSector;
                        DbSectorsMapEntry justParentEntry = SectorsController.getInstance(mHelper).loadDataForAlarmSector(parent);
                        if (!adapterView.getCheckedItems().contains(justParentEntry)) {
                            recheck = true;
                            adapterView.checkItem(justParentEntry);
                        }
                        recheck = false;
                    }
                }
            } else {
                // On uncheck, entries already saved on the alarm are checked again and rejected,
                // so only new selections can be removed; unchecking an alarm sector unchecks its
                // rooms.
                if(tmpCheckList!=null)
                    tmpCheckList.remove(itemClicked);
                if (alarmDetails.sectorsMapEntryList.contains(itemClicked)) {
                    adapterView.checkItem(itemClicked);
                    return false;
                }

                if (itemClicked.isAlarmSector()) {
                    DbAlarmSector parent = itemClicked.alarmSector;
                    List<DbSectorsMapEntry> level2List = SectorsController.getInstance(mHelper).loadRoomsForAlarmSector(itemClicked.alarmSector);
                    if (level2List != null && !level2List.isEmpty()) {
                        for (DbSectorsMapEntry entry : level2List) {
                            recheck = true;
                            if (entry.isRoomSector() && entry.alarmSector.equals(parent)) {
                                adapterView.unCheckItem(entry);
                            }
                        }
                        recheck = false;
                    }
                }
            }
            // true accepts the user's check or uncheck.
            return true;
        }
        @Override
        public boolean onSecondaryAreaClicked(int type, CheckableItemsAdapter adapterView, DbSectorsMapEntry itemClicked, int iNdEx, boolean onlyCustomClick) {
            return false;
        }
    }

    /**
     * Called on the UI thread; the loader restart is posted to the UI thread. updateActionAt
     * stamps the moment the change was requested.
     */
    public final void applyAlarmChanges(boolean locationChanged)
    {
        // The banner appears first, even if the fragment is detached and nothing is sent.
        try {
            alarmsDetailsUpdateStatus.setStatus(0, getString(R.string.alarm_details_update), "", InlineNotificationCell.ShowMode.DO_NOT_CLOSE, null);
            alarmsDetailsUpdateStatus.show();
        }catch (Throwable e){
            LogWrapper.e(TAG,"showDialog",e);
        }

        if(!isAdded()) {
            return;
        }
        // Stamped on the shared DTO, so the change loader sends the same timestamp.
        alarmDetails.alarm.updateActionAt = new Date(System.currentTimeMillis());

        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    // Each attempt gets a fresh web service instance and the same shared
                    // alarmDetails object.
                    LoaderManager.getInstance(AlarmDetailsTabFragment.this).restartLoader(LOADER_ID_CHANGE_ALARM_DETAILS, null, new ChangeAlarmDetailsLoaderCallbacks(getActivity(), WebServicesFactory.getInstance().getWsTas(), alarmDetails, locationChanged));
                }
            });
        }
    }

    /**
     * Answers from the dialog are stored by info item id in additionalInfoItemAnswers, created on
     * first use. Names found in notAnsweredInfoItems are stored once for each checked item with
     * that question, on the same key; other names are stored directly. The change is then sent.
     */
    public void cellStatusEdit() {
        try{
            infoDialog = ChangeAlarmInfoItemsDialogFragment_.builder().build();
            infoDialog.setData(alarmDetails.availableInfoItems);
            infoDialog.setOnCompletionListener(answeredInfoItems -> {
                try {
                    if(infoDialog != null) {
                        infoDialog.dismissAllowingStateLoss();
                        infoDialog = null;
                    }
                    if(alarmDetails.additionalInfoItemAnswers == null)
                        alarmDetails.additionalInfoItemAnswers = new HashMap<>();
                    for (Map.Entry<DbInfoItem,String> entry : answeredInfoItems.entrySet() ) {
                        DbInfoItem key = entry.getKey();
                        if (notAnsweredInfoItems.contains(key.name))
                            for (DbAlarmInfoItem item : (List<DbAlarmInfoItem>) this.checkedInfoItems) {
                                if (key.name.equals(item.question))
                                    alarmDetails.additionalInfoItemAnswers.put(key.id, answeredInfoItems.get(key));
                            }
                        else
                            alarmDetails.additionalInfoItemAnswers.put(key.id, answeredInfoItems.get(key));
                    }
                    applyAlarmChanges(false);

                }catch (Throwable e){
                    LogWrapper.e(TAG,"showDialog",e);
                }
            });
            infoDialog.show(getChildFragmentManager(), "info_dialog");
        }catch (Throwable e){
            LogWrapper.e(TAG,"showDialog",e);
        }
    }
}
