/*
 * Drives the home screen: it loads the alarm summary from the local database, shows one alarm cell
 * or counters, and enables the alarm, call, documents and announcements buttons from the user's
 * permissions and location settings. onActivityCreated wires the buttons and runs background
 * permission and document checks. onResume either replays a sticky sync message or calls
 * refreshData, which restarts loader 0. That loader fills counters, permission flags and the
 * heartbeat row on a worker thread, and onLoadFinished renders them. EventBus subscriptions,
 * registered in onCreate and unregistered in onDestroy, feed sync status, error dialogs, heartbeat
 * blinking, storage warnings and emergency calls into the same shared fields. Many fields are
 * written on worker threads and read on the main thread.
 */
package com.gardevo.eva.fragments;

import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.events.Event;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.gson.JsonArray;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmCreateActivity;
import com.gardevo.eva.activities.AlarmCreateSOSActivity;
import com.gardevo.eva.activities.AlarmDetailsActivity_;
import com.gardevo.eva.activities.AlarmsListActivity;
import com.gardevo.eva.activities.AlarmsListActivity_;
import com.gardevo.eva.activities.DocumentGroupActivity_;
import com.gardevo.eva.activities.HeartbeatTimerActivity_;
import com.gardevo.eva.activities.HomeActivity;
import com.gardevo.eva.activities.MenuActivity;
import com.gardevo.eva.adapters.MenuListAdapter;
import com.gardevo.eva.application.EVAConnectionStatus;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbHeartbeat;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbRBAC;
import com.gardevo.eva.database.model.DbResponsibility;
import com.gardevo.eva.database.model.DbUserResponsibilities;
import com.gardevo.eva.database.model.location.DbLocation;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.events.Event.CreatedAlarmIsAlreadyExisting;
import com.gardevo.eva.events.Event.HeartbeatBlinking;
import com.gardevo.eva.events.Event.HeartbeatStopped;
import com.gardevo.eva.events.Event.LowStorage;
import com.gardevo.eva.events.Event.MakeEmergencyCall;
import com.gardevo.eva.events.Event.NetworkConnectivityChanged;
import com.gardevo.eva.events.Event.NetworkSyncCompleted;
import com.gardevo.eva.events.Event.NetworkSyncFailed;
import com.gardevo.eva.events.Event.NetworkSyncOutgoingAlarmsPending;
import com.gardevo.eva.events.Event.NetworkSyncRunning;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.OkStorage;
import com.gardevo.eva.events.Event.OpenMaintenanceMode;
import com.gardevo.eva.events.Event.RequestAutoReLogin;
import com.gardevo.eva.events.Event.ResetHeartbeatIcon;
import com.gardevo.eva.events.Event.ShowLastAlarmEvent;
import com.gardevo.eva.events.Event.UpdateProgressBar;
import com.gardevo.eva.interfaces.IHomeParent;
import com.gardevo.eva.network.events.NetEvents.APIExpired;
import com.gardevo.eva.network.events.NetEvents.CreateCustomEvent;
import com.gardevo.eva.network.events.NetEvents.RoleChanged;
import com.gardevo.eva.network.model.request.NetIDListModify;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.network.model.response.session.NetSessionSettings;
import com.gardevo.eva.network.webservices.WebServicesFactory;
import com.gardevo.eva.service.LogoDownloadService;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.ApplicationUtils;
import com.gardevo.eva.utils.DatabaseLockUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.utils.ViewUtils;
import com.gardevo.eva.widgets.AlarmListCell;
import com.gardevo.eva.widgets.InlineNotificationCell;
import com.gardevo.eva.widgets.ResponsibilityCell;
import com.gardevo.eva.widgets.ResponsibilityCell_;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen of the app with the alarm status and the main action buttons.
 */
public class HomeFragment extends Fragment {

	/**
	 * Used as the log tag and also passed as the origin argument of every SyncAdapter.forceSync
	 * call made here.
	 */
	public final String TAG = HomeFragment.class.getSimpleName();
	/**
	 * Raw list of DbAlarm rows from the last finished load, newest update first. It stays null
	 * until the first load finishes, so openAlarmList returns early before that.
	 */
	public List mAlarmList;
	public TextView lastSyncDate;
	public ImageView sync;
	public EVADatabaseHelper mHelper;
	/**
	 * The pattern gives day.month.year, hour:minute, for example 05.03.2024, 14:07. It formats the
	 * last-sync line in the main-thread sync handler.
	 */
	public SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
	public Button btnAlarm;
	public Button btnCall;
	public Button btnAnnouncements;
	public Button btnDocuments;
	public AlarmListCell alarmItemCell;
	public TextView statusTitle;
	public TextView statusSubTitle;
	public TextView alarmTitle;
	public TextView infoTitle;
	public TextView alarmCounter;
	public TextView infoCounter;
	public ImageView logo;
	public ImageView menuLogo;
	public ImageView arrow;
	public ImageView statusIcon;
	public ViewGroup statusView;
	public ViewGroup singleCount;
	public SlidingLayer mSlidingMenu;
	public RelativeLayout actionBar;
	public ViewGroup buttonArea;
	public ListView menuList;
	public ImageButton menu, menuClose;
	/**
	 * Looked up once in onViewCreated. onResume shows an app error dialog when it is still null.
	 */
	public InlineNotificationCell mSyncStatus;
	public ProgressBar downloadProgressBar;
	/**
	 * Progress dialog shown while an alarm screen opens or responsibilities are sent. onResume and
	 * onDestroy dismiss any leftover one.
	 */
	public MyProgressDialog progressDialog;
	public AlertDialog mAlertDialog;
	public TextViewAbel menuFooterItem;
	public EventBus eventBus;

	/**
	 * Set by casting the hosting activity in onCreate, so that activity must implement IHomeParent
	 * or the cast throws.
	 */
	public IHomeParent wizard;
	/**
	 * True once a logo drawable has been shown. While it is false, every finished load calls
	 * setLogo again.
	 */
	public boolean isLogoAdded = false;
	/**
	 * True when exactly one creatable alarm type exists and its id equals the fixed id checked in
	 * doAlarmTypeCheck. btnAlarm then opens AlarmCreateSOSActivity.
	 */
	public boolean onlySOSCreatePermission = false;
	/**
	 * Non-announcement alarm types the user may create, rebuilt by doAlarmTypeCheck. An empty list
	 * hides the alarm button, one entry changes its label and target, and several open the generic
	 * create screen.
	 */
	public List alarmTypePermissions = new ArrayList<>();
	/**
	 * Keeps downloadLogoInBackground to one download attempt until onResume clears it again.
	 */
	public boolean tryToDownloadLogo = false;
	public Timer heartbeatIconTimer;
	/**
	 * Set when the heartbeat timer screen is opened, so the loader does not open it automatically
	 * a second time.
	 */
	public boolean informedAboutHeartbeat = false;
	/**
	 * Role string from the session's user settings. The value GUEST suppresses the archive hint on
	 * an empty home screen.
	 */
	public String mRole = "";
	public boolean hasHeartbeatPermissions = false;
	public boolean hasAnnouncementsPermission = false;
	/**
	 * Alternates on every blinking tick to pick the next heart image.
	 */
	public boolean heartbeatStatusRed = false;
	/**
	 * Prevents setBlinkingHeartbeat from starting a second Timer while one is already scheduled.
	 */
	public boolean isHeartbeatTimerRunning = false;
	/**
	 * Set only when exactly one announcement type is returned, so its icon and name can label the
	 * announcements button.
	 */
	public DbAlarmType singleAnnouncementsType = null;
	public RelativeLayout btnAnnouncementsView;
	public TextView announcementsCounter;
	/**
	 * Non-null from creation until cancel or dismiss. onLoadFinished asks for responsibilities
	 * only while it is null, so dialogs do not stack.
	 */
	public Dialog responsibilityDialog;
	/**
	 * True between onResume and onStop. The maintenance event opens its screen only while this is
	 * true.
	 */
	public boolean isRunning = false;

	/**
	 * True while a sync error dialog is showing. It blocks a second dialog and is cleared by
	 * cancel, both buttons, or a failed show.
	 */
	public boolean errorDialogIsOpen;
	/**
	 * Created in onCreate on the main thread. stopErrorHandler sets it to null, so anyone posting
	 * to it must recreate it first.
	 */
	public Handler handlerErrorDialog;

	/**
	 * A value of 0 lets one NetworkSyncFailed trigger an automatic forced sync. Pending and
	 * completed messages reset it.
	 */
	public int retry = 0;

	/**
	 * First heartbeat row with is_active true, or null. Written by the loader and read in
	 * onLoadFinished.
	 */
	public DbHeartbeat mHeartbeat;
	public boolean hasMapDocuments = false;
	public boolean hasInfoDocuments = false;
	/**
	 * Unread announcement badge count. It is refreshed only while hasAnnouncementsPermission is
	 * true.
	 */
	public int announcementsCount = 0;
	public View topSeparator, bottomSeparator;
	public LinearLayout statusContainer;
	/**
	 * External alarm count from the last load. The loader resets it to 0 before querying, so a
	 * failed query leaves 0 instead of an old value.
	 */
	public int externalAlarmCounter;
	public int externalInfoCounter;
	/**
	 * Stays 0 whenever external alarms exist, because the loader queries the archive only when
	 * externalAlarmCounter is 0.
	 */
	public int archiveAlarmCounter;
	public View dimmedLayer;
	public MediaRecorder recorder;

	/**
	 * Must be true for a finger-up to stop the recorder. The touch listener clears it after
	 * release.
	 */
	public boolean isSpeakButtonLongPressed = false;

	// stops and releases the recorder when a long pressed speak button is released
	public View.OnTouchListener speakTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The event goes to the view's own handler first so normal click and long-click
			// detection still happens. Returning false below leaves the event unconsumed as well.
			view.onTouchEvent(event);

			// MediaRecorder.stop throws a RuntimeException when no valid data was recorded. The
			// catch lets release and the flag reset still run.
			if (event.getAction() == MotionEvent.ACTION_UP && isSpeakButtonLongPressed && recorder != null) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}

				recorder.release();
				isSpeakButtonLongPressed = false;
			}

			return false;
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		// Stops the maintenance event from opening a screen while the fragment is not visible.
		isRunning = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			// The status cell is looked up once and marked as living on the home screen. Any
			// failure is only printed, which leaves the field null.
			if (mSyncStatus == null) {
				mSyncStatus = (InlineNotificationCell) getView().findViewById(R.id.home_sync_status);
				mSyncStatus.inHomescreen = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		eventBus = EVApplication.mInstance.getEventBus();
		// Registering in onCreate means events are delivered for the whole fragment lifetime until
		// onDestroy unregisters.
		eventBus.register(this);
		wizard = (IHomeParent) getActivity();
		// The no-argument Handler binds to the current looper, which is the main looper here
		// because onCreate runs on the main thread.
		handlerErrorDialog = new Handler();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mSyncStatus != null) {
			// The status cell keeps the activity reference for its own dialogs or navigation.
			mSyncStatus.mActivity = getActivity();
		}

		if (alarmItemCell != null) {
			// A long press on the single-alarm cell opens the full list, while a tap goes through
			// alarmItemCell and openAlarm.
			alarmItemCell.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openAlarmList();
					return false;
				}
			});
		}

		mHelper = EVApplication.mInstance.getDatabaseHelper();

		// handle a pending sticky RoleChanged event
		NetEvents.RoleChanged event = eventBus.getStickyEvent(NetEvents.RoleChanged.class);
		if (event != null && isAdded()) {
			// The sticky event is removed before the dialog is shown, so the role-change message
			// appears once per posting and not on every recreation.
			eventBus.removeStickyEvent(event);

			try {
				String role = EVApplication.mInstance.getConnection().getRoleName();
				// No dialog appears when the connection returns an empty role name.
				if (!TextUtils.isEmpty(role)) {
					mAlertDialog = new AlertDialog.Builder(getContext())
							.setMessage(getString(R.string.user_role_changed, role))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mAlertDialog != null) {
										mAlertDialog.dismiss();
										mAlertDialog = null;
									}
								}
							}).show();
				}
			} catch (Throwable e) {
				LogWrapper.e(TAG, "showDialog", e);
			}
		}

		// Called before the buttons are wired. Each of its paths ends by building the menu list
		// directly or through a posted task.
		setLogo();

		// a short tap only shows a hint and vibrates
		btnCall.setOnClickListener(aView -> {
			Toast.makeText(getActivity(), getString(R.string.hold_on), Toast.LENGTH_SHORT).show();
			Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

			if (vib != null && vib.hasVibrator()) {
				// No start delay, 500 ms vibration, 0 ms pause. A repeat index of -1 plays the
				// pattern once.
				long pattern[] = {0, 500, 0};

				try {
					vib.vibrate(pattern, -1);
				} catch (Throwable e) {
					LogWrapper.e(TAG, "vibrate", e);
				}
			}
		});

		try {
			NetSession session = EVApplication.mInstance.getConnection().getSession();
			
			if (session != null) {
				// Guest mode is derived from the session's role string. A session without user
				// settings throws, which is logged and leaves the previous value.
				mSyncStatus.isGuest = session.userSettings.role.equals("GUEST");
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "isGuest", t);
		}
		
		
		btnAlarm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A quick alarm is possible only when exactly one creatable type exists. Returning
				// true consumes the long press so the click handler does not also open a screen.
				if (HomeFragment.this.alarmTypePermissions.size() == 1) {
					Intent intent = new Intent(getActivity(), AlarmCreateActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("QUICK_ALARM", true);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
				}

				return true;
			}
		});

		// A fresh single-thread executor is used for this one task. shutdown lets the queued task
		// finish and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler mainHandler = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			//all db queries in background
			doAlarmTypeCheck();

			if (mHelper == null) {
				mHelper = EVApplication.mInstance.getDatabaseHelper();
			}

			if (mHelper != null) {
				// Use timeout handling for database locks
				DatabaseLockUtils.executeWithTimeout(() -> {
					try {
						hasMapDocuments = mHelper.hasGroupDocument("maps");
						hasInfoDocuments = mHelper.hasGroupDocument("info");
						// hasAnnouncementsPermission is set by the loader. Before the first load
						// finishes it is still false, so the badge stays 0 here and onLoadFinished
						// fills it later.
						if (hasAnnouncementsPermission) {
							announcementsCount = mHelper.getUnreadAnnouncementsBadgeCount();
						}
					} catch (Throwable e) {
						LogWrapper.e(TAG, "HomeFragment database operations", e);
					}
				}, "HomeFragment.documentChecks");
			}

			//main thread only for fragment update
			mainHandler.post(() -> {
				// View changes must run on the main looper, so button setup is posted back after
				// the background checks.
				initAreaButton();
			});

		});
		executor.shutdown();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.UpdateProgressBar updateProgressBarEvent) {
		// Visibility is applied first, then max and value.
		showDownloadProgressBar(updateProgressBarEvent.show);
		updateDownloadProgressBar(updateProgressBarEvent.currentValue, updateProgressBarEvent.maxValue);
	}

	/**
	 *  @param canShow: true show progressBar; false hide progressBar
	 *  */
	public void showDownloadProgressBar(boolean canShow) {
		if (canShow) {
			downloadProgressBar.setVisibility(View.VISIBLE);
		} else {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	public void updateDownloadProgressBar(int value, int max) {
		// The max is set before the progress because ProgressBar clamps progress to the current
		// max. For example, 150 of 200 would show as 100 if the old max of 100 were still in
		// place.
		downloadProgressBar.setMax(max);
		downloadProgressBar.setProgress(value);
	}

	/**
	 * Does nothing until the first load has set mAlarmList.
	 */
	public final void openAlarmList() {
		if (mAlarmList == null) {
			return;
		}

		// guests without any alarms have nothing to open
		if (!(mSyncStatus.isGuest && (externalAlarmCounter + externalInfoCounter) <= 0 && mAlarmList.isEmpty())) {
			// show_external is true when there are no local alarms but at least one external alarm
			// or info. show_archive is true when at most one local alarm exists and the archive
			// count is positive. For example, an empty list with 2 external alarms gives
			// show_external true and show_archive false, because the archive was not counted.
			AlarmsListActivity_
					.intent(getActivity())
					.extra("show_external",(mAlarmList.isEmpty() && (externalAlarmCounter + externalInfoCounter) > 0))
					.extra("show_archive", mAlarmList.size() <=1 && archiveAlarmCounter > 0)
					.start();

			getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
		}
	}

	/**
	 * Cancels a pending delayed error dialog and drops the handler. The pending-alarms branch
	 * recreates the handler before it posts again.
	 */
	public void stopErrorHandler() {
		try {
			if (handlerErrorDialog != null) {
				handlerErrorDialog.removeCallbacks(dialogRunnable);
				handlerErrorDialog = null;
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "stopErrorHandler", t);
		}
	}

	/**
	 * Without a location, only the menu is built. Without storage access, the default logo is
	 * shown. With an empty logo path, a download starts. Otherwise the file is decoded on a worker
	 * thread and shown on the main thread, and any missing or unreadable file falls back to a
	 * download.
	 */
	private void setLogo () {
		DbLocation loc = EVApplication.mInstance.getLocation();

		if (loc == null) {
			initMenuList();

			return;
		}

		//display the local logo or download it
		if (EVApplication.storageGranted()) {
			if (!TextUtils.isEmpty(loc.logoPath)) {
				// createFromPath returns null when the file cannot be read or decoded, which leads
				// to a download attempt.
				Drawable drawable = Drawable.createFromPath(loc.logoPath);

				if (drawable != null) {
					isLogoAdded = true;
					ViewUtils.safeSetImageDrawable(logo, drawable);
					ViewUtils.safeSetVisibility(logo, View.VISIBLE);
					ViewUtils.safeSetImageDrawable(menuLogo, drawable);
				} else {
					downloadLogoInBackground(loc);
				}
			} else {
				downloadLogoInBackground(loc);
			}
		} else {
			ViewUtils.safeSetImageDrawable(logo, ContextCompat.getDrawable(getContext(), R.drawable.default_logo));
			ViewUtils.safeSetVisibility(logo, View.VISIBLE);
			ViewUtils.safeSetImageDrawable(menuLogo, ContextCompat.getDrawable(getContext(), R.drawable.default_logo));
		}

		// With no storage access, the default logo stays and the menu is built without touching
		// any file.
		if (!EVApplication.storageGranted()) {
			ViewUtils.safeSetImageDrawable(logo, ContextCompat.getDrawable(getContext(), R.drawable.default_logo));
			ViewUtils.safeSetVisibility(logo, View.VISIBLE);
			initMenuList();
			return;
		}

		if (TextUtils.isEmpty(loc.logoPath)) {
			downloadLogoInBackground(loc);
			initMenuList();
			return;
		}

		// Reading and decoding the file happens off the main thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler mainHandler = new Handler(Looper.getMainLooper());

		executor.execute(() -> {
			File logoFile = new File(loc.logoPath);
			// downloadLogoInBackground checks isAdded and calls requireContext, so it is posted
			// back to the main thread instead of running on the worker.
			if (!logoFile.exists()) {
				LogWrapper.w(TAG, "Logo file not found, downloading...");
				mainHandler.post(() -> downloadLogoInBackground(loc));
				return;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
			if (bitmap == null) {
				LogWrapper.w(TAG, "Bitmap decode failed");
				mainHandler.post(() -> downloadLogoInBackground(loc));
				return;
			}

			mainHandler.post(() -> {
				// UI update in main thread only
				if (isAdded() && !isDetached() && !isRemoving()) {
					Drawable drawable = new BitmapDrawable(getResources(), bitmap);
					isLogoAdded = true;
					ViewUtils.safeSetImageDrawable(logo, drawable);
					ViewUtils.safeSetVisibility(logo, View.VISIBLE);
					initMenuList();
				} else {
					LogWrapper.w(TAG, "Fragment not valid, skipping logo update");
				}
			});
		});
		executor.shutdown();
	}

	private void downloadLogoInBackground(DbLocation location) {
		// A download starts only while the fragment is attached, the device is online, and no
		// attempt has been made since the last onResume.
		if( isAdded() && EVApplication.mInstance.hasInternetConnection() && !tryToDownloadLogo) {
			tryToDownloadLogo = true;

			LogoDownloadService.downloadLogo(requireContext(), location, mHelper, (drawable, isDownloaded) -> {
				// UI callback validation
				if (isAdded() && !isDetached() && !isRemoving()) {
					// isLogoAdded follows the isDownloaded flag, so a drawable that was not
					// downloaded leaves setLogo to be retried after the next load.
					isLogoAdded = isDownloaded;
					ViewUtils.safeSetImageDrawable(logo, drawable);
					ViewUtils.safeSetVisibility(logo, View.VISIBLE);
					ViewUtils.safeSetImageDrawable(menuLogo, drawable);
				} else {
					LogWrapper.w(TAG, "Fragment not valid, skipping logo download callback");
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Marks the fragment as running so the maintenance event may open its screen.
		isRunning = true;
		EVApplication.mInstance.resetDocumentRotationHelper();

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Clearing the guard allows one new logo download attempt for each resume.
		tryToDownloadLogo = false;

		Event.NetworkSyncStatusMessageTransport messageTransport = eventBus.getStickyEvent(Event.NetworkSyncStatusMessageTransport.class);

		// The sticky sync message is replayed through the same handler the EventBus uses, which
		// also triggers refreshData when it is a completed message.
		if (messageTransport != null) {
			// APP restart while sync runs in the background, skip reloading the AlarmList as data is shown via InlineNotification above and reload will happen when sync is finished
			onEventMainThread(messageTransport);
		} else {
			// APP sleep to resume a request normal the data must be reload
			refreshData();
		}

		if (mSyncStatus != null) {
			// The connection line follows the current internet state, and
			// NetworkConnectivityChanged keeps it updated afterwards.
			mSyncStatus.setConnectionLineVisibility(EVApplication.mInstance.hasInternetConnection());

			mSyncStatus.setOnStartDownloadListener(new InlineNotificationCell.IOnStartDownloadListener() {
				@Override
				public void onStartDownload() {
					// Document loading is delegated to the host activity, and only while online.
					if (EVApplication.mInstance.hasInternetConnection() && wizard != null) {
						wizard.startAsyncDocumentLoading();
					}
				}
			});
		} else {
			showErrorDialog(getString(R.string.app_error), getString(R.string.contact_administrator));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.NetworkConnectivityChanged networkConnectivityChanged) {
		LogWrapper.d(TAG, "Network connectivity change to: " + (networkConnectivityChanged.isConnected ? "connected" : "disconnected"));

		// Called from the main thread through ThreadMode.MAIN.
		mSyncStatus.setConnectionLineVisibility(networkConnectivityChanged.isConnected);
	}

	public void mSyncBtn (){
		// Manual refresh: forces a sync with the reason BTN_REFRESH.
		SyncAdapter.forceSync(getActivity(), "BTN_REFRESH", TAG);
	}

	public void menu (){
		// The menu can be toggled only after a location is known.
		if (EVApplication.mInstance.getLocation() != null) {
			openMenuList();
		}
	}

	public void menuClose (){
		// Like menu, this toggles the sliding layer through openMenuList when a location exists.
		if (EVApplication.mInstance.getLocation() != null) {
			openMenuList();
		}
	}

	public void alarmItemCell (View view){
		// Named click handler that forwards to openAlarm.
		openAlarm();
	}

	public void btnDocuments(View v) {
		// The documents screen receives which document groups exist, using the flags from the
		// background checks or the last load.
		DocumentGroupActivity_
				.intent(getActivity())
				.extra("info", hasInfoDocuments)
				.extra("maps", hasMapDocuments)
				.start();
		getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
	}

	public void btnAlarm (View view){
        // Without any creatable alarm type, the tap does nothing.
        if (!alarmTypePermissions.isEmpty()) {
            Intent intent;

            try {
                // The progress dialog stays up while the create screen starts. onResume dismisses
                // it when the user returns.
                MyProgressDialog dialog = new MyProgressDialog(getContext());
                progressDialog = dialog.getDialog();
                progressDialog.show();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "showDialog", t);
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Exactly one type with the SOS flag opens the SOS screen. Exactly one other type
            // opens the create screen with that type preset through PREDEFINED_ALARM_TYPE. Two or
            // more types open the create screen without a preset.
            if ((alarmTypePermissions.size() == 1) && onlySOSCreatePermission) {
                intent = new Intent(getActivity(), AlarmCreateSOSActivity.class);
            } else {
                intent = new Intent(getActivity(), AlarmCreateActivity.class);

                if (alarmTypePermissions.size() == 1) {
                    intent.putExtra(AlarmCreateActivity.PREDEFINED_ALARM_TYPE, ((DbAlarmType) alarmTypePermissions.get(0)).id);
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        }
	}

	public void btnCall (View v){
		Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		if (vib != null && vib.hasVibrator()) {
			// No delay, 200 ms vibration, no pause, played once. This is shorter than the 500 ms
			// buzz on a plain tap.
			long pattern[] = {0, 200, 0};

			try {
				vib.vibrate(pattern, -1);
			} catch (Throwable e) {
				LogWrapper.e(TAG, "vibrate", e);
			}
		}

		// Without the CALL_PHONE runtime permission, only a request with code 23 is made and no
		// call is placed here. The result is delivered to the activity, because the request is
		// made on the activity.
		if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 23);
		} else {
			makeEmergencyCall();
		}
	}

	/**
	 * triggered by emergency call alarm via event bus
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.MakeEmergencyCall makeEmergencyCallEvent) {
		// startActivity on a fragment that is not attached throws, so the event is ignored while
		// detached.
		if (isAdded()) {
			makeEmergencyCall();
		}
	}

	/**
	 * ACTION_CALL dials the guest emergency number directly and needs CALL_PHONE. When no number
	 * is configured nothing happens, and a SecurityException or any other Exception is logged.
	 */
	public final void makeEmergencyCall() {
		try {
			DbLocationSettings locationSettings = EVApplication.mInstance.getLocationSettings();

			if (locationSettings != null && !TextUtils.isEmpty(locationSettings.guestEmergencyPhone)) {
				startActivity(new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + locationSettings.guestEmergencyPhone)));
			}
		} catch (Exception e) {
			LogWrapper.e(TAG, "makeEmergencyCall", e);
		}
	}

	public void statusView (View view){
		openAlarm();
	}

	/**
	 * When the single-alarm cell is visible, the details of the first, most recently updated alarm
	 * open. When alarms exist but the cell is hidden, the plain list opens. When no local alarms
	 * exist, openAlarmList applies the guest check and the list extras.
	 */
	public final void openAlarm(){
		if (mAlarmList != null && !mAlarmList.isEmpty()) {
			if (alarmItemCell.getVisibility() == View.VISIBLE) {
				AlarmDetailsActivity_
						.intent(getActivity())
						.alarmId(((DbAlarm) mAlarmList.get(0)).id)
						.start();

				getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
			} else {
				AlarmsListActivity_
						.intent(getActivity())
						.start();

				getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
			}
		} else {
			openAlarmList();
		}
	}

	/**
	 * Called after the logo is handled and after each load. Each call replaces the adapter and
	 * both listeners, so repeated calls do not add handlers.
	 */
	private void initMenuList() {
		final Context context = getContext();

		if (context == null) {
			return;
		}

		// The same items list feeds the adapter and the click lookup, so positions match.
		final List items = EVAUtils.getMenuItems(context);
		MenuListAdapter adapter = new MenuListAdapter(context, R.layout.cell_filter_item, items);

		// the sliding menu is left aligned
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlidingMenu.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mSlidingMenu.setLayoutParams(params);

		mSlidingMenu.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			@Override public void onOpen() {
				try {
					if (dimmedLayer != null) {
						dimmedLayer.setVisibility(View.VISIBLE);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Focus moves into the menu for accessibility users when it opens.
				ApplicationUtils.focusFirstMenuItem(requireActivity(), menuList);

				// make invisible for accessibility
				ApplicationUtils.setVisibilityForAccessibility(false, lastSyncDate, sync, mSyncStatus, downloadProgressBar, statusContainer, buttonArea);
			}

			@Override public void onOpened() {}

			@Override public void onClosed() {}

			@Override public void onClose() {
				// remove dimmedLayer
				try {
					if (dimmedLayer != null) {
						dimmedLayer.setVisibility(View.GONE);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// make visible for accessibility
				try {
					// Restores accessibility visibility for the views hidden on open, plus the
					// action bar.
					ApplicationUtils.setVisibilityForAccessibility(true, actionBar, lastSyncDate, sync, mSyncStatus, downloadProgressBar, statusContainer, buttonArea);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// Puts the menu button back to its normal icon after closing.
				closeMenu();
			}
		});

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {
				// The layer is open during a click, so this toggle closes it before navigating.
				openMenuList();

				// The logout entry is recognized by its icon resource and not by its position, so
				// reordering the items keeps logout working.
				if (((MenuListAdapter.MenuItem) items.get(position)).getIconResId() == R.drawable.menu_ic_logout) {
					if (wizard != null) {
						wizard.onLogoutClick(false);
					}
				} else {// Opens the  menu
					// Every other entry opens MenuActivity with its list position in the menu
					// extra.
					startActivity(new Intent(getActivity(), MenuActivity.class).putExtra("menu", position));
					getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
				}

				// when reopening the menu, touched items should not stay marked
				menuList.setItemChecked(position, false);
			}
		});

		menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		menuList.setAdapter(adapter);

		if (menuFooterItem != null) {
			// The footer shows version information from EVAUtils.
			menuFooterItem.setText(EVAUtils.getVersionInformation(getContext()));
		}
	}

	public void closeMenu() {
		try {
			// Any failure, such as no context after detach, is only printed.
			menu.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_icon));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// toggles the sliding menu
	public void openMenuList() {
		// Toggles the layer: an open layer closes and a closed one opens.
		if (mSlidingMenu != null) {
			if (mSlidingMenu.isOpened()) {
				mSlidingMenu.closeLayer(false);
			} else {
				mSlidingMenu.openLayer(false);
			}
		}
	}

	public void refreshData() {
		if (isAdded()) {
			// restartLoader drops any running loader 0 and starts a new one. It is skipped while
			// detached, because the LoaderManager needs an attached fragment.
			LoaderManager.getInstance(this).restartLoader(0, null, initialChecksLoaderCallback);
		}
	}

	/**
	 * Raw-typed callbacks. The overridden onLoadFinished(Loader, Object) casts and forwards to the
	 * List overload below.
	 */
	public LoaderManager.LoaderCallbacks initialChecksLoaderCallback =
			new LoaderManager.LoaderCallbacks() {

				@Override
				public Loader onCreateLoader(int id, Bundle args) {
					return new AsyncTaskLoader(getActivity()) {
						@Override
						public void onStartLoading() {
							super.onStartLoading();
							// AsyncTaskLoader does not load by itself and no result is cached
							// here, so each start forces a fresh background load.
							forceLoad();
						}

						@Override
						public List loadInBackground() {
							List alarmList = new ArrayList<DbAlarm>();

							externalAlarmCounter = 0;
							externalInfoCounter = 0;
							archiveAlarmCounter = 0;

							try {
								Dao dao = mHelper.getDao(DbAlarm.class);
								// If the query throws, alarmList stays the empty list and the
								// counters keep whatever was set before the failure.
								alarmList = dao.query(getAlarmsListPreparedQuery(dao));

								externalAlarmCounter = (int) mHelper.getExternalAlarmsCount();
								externalInfoCounter = (int) mHelper.getExternalInfosCount();

								if (externalAlarmCounter == 0) {
									// do not calculate archive if there are any external alarms
									archiveAlarmCounter = (int) mHelper.getArchiveAlarmsCount();
								}
							} catch (Throwable t) {
								LogWrapper.d(TAG, "sql", t);
							}

							try {
								doAlarmTypeCheck();

								// Only the first active heartbeat row matters. A null result
								// leaves the icon to onLoadFinished.
								mHeartbeat = mHelper.getDao(DbHeartbeat.class).queryBuilder().where().eq("is_active", true).queryForFirst();

								if (mHeartbeat != null) {
									// This runs on the loader thread, so icon changes go through
									// runOnUiThread.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (isAdded() && !isDetached() && !isRemoving()) {
												// Red heart (Alert) if heartbeats are currently required
												ViewUtils.safeSetImageDrawable(sync, ContextCompat.getDrawable(getContext(), R.drawable.heart_icon_alert));
												sync.setContentDescription(getString(R.string.accessibility_dead_mans_switch));
												ViewUtils.safeSetVisibility(sync, View.VISIBLE);

												// The timer screen opens automatically once per
												// fragment instance, because openHeartbeatTimer sets
												// informedAboutHeartbeat.
												if (!informedAboutHeartbeat) {
													openHeartbeatTimer();
												}
											} else {
												LogWrapper.w(TAG, "Fragment not valid, skipping heartbeat UI update");
											}
										}
									});
								}

								// check permissions for heartbeat
								DbRBAC dbRBAC = null;

								try {
									// Looks for a create permission on one fixed alarm type id.
									// Any failure leaves dbRBAC null, which counts as no
									// permission.
									dbRBAC = mHelper.getDao(DbRBAC.class).queryBuilder().where().eq("create", true).and().eq("alarm_type", "1200000000").queryForFirst();
								} catch (Throwable t) {
									LogWrapper.e(TAG, "heartbeatPermission", t);
								}

								// besides the permission, the heartbeat module must be configured for the location
								hasHeartbeatPermissions = dbRBAC != null && dbRBAC.create && EVApplication.mInstance.getLocation() != null && EVApplication.mInstance.getLocation().hasHeartbeatModule;

								// Announcements depend only on the location's module flag, not on
								// an RBAC row.
								hasAnnouncementsPermission = EVApplication.mInstance.getLocation() != null && EVApplication.mInstance.getLocation().hasAnnouncementsModule;
							} catch (Throwable t) {
								LogWrapper.e(TAG, "sql", t);
							}

							if (mHelper == null) {
								mHelper = EVApplication.mInstance.getDatabaseHelper();
							}

							if (mHelper != null) {
								// Document flags are refreshed on every load, so the documents
								// button follows changes made by a sync.
								hasMapDocuments = mHelper.hasGroupDocument("maps");
								hasInfoDocuments = mHelper.hasGroupDocument("info");
							}

							// The list is returned even when later checks failed. Their fields
							// simply keep their previous values.
							return alarmList;
						}
					};
				}

				@Override
				public void onLoadFinished(Loader loader, Object data) {
					onLoadFinished(loader, (List) data);
				}

				public void onLoadFinished(Loader loader, List data) {
					try {
						// Loader 0 is destroyed after delivery so it does not deliver the same
						// result again. refreshData creates a new one.
						LoaderManager.getInstance(HomeFragment.this).destroyLoader(0);
					} catch (Throwable t) {
						t.printStackTrace();
					}

					mAlarmList = data;

					// Retries the logo on each load until one has been shown.
					if (!isLogoAdded) {
						setLogo();
					}

					if (hasAnnouncementsPermission) {
						// Reads the badge count on the main thread, using the permission flag the
						// loader just set.
						announcementsCount = mHelper.getUnreadAnnouncementsBadgeCount();
					}

					// Button visibility and labels use the permission and document fields the load
					// just refreshed.
					initAreaButton();

					// With no local alarms, a single status row is shown. For example, 2 external
					// alarms and 1 external info show the external-alarm title with 2 and a
					// subtitle for 1 info. Only external infos show the info title and icon. Only
					// archived alarms, for non-guests, show the empty title with an archive hint.
					// With nothing at all, both subtitle and arrow are hidden.
					if (data.isEmpty()) {
						alarmCounter.setVisibility(View.GONE);
						alarmTitle.setVisibility(View.GONE);
						infoCounter.setVisibility(View.GONE);
						infoTitle.setVisibility(View.GONE);
						alarmItemCell.setVisibility(View.GONE);
						statusSubTitle.setVisibility(View.GONE);
						arrow.setVisibility(View.GONE);

						// empty
						singleCount.setVisibility(View.VISIBLE);
						statusIcon.setVisibility(View.VISIBLE);

						ViewUtils.safeSetImageDrawable(statusIcon, ContextCompat.getDrawable(getContext(), R.drawable.ic_no_alarm));
						statusView.setVisibility(View.VISIBLE);
						statusView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue_transparent));
						statusTitle.setVisibility(View.VISIBLE);
						statusTitle.setText(getString(R.string.alarms_list_empty_list));
						arrow.setVisibility(View.VISIBLE);

						if (externalAlarmCounter > 0) {
							statusTitle.setText(getString(R.string.active_external_alarms, String.valueOf(externalAlarmCounter)));
							ViewUtils.safeSetImageDrawable(statusIcon, ContextCompat.getDrawable(getContext(), R.drawable.external_alarm_icon));

							if (externalInfoCounter > 0) {
								statusSubTitle.setVisibility(View.VISIBLE);
								statusSubTitle.setText(getString(R.string.active_external_infos, String.valueOf(externalInfoCounter)));
							}
						} else if (externalInfoCounter > 0){
							statusSubTitle.setVisibility(View.GONE);
							statusTitle.setText(getString(R.string.active_external_infos, String.valueOf(externalInfoCounter)));
							ViewUtils.safeSetImageDrawable(statusIcon, ContextCompat.getDrawable(getContext(), R.drawable.external_info_icon));
						} else if (archiveAlarmCounter > 0 && !mRole.equals("GUEST")) {
							// even if archive alarms - do not show it in case of GUEST
							statusTitle.setText(getString(R.string.alarms_list_empty_list));
							statusSubTitle.setText(getString(R.string.show_archive_list));
							statusSubTitle.setVisibility(View.VISIBLE);
						} else {
							// With nothing to show at all, hiding the arrow leaves no navigation
							// hint.
							statusSubTitle.setVisibility(View.GONE);
							arrow.setVisibility(View.GONE);
						}
						// The empty state uses blue separators, while any alarm state below uses
						// red ones.
						topSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
						bottomSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
					} else if (data.size() == 1 && externalAlarmCounter == 0 && externalInfoCounter == 0) {
						//single
						alarmItemCell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_transparent));
						// Exactly one local alarm and no external items: the alarm is shown
						// directly in a red cell and the status row is hidden.
						topSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));
						bottomSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));
						// The cell holds the first alarm. openAlarm sees the visible cell and goes
						// straight to its details.
						alarmItemCell.setAlarm((DbAlarm) mAlarmList.get(0));
						alarmItemCell.showArchive();
						statusView.setVisibility(View.GONE);
						alarmItemCell.setVisibility(View.VISIBLE);
					} else {
						// Local alarms are split by category. Categories other than INFO and ALARM
						// count toward neither number.
						int alarmcounter = 0;
						int infocounter = 0;

						singleCount.setVisibility(View.GONE);
						alarmItemCell.setVisibility(View.GONE);
						statusView.setVisibility(View.VISIBLE);
						statusSubTitle.setVisibility(View.VISIBLE);
						arrow.setVisibility(View.VISIBLE);

						alarmCounter.setVisibility(View.VISIBLE);
						statusIcon.setVisibility(View.INVISIBLE);

						statusSubTitle.setText(getString(R.string.active_alarms_details));

						for (DbAlarm alarm : (List<DbAlarm>) data) {
							if (alarm.category == DbAlarm.Category.INFO) {
								infocounter++;
							} else if (alarm.category == DbAlarm.Category.ALARM) {
								alarmcounter++;
							}
						}

						// Infos only, with no local or external alarms. The single counter shows
						// local plus external infos, for example 3 plus 1 gives 4, on a blue
						// background.
						if (alarmcounter == 0 && externalAlarmCounter == 0) {
							//single
							singleCount.setVisibility(View.VISIBLE);
							infoCounter.setVisibility(View.VISIBLE);
							alarmCounter.setVisibility(View.GONE);

							alarmTitle.setVisibility(View.GONE);
							infoTitle.setVisibility(View.GONE);
							infoCounter.setText(String.valueOf(infocounter + externalInfoCounter));
							statusView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_blue_transparent));
							topSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_blue));
							bottomSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_blue));

							statusTitle.setText(getString(R.string.open_messages));
						} else if (infocounter == 0 && externalInfoCounter == 0){
							// Alarms only, with no infos. The single counter shows local plus
							// external alarms on a red background.
							singleCount.setVisibility(View.VISIBLE);
							alarmCounter.setVisibility(View.VISIBLE);
							infoCounter.setVisibility(View.GONE);

							alarmTitle.setVisibility(View.GONE);
							infoTitle.setVisibility(View.GONE);
							alarmCounter.setText(String.valueOf(alarmcounter + externalAlarmCounter));
							statusView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_transparent));
							topSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));
							bottomSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));

							// The total picks the singular or plural title. For example, 0
							// external plus 1 local gives active_alarm, and 2 gives active_alarms.
							if (externalAlarmCounter + alarmcounter == 1) {
								statusTitle.setText(getString(R.string.active_alarm));
							} else {
								statusTitle.setText(getString(R.string.active_alarms));
							}
						} else {
							// double
							singleCount.setVisibility(View.GONE);
							// Both alarms and infos exist, so two counters with their own singular
							// or plural titles replace the single counter.
							alarmCounter.setVisibility(View.VISIBLE);
							infoCounter.setVisibility(View.VISIBLE);
							alarmTitle.setVisibility(View.VISIBLE);
							infoTitle.setVisibility(View.VISIBLE);

							alarmCounter.setText(String.valueOf(externalAlarmCounter + alarmcounter));
							infoCounter.setText(String.valueOf(externalInfoCounter + infocounter));
							statusView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red_transparent));
							topSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));
							bottomSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.fire_engine_red));

							if (externalAlarmCounter + alarmcounter == 1) {
								alarmTitle.setText(getString(R.string.active_alarm));
							} else {
								alarmTitle.setText(getString(R.string.active_alarms));
							}
							if (externalInfoCounter + infocounter == 1) {
								infoTitle.setText(getString(R.string.open_message));
							} else {
								infoTitle.setText(getString(R.string.open_messages));
							}
						}
					}

					// One icon serves both roles: it becomes a heart that opens the timer when
					// heartbeat is permitted, and a refresh button that forces a sync otherwise.
					sync.setVisibility(View.VISIBLE);

					if (hasHeartbeatPermissions) {
						ViewUtils.safeSetImageDrawable(sync, ContextCompat.getDrawable(getContext(), R.drawable.heart_icon_normal));
						sync.setContentDescription(getString(R.string.accessibility_dead_mans_switch));

						sync.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openHeartbeatTimer();
							}
						});

						// An active heartbeat row switches the heart to its alert image.
						if (mHeartbeat != null && mHeartbeat.isActive) {
							ViewUtils.safeSetImageDrawable(sync, ContextCompat.getDrawable(getContext(), R.drawable.heart_icon_alert));
							sync.setContentDescription(getString(R.string.accessibility_dead_mans_switch));
						}
					} else {
						ViewUtils.safeSetImageDrawable(sync, ContextCompat.getDrawable(getContext(), R.drawable.refresh_btn));
						sync.setContentDescription(getString(R.string.accessibility_refresh));

						sync.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								mSyncBtn();
							}
						});
					}

					DbLocation location = EVApplication.mInstance.getLocation();

					// with self management, ask for responsibilities if the user has none yet
					if (location != null && location.settings != null && location.settings.selfManagement && !EVApplication.mInstance.getResponsibilityState() && responsibilityDialog == null) {
						try {
							// The dialog appears only when the first stored responsibilities row
							// has none and at least one non-deleted responsibility exists to
							// choose from.
							DbUserResponsibilities items = mHelper.getDao(DbUserResponsibilities.class).queryBuilder().queryForFirst();

							if (items == null || items.responsibilities == null || items.responsibilities.length == 0) {
								List<DbResponsibility> responsibilityList = mHelper.getDao(DbResponsibility.class).queryBuilder().where().eq("deleted", false).query();

								if (responsibilityList != null && !responsibilityList.isEmpty()) {
									showResponsibilityList(responsibilityList);
								}
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					// Rebuilds the menu after each load.
					initMenuList();
				}

				@Override
				public void onLoaderReset(Loader loader) {}
			};

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.OpenMaintenanceMode openMaintenanceMode) {
		// The maintenance screen opens through MenuActivity, but only while the fragment is
		// between onResume and onStop.
		if (isRunning) {
			startActivity(new Intent(getActivity(), MenuActivity.class).putExtra("menu_name", getString(R.string.maintenance_title)));
			getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(NetEvents.APIExpired eventApiExpired) {
		// Forwards the expired-API state to the status cell.
		mSyncStatus.ApiIsExpired();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.LowStorage lowStorage) {
		// The low-storage notice shows on LowStorage and hides again on OkStorage.
		mSyncStatus.showLowStorage();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.OkStorage okStorage) {
		mSyncStatus.hideLowStorage();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.NetworkSyncStatusMessageTransport messageTransport) {
		LogWrapper.d(TAG, messageTransport.getClass().getSimpleName());
		// Logs the message text produced by the message's own toString(Context).
		LogWrapper.d("EVA_EVENT", messageTransport.message.toString(getActivity()));

		if (messageTransport.message instanceof Event.NetworkSyncRunning) {
			stopErrorHandler(); // dismiss errorHandler for "sync pending" errors
		}

		if (messageTransport.message instanceof Event.NetworkSyncFailed) {
			// A failed sync shows a retry control that forces a sync with the reason
			// BTN_REFRESH_NOTIFICATION.
			mSyncStatus.setStatus(messageTransport.message.iconResourceId, getString(messageTransport.message.title), messageTransport.message.details, InlineNotificationCell.ShowMode.RETRY, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SyncAdapter.forceSync(getActivity(), "BTN_REFRESH_NOTIFICATION", TAG);
				}
			});

			if (!errorDialogIsOpen) {
				// The dialog text is the exception string when present, otherwise the message
				// details.
				String errorException = ((Event.NetworkSyncFailed)messageTransport.message).errorException;
				showErrorDialog(getString(R.string.sync_error_title), errorException == null ? messageTransport.message.details.toString() : errorException);
			}

			// Only the first failure in a row triggers an automatic forced sync. For example, the
			// first failure sets retry to 1 and syncs, and a second failure shows status only
			// until a pending or completed message resets retry.
			if(retry == 0) {
				retry++;
				SyncAdapter.forceSync(getContext(), "force", TAG);
			}
		} else if (messageTransport.message instanceof Event.NetworkSyncOutgoingAlarmsPending) {
			retry = 0;

			// The first pending message in the app forces a sync and sets the shared
			// retrySendOutAlarm flag. Later pending messages update the status and may schedule
			// the delayed dialog.
			if(!EVApplication.mInstance.retrySendOutAlarm) {
				EVApplication.mInstance.retrySendOutAlarm = true;
				SyncAdapter.forceSync(getContext(), "force", TAG);
			} else {
				if (getString(messageTransport.message.title).equals(getString(R.string.alarm_list_sync_outgoing_pending))) {
					// the error dialog is shown after 1500 ms unless a new sync starts before
					stopErrorHandler();

					// stopErrorHandler has just set the handler to null, so it is recreated before
					// posting.
					if (handlerErrorDialog == null) {
						handlerErrorDialog = new Handler();
					}
					handlerErrorDialog.postDelayed(dialogRunnable, 1500);
				}

				// Pending outgoing alarms stay in the status cell until the user closes it.
				mSyncStatus.setStatus(messageTransport.message.iconResourceId, getString(messageTransport.message.title), messageTransport.message.details, InlineNotificationCell.ShowMode.USER_CLOSE_MANUALLY, null);
			}
		} else {
			String title = getString(messageTransport.message.title);
			CharSequence details = messageTransport.message.details;

			// while the button area is hidden, show an uploading hint instead
			if (buttonArea.getVisibility() == View.GONE) {
				title = getString(R.string.location_settings_uploading);
				details = getString(R.string.please_wait);
			}

			// DO_NOT_CLOSE keeps intermediate states visible. A completed message overrides it
			// just below with CLOSE_BY_TIMER.
			mSyncStatus.setStatus(messageTransport.message.iconResourceId, title, details, InlineNotificationCell.ShowMode.DO_NOT_CLOSE, null);

			if (messageTransport.message instanceof Event.NetworkSyncCompleted) {
				// reset retry counter for next sync
				retry = 0;
				mSyncStatus.setStatus(messageTransport.message.iconResourceId, getString(messageTransport.message.title), messageTransport.message.details, InlineNotificationCell.ShowMode.CLOSE_BY_TIMER, null);

				if (HomeActivity.isVisible) {
					// Clears the background flag only while the home activity is visible.
					EVApplication.mInstance.wasInBackground = false;
				}
				// A completed sync reloads the alarm summary. This is the reload that onResume
				// skips while a sticky message exists.
				refreshData();
			}

			// The sticky message is removed only in this branch. Failed and pending messages stay
			// sticky, so onResume replays them.
			eventBus.removeStickyEvent(messageTransport);
		}

		// Clearing the last shown id lets ShowLastAlarmEvent open any unread alarm again after a
		// sync message.
		EVApplication.mInstance.lastShowedAlarmId = "";

		try {
			mSyncStatus.show();
		} catch (Throwable t) {
			LogWrapper.e(TAG, "showDialog", t);
		}

		long lastSync = EVApplication.mInstance.getLastSyncDate();

		// A value of 0 means no sync has happened yet. INVISIBLE hides the text but keeps its
		// layout space.
		if (lastSync != 0) {
			lastSyncDate.setText(getString(R.string.last_sync_at, EVAUtils.convertDate(getActivity(), mDateFormatter, new Date(lastSync))));
			lastSyncDate.setVisibility(View.VISIBLE);
		} else {
			lastSyncDate.setVisibility(View.INVISIBLE);
		}

		if (EVApplication.mInstance.needReloadLogo()) {
			Activity activity = getActivity();

			if (activity == null || activity.isFinishing()) {
				return;
			}

			// The reload request is reset first. This handler already runs on the main thread, so
			// runOnUiThread calls setLogo at once.
			EVApplication.mInstance.resetLogoImage(false);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setLogo();
				}
			});
		}
	}

	/**
	 * Passes a marker string that showErrorDialog maps to the no-connection message.
	 */
	public Runnable dialogRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if(!errorDialogIsOpen) {
					showErrorDialog(getString(R.string.alarm_list_sync_outgoing_pending), "NetworkSyncOutgoingAlarmsPending");
				}
			} catch (Throwable t) {
				LogWrapper.e(TAG, "dialogRunnable", t);
			}
		}
	};

	/**
	 * Messages containing any of the listed substrings are dropped silently. Others are posted as
	 * a SYNC_ERROR custom event with the raw text and then mapped to a readable string.
	 * Network-type errors force one extra sync before anything is shown. For example, the first
	 * RetrofitError: timeout sets runSyncSecondTime, syncs and returns, and the next one shows the
	 * no-connection message.
	 */
	private void showErrorDialog(String title, String error) {
		if (error.contains("failed to connect to")
			|| error.contains("401 Unauthorized")
			|| error.contains("retrofit.RetrofitError: 409")
			|| error.contains("interrupted")
			|| error.contains("java.lang.reflect.UndeclaredThrowableException")
			|| (EVApplication.mInstance.doingRelogin && error.contains("Unknown error."))) {
			return;
		}

		try {
			// The event carries the raw error text before it is replaced by a localized string.
			eventBus.post(new NetEvents.CreateCustomEvent("SYNC_ERROR", "???",  error));
		} catch (Throwable t) {
			LogWrapper.e(TAG, "CreateCustomEvent", t);
		}

		// The 503 check comes first, so any text containing 503 maps to server-unavailable, even
		// if it also matches a later pattern.
		if (error.contains("503")) {
			error = getString(R.string.error_server_unavailable); // "Service Temporarily Unavailable"
		} else if (error.contains("500 Internal Server Error")
				  || error.contains("502 Bad Gateway")) {
			error = getString(R.string.internal_server_error);
		} else if ( error.contains("RetrofitError: timeout")
				 || error.contains("RetrofitError: Failed to connect to")
				 || error.contains("Unable to resolve host")
				 || error.contains("RetrofitError: SSL handshake aborted")) {
			// runSyncSecondTime is a shared application flag, so this retry happens once for the
			// whole app.
			if (!EVApplication.mInstance.runSyncSecondTime) { // in case of network is not reliable, one more try before error is displayed
				EVApplication.mInstance.runSyncSecondTime = true;
				SyncAdapter.forceSync(getContext(), "force", TAG);

				return;
			}

			error = getString(R.string.guest_registration_not_successful_no_connection);
		} else if (error.contains("ConnectException: failed to connect to")) {
			error = getString(R.string.error_server_host);
		} else if (error.contains("NetworkSyncOutgoingAlarmsPending")) {
			error = getString(R.string.guest_registration_not_successful_no_connection);
		}

		final Activity activity = getActivity();

		// Showing a dialog needs a live activity. This check comes after the custom event and the
		// retry sync, so those still happen while detached.
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}

		// Set before showing so concurrent triggers skip. Each way the dialog can end clears it
		// again.
		errorDialogIsOpen = true;

		try {
			mAlertDialog = new AlertDialog.Builder(activity)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							errorDialogIsOpen = false;
						}
					})
					.setTitle(title)
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							errorDialogIsOpen = false;

							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.setNegativeButton(R.string.register_try_again, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							errorDialogIsOpen = false;

							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}

							// Try again closes the dialog and forces a new sync.
							SyncAdapter.forceSync(getContext(), "force", TAG);
						}
					}).show();
		} catch (Throwable t) {
			LogWrapper.e(TAG, "showDialog", t);
			errorDialogIsOpen = false;

			if (mAlertDialog != null) {
				try {
					mAlertDialog.dismiss();
				} catch (Throwable t1) {
					t1.printStackTrace();
				}

				mAlertDialog = null;
			}
		}
	}

	/**
	 * Selects non-external, non-hidden, non-archived alarms whose status is unconfirmed, confirmed
	 * or autoclosed, excluding ids listed in DbHiddenAlarm and the announcement category. On
	 * failure it logs, finishes the activity and returns null.
	 */
	public final PreparedQuery getAlarmsListPreparedQuery(Dao dao) {
		try {
			QueryBuilder qb = dao.queryBuilder();
			QueryBuilder hiddenAlarmIdsQueryBuilder = mHelper.getDao(DbHiddenAlarm.class).queryBuilder();
			// The subquery selects only the id column, so notIn compares alarm ids against hidden
			// ids.
			hiddenAlarmIdsQueryBuilder.selectColumns("id");

			/**
			 * Do NOT include PENDING_IN and PENDING_OUT alarms
			 */
			qb.where()
					.eq("is_external", false)
					.and()
					.eq("is_hidden", false)
					.and()
					.eq("is_archived", false)
					.and()
					.in("current_status", DbAlarm.State.UNCONFIRMED, DbAlarm.State.CONFIRMED, DbAlarm.State.AUTOCLOSED)
					.and()
					.notIn("id", hiddenAlarmIdsQueryBuilder)
					.and()
					.notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT);

			// Descending updatedAt puts the most recently updated alarm at index 0, which the
			// single cell and openAlarm use.
			qb.orderBy("updatedAt", false);
			LogWrapper.d("sql", "alarms list: " + qb.prepareStatementString());

			return qb.prepare();
		} catch (Exception ex) {
			LogWrapper.e("ActiveAlarmList", "getQuery", ex);
			Activity activity = getActivity();

			if (activity != null) {
				activity.finish();
			}

			return null;
		}
	}

	/**
	 * Collects the alarm types the user may create and sets
	 * - [singleAnnouncementsType]
	 * - [onlySOSCreatePermission]
	 *
	 * Requests an automatic re-login if the connection has no session or user settings.
	 */
	public final synchronized void doAlarmTypeCheck() {
		// With no connection object, nothing changes and no re-login is requested.
		EVAConnectionStatus mSimpleConnectionStatus = EVApplication.mInstance.getConnection();

		if (mSimpleConnectionStatus != null) {
			NetSession session = mSimpleConnectionStatus.getSession();

			if (session != null) {
				NetSessionSettings userSettings = session.userSettings;

				if (userSettings != null) {
					mRole = userSettings.role;
					// The list and both derived fields are reset before filling, so types that are
					// no longer active do not survive.
					alarmTypePermissions = new ArrayList<>();
					singleAnnouncementsType = null;
					onlySOSCreatePermission = false;

					// Use timeout handling for database locks
					DatabaseLockUtils.executeWithTimeout(() -> {
						try {
							// Announcement types are left out, so they never enable the alarm
							// button.
							for (DbAlarmType alarmType : mHelper.getAllActiveAlarmTypesList(true, false)) {
								if (alarmType.category != DbAlarmType.Category.ANNOUNCEMENT) {
									alarmTypePermissions.add(alarmType); // Used for checking if user have create RBAC for some type
								}
							}

							List<DbAlarmType> list = mHelper.getAllActiveAlarmTypesList(false, true);

							// A second query supplies the announcement type. One result becomes
							// the button label, and zero or several results leave the generic
							// megaphone label.
							if (list.size() == 1) {
								singleAnnouncementsType = list.get(0);
							}

							// user can create sos and nothing else
							if (alarmTypePermissions.size() == 1) {
								// The SOS flag compares the only type's id with a fixed id. With
								// two or more types it stays false from the reset above.
								onlySOSCreatePermission = ((DbAlarmType) alarmTypePermissions.get(0)).id.equals("9000000000");
							}
						} catch (Throwable t) {
							LogWrapper.e(TAG, "doAlarmTypeCheck database operations", t);
						}
					}, "HomeFragment.doAlarmTypeCheck");
				} else {
					// A session without user settings, or no session at all, requests an automatic
					// re-login through the EventBus.
					eventBus.post(new Event.RequestAutoReLogin());
				}
			} else {
				eventBus.post(new Event.RequestAutoReLogin());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels any pending delayed error dialog while the fragment is paused.
		stopErrorHandler();
	}

	public final void initAreaButton() {
		if (buttonArea != null ) {
			DbLocationSettings locationSettings = EVApplication.mInstance.getLocationSettings();

			// The whole button area stays hidden until the first sync is done. Meanwhile the sync
			// handler shows an uploading hint.
			buttonArea.setVisibility(EVApplication.mInstance.isFirstSyncDone() ? View.VISIBLE : View.GONE);
			btnAlarm.setVisibility(alarmTypePermissions.isEmpty() ? View.GONE : View.VISIBLE);
			// The call button needs a configured guest emergency phone, the same value
			// makeEmergencyCall dials.
			btnCall.setVisibility((locationSettings != null) && !TextUtils.isEmpty(locationSettings.guestEmergencyPhone) ? View.VISIBLE : View.GONE);
			// Documents appear when either the info group or the maps group has a document.
			btnDocuments.setVisibility((hasInfoDocuments || hasMapDocuments) ? View.VISIBLE : View.GONE);

			if (hasAnnouncementsPermission) {
				btnAnnouncementsView.setVisibility(View.VISIBLE);

				btnAnnouncementsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The announcements button opens the alarm list in announcements mode
						// through the is_announcements extra.
						AlarmsListActivity_
								.intent(getActivity())
								.extra("is_announcements", true)
								.start();

						getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
					}
				});

				// A count of 0 hides the badge instead of showing 0.
				if (announcementsCount != 0) {
					announcementsCounter.setText(announcementsCount + "");
					announcementsCounter.setVisibility(View.VISIBLE);
				} else {
					announcementsCounter.setVisibility(View.GONE);
				}
			} else {
				btnAnnouncementsView.setVisibility(View.GONE);
			}

			try {
				// With a single type, the alarm button takes that type's action-bar icon and name.
				// Otherwise it shows the generic alarm icon and text.
				if (alarmTypePermissions.size() == 1) {
					btnAlarm.setCompoundDrawablesWithIntrinsicBounds(0, AlarmUtils.getAlarmIconIdActionBar(((DbAlarmType) alarmTypePermissions.get(0)).icon), 0, 0);
					btnAlarm.setText(((DbAlarmType) alarmTypePermissions.get(0)).name);
				} else {
					btnAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alarm_normal, 0, 0);
					btnAlarm.setText(getString(R.string.active_alarm));
				}

				if (singleAnnouncementsType != null) {
					try {
						btnAnnouncements.setCompoundDrawablesWithIntrinsicBounds(null, AlarmUtils.getBlueAlarmIcon(getContext(), singleAnnouncementsType.icon), null, null);
						btnAnnouncements.setText(singleAnnouncementsType.name);
					} catch (Throwable t) {
						// If the type's icon cannot be resolved, the button falls back to the
						// generic megaphone and label.
						btnAnnouncements.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.megaphone_blue, 0, 0);
						btnAnnouncements.setText(getString(R.string.announcements));
					}
				} else {
					btnAnnouncements.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.megaphone_blue, 0, 0);
					btnAnnouncements.setText(getString(R.string.announcements));
				}
			} catch (Throwable t) {
				// Any failure while labelling falls back to the generic alarm button.
				btnAlarm.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_alarm_normal, 0, 0);
				btnAlarm.setText(getString(R.string.active_alarm));
			}
		}
	}

	/**
	 * Builds a dialog listing the given responsibilities. Checked and unchecked ids are collected
	 * in a NetIDListModify. Later records that the question was answered, and update sends the
	 * collected change to the server.
	 */
	public final void showResponsibilityList(List items) {
		try {
			final View dialogBox = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_responsibility_list, null);
			responsibilityDialog = new Dialog(getActivity(), R.style.Dialog_No_Border);
			responsibilityDialog.setContentView(dialogBox);
			responsibilityDialog.setCancelable(true);

			responsibilityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel and dismiss both clear the field, which lets onLoadFinished offer the
					// dialog again while the state is still unanswered.
					responsibilityDialog = null;
				}
			});

			responsibilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					responsibilityDialog = null;
				}
			});

			((TextView) responsibilityDialog.findViewById(R.id.later)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting the responsibility state stops onLoadFinished from asking again.
					EVApplication.mInstance.setResponsibilityState(true);

					if (responsibilityDialog != null) {
						responsibilityDialog.dismiss();
					}
				}
			});

			final NetIDListModify updatedResponsibilityList = new NetIDListModify();
			ListView responsibilityList = ((ListView) responsibilityDialog.findViewById(R.id.responsibility_list));
			// Resource 0 is passed because getView builds its own cells. A recycled
			// ResponsibilityCell is reused, and other views are replaced.
			ArrayAdapter adapter = new ArrayAdapter(getActivity(), 0) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ResponsibilityCell cell;
					if (convertView instanceof ResponsibilityCell) {
						cell = (ResponsibilityCell) convertView;
					} else {
						cell = ResponsibilityCell_.build(getContext());
					}
					cell.setData((DbResponsibility) getItem(position), new ResponsibilityCell.MyClickListener() {
						@Override
						public void onClick(String uid, boolean checked) {
							// Checking an id adds it to the add list and takes it off the remove
							// list. Unchecking only takes it off the add list.
							if (checked) {
								updatedResponsibilityList.addList.add(uid);
								updatedResponsibilityList.removeList.remove(uid);
							} else {
								updatedResponsibilityList.addList.remove(uid);
							}
						}
					});

					return cell;
				}
			};
			responsibilityList.setAdapter(adapter);

			adapter.addAll(items);
			adapter.notifyDataSetChanged();

			((TextView) responsibilityDialog.findViewById(R.id.update)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The JSON built from the collected adds and removes is sent on a background
					// thread.
					sendDataToServer(updatedResponsibilityList.getMainArray());
				}
			});

			// The dialog is shown only while the fragment is attached. Otherwise it is built but
			// not displayed.
			if (isAdded()) {
				responsibilityDialog.show();
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "showDialog", t);
		}
	}
	
	/**
	 * Shows progress when attached, then calls the web service on a worker thread. On success it
	 * marks responsibilities as answered, forces a sync and closes the dialog. On failure it
	 * closes the progress dialog and shows an error toast on the main thread.
	 */
	private void sendDataToServer(final JsonArray responsibilities) {
		if (isAdded()) {
			try {
				MyProgressDialog dialog = new MyProgressDialog(getContext());
				progressDialog = dialog.getDialog();
				progressDialog.show();
			} catch (Throwable t) {
				LogWrapper.e(TAG, "showDialog", t);
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A blocking network call, so it runs on the executor thread. Any exception
					// skips the state change and the sync below.
					WebServicesFactory.getInstance().getWsTas().setMyResponsibilities(responsibilities);
					EVApplication.mInstance.setResponsibilityState(true);
					SyncAdapter.forceSync(getContext(), "force", TAG);
					if (responsibilityDialog != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								responsibilityDialog.dismiss();
								responsibilityDialog = null;
							}
						});
					}
					
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Throwable t) {
					t.printStackTrace();
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								Toast.makeText(activity, activity.getString(R.string.app_error), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
		executor.shutdown();
	}
	
	public void logo() {
		// Tapping the logo forces a sync, like the refresh button.
		mSyncBtn();
	}
	
	public final void openHeartbeatTimer() {
		// Set before starting the screen so a load running at the same time does not open it a
		// second time.
		informedAboutHeartbeat = true;

		startActivity(HeartbeatTimerActivity_.intent(this)
				.fromPush(false)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.get());

		getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
	}

	/**
	 * false cancels any running timer and restores the normal heart. true starts a 600 ms timer
	 * unless one is running. Starting with heartbeatStatusRed false, tick 1 shows the alert image
	 * and sets it true, and tick 2 shows the blinking image.
	 */
	public void setBlinkingHeartbeat(boolean startTimer) {
		heartbeatStatusRed = false;

		if (!startTimer) {
			if (heartbeatIconTimer != null) {
				isHeartbeatTimerRunning = false;
				heartbeatIconTimer.cancel();
			}

			sync.setImageResource(R.drawable.heart_icon_normal);
		} else if (!isHeartbeatTimerRunning) {
			isHeartbeatTimerRunning = true;
			heartbeatIconTimer = new Timer();

			// Delay 0 gives the first image at once, then every 600 ms on the Timer's own thread.
			heartbeatIconTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					final Activity activity = getActivity();

					// Ticks that arrive after the activity is gone or finishing are skipped.
					if (activity == null || activity.isFinishing()) {
						return;
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sync.setImageResource(heartbeatStatusRed ? R.drawable.heart_icon_blinking : R.drawable.heart_icon_alert);
							heartbeatStatusRed = !heartbeatStatusRed;
						}
					});
				}
			}, 0, 600);
		}
	}

	@Override
	public void onDestroy() {
		// The blinking timer is stopped first so no tick touches views after destruction.
		if (heartbeatIconTimer != null) {
			isHeartbeatTimerRunning = false;
			heartbeatIconTimer.cancel();
		}

		super.onDestroy();

		try {
			// Matches the register call in onCreate. A failure is only logged.
			eventBus.unregister(this);
		} catch (Throwable t) {
			LogWrapper.e(TAG, "mEventBus.unregister", t);
		}

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "dismiss", t);
		}

		try {
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "dismiss", t);
		}

		try {
			if (responsibilityDialog != null && responsibilityDialog.isShowing()) {
				responsibilityDialog.dismiss();
				responsibilityDialog = null;
			}
		} catch (Throwable t) {
			LogWrapper.e(TAG, "dismiss", t);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.HeartbeatStopped heartbeatStopped) {
		// Heartbeat stopped: blinking ends and the normal heart returns.
		final Activity activity = getActivity();

		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBlinkingHeartbeat(false);
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ResetHeartbeatIcon resetHeartbeatIcon) {
		// Handled the same way as HeartbeatStopped.
		final Activity activity = getActivity();

		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBlinkingHeartbeat(false);
			}
		});
	}

	/**
	 * The event's letBlink flag is passed straight to setBlinkingHeartbeat.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.HeartbeatBlinking heartbeatBlinking) {setBlinkingHeartbeat(heartbeatBlinking.letBlink);}

	/**
	 * Shows an error dialog for an alarm that already exists, unless the AlarmsListActivity is active.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.CreatedAlarmIsAlreadyExisting alarmIsAlreadyExisting) {
		try {
			// Relies on the static isActive flag of AlarmsListActivity.
			if (!AlarmsListActivity.isActive) {
				showErrorDialog(getString(R.string.syncadapter_status_error) , getString(R.string.alarm_is_existing));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ShowLastAlarmEvent alarmEvent) {
		try {
			// Acts only while attached and while the home activity is visible. It also marks the
			// app as no longer in the background.
			if (isAdded() && HomeActivity.isVisible) {
				EVApplication.mInstance.wasInBackground = false;
				// The first unread alarm is taken. An empty result throws on get(0), which is
				// caught, so nothing opens.
				DbAlarm lastPushedAlarm = (DbAlarm) mHelper.getUnreadAlarms().get(0);

				// Skips an alarm whose id equals the one recorded as last shown, so the same alarm
				// is not reopened.
				if (lastPushedAlarm != null && !lastPushedAlarm.id.equals(EVApplication.mInstance.lastShowedAlarmId)) {
					AlarmDetailsActivity_.intent(getActivity()).alarmId(lastPushedAlarm.id).start();
					getActivity().overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
