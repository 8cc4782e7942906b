/*
 * Main screen activity that, once a session exists, creates the maps controller and runs a fixed
 * startup chain: sync enabling, Play services check, runtime permission requests, notification
 * settings checks, the terms-of-use dialog, network receiver registration and cache clearing. If a
 * relogin is still running, onCreate defers that chain and polls until a session appears or 10
 * seconds pass. With no session and no relogin, it posts a login request and finishes. Permission
 * results start further steps, ending in extendedPermissions, which opens one settings dialog per
 * missing special access. The static isActive, isVisible and mInstance expose this activity's
 * state, and EventBus handlers show dialogs only while it is visible.
 */
package com.gardevo.eva.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVAConnectionStatus;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.MapsController;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.interfaces.IHomeParent;
import com.gardevo.eva.network.events.NetEvents;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.session.NetSession;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.gardevo.eva.utils.NetworkConnectivityHelper;
import com.gardevo.eva.utils.PlayServicesUtils;
import com.gardevo.eva.utils.WorkManagerUtils;
import com.gardevo.eva.utils.files.FileUtils;
import com.gardevo.eva.widgets.CustomNotificationCell;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class HomeActivity extends SessionAwareBaseActivity implements IHomeParent
{
	/**
	 * True from onCreate until onDestroy of the instance still held in mInstance; static, so it
	 * reflects the latest instance rather than each one.
	 */
	public static boolean isActive = false;
	/**
	 * Set true in onResume and false in onPause; the event handlers below drop their dialogs while
	 * it is false.
	 */
	public static boolean isVisible = false;

	/**
	 * Latest created instance; onDestroy clears it only if it still points at the destroyed
	 * instance, so a newer HomeActivity is not cleared by an older one.
	 */
	public static HomeActivity mInstance = null;

	/**
	 * Non-null while the terms dialog exists and the user has not yet answered; onResume shows it
	 * again if it is not showing.
	 */
	public Dialog dialogTermsOfUse;

	/**
	 * Created by registerNetworkReceiver and unregistered and nulled in onDestroy.
	 */
	public BroadcastReceiver receiver = null;
	public MapsController mapsController = null;
	/**
	 * Null whenever no auto-login dialog is held, which lets showAutoLoginProgressDialog create at
	 * most one at a time.
	 */
	public MyProgressDialog autoLoginProgressDialog;

	/**
	 * Requests POST_NOTIFICATIONS; a grant creates the alarm channel, and a denial shows the
	 * dialog that leads to the app's notification settings.
	 */
	public ActivityResultLauncher launcher;
	/**
	 * Opens system settings screens; its callback reads currentSettingsIntentAction instead of the
	 * result code to know which screen returned.
	 */
	public ActivityResultLauncher settingsIntentLauncher;
	public ActivityResultLauncher speechRecognitionLauncher;
	/**
	 * These codes only choose branches in showIntentAccess: all-files, overlay and auto-revoke get
	 * a package URI, and the background-location code is passed to requestPermissions. Settings
	 * screens themselves go through settingsIntentLauncher, which does not use them.
	 */
	public final int RESULT_IGNORE_BATTERY_OPTIMIZATION = 34563;
	public final int RESULT_NOTIFICATION_POLICY_ACCESS = 53747;
	public final int RESULT_AUTO_REVOKE_APP_PERMISSIONS = 240895;
	public final int RESULT_MANAGE_ALL_FILES_ACCESS = 78456;
	public final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
	public final int ACTION_MANAGE_BACKGROUND_LOCATION_REQUEST_CODE = 5471;
	public final String TAG = HomeActivity.class.getSimpleName();


	/**
	 * Set true by Yes in the leave dialog, so the re-entered onBackPressed takes the default path
	 * instead of asking again.
	 */
	public boolean leaveApp = false;
	/**
	 * Code of the combined request in checkAllNeededPermissions; its result clears
	 * batchPermissionRequestPending and then asks for the notification permission.
	 */
	public final int MY_PERMISSIONS_REQUEST = 123;
	/**
	 * True while the combined permission request is open; checkNotificationSettings then skips its
	 * own notification request, which instead runs when the batch result arrives, so the two
	 * requests come one after the other.
	 */
	private boolean batchPermissionRequestPending = false;
	/**
	 * Used by the ShowCustomNotification handler, which does nothing while this is null.
	 */
	public CustomNotificationCell customNotification;
	/**
	 * Keeps a second app-update dialog from opening while one is shown; reset by the Later button,
	 * by cancel and by the catch.
	 */
	public boolean appVersionUpdateShowing = false;
	public boolean newsShowing = false;
	/**
	 * Shared by the leave dialog and the app-update dialog; each new dialog replaces the
	 * reference, and onDestroy dismisses whichever one is showing.
	 */
	public AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before any early return, so these statics refer to this instance even when onCreate
		// finishes at once; onDestroy resets them.
		isActive = true;
		mInstance = this;

		if (mEventBus != null)
		{
			mEventBus.post(new Event.FinishPushView());
		}

		// All three launchers are registered before the early returns below, because the Activity
		// Result API requires registration before the activity is started.
		launcher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
		{
			if (isGranted)
			{
				LogWrapper.i(TAG, "POST_NOTIFICATIONS permission granted");
				createNotificationChannel();
			}
			else
			{
				LogWrapper.w(TAG, "POST_NOTIFICATIONS permission denied");
				showNotificationPermissionDialog();
			}
		});

		settingsIntentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
		{
			int sdk = Build.VERSION.SDK_INT;

			// Copied and cleared first, so a later result with no saved action is ignored rather
			// than read as the previous screen.
			String currentIntent = currentSettingsIntentAction;

			if (currentIntent != null)
			{
				currentSettingsIntentAction = null;

				if (Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(currentIntent))
				{
					try
					{
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

						// Each branch re-queries the real system state. Storing false while the
						// app is still not exempt lets extendedPermissions offer the dialog again;
						// storing true stops that.
						if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName()))
						{
							EVApplication.mInstance.setBatteryOptimization(false);
							EVApplication.mInstance.setBatteryIgnorApp(true);
						}
						else
						{
							EVApplication.mInstance.setBatteryOptimization(true);
						}
					}

					catch (Throwable e)
					{
						LogWrapper.e(TAG, "RESULT_IGNORE_BATTERY_OPTIMIZATION", e);
					}
				}

				else if (Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS.equals(currentIntent))
				{
					try
					{
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						// As with the battery case, false keeps the policy-access prompt in
						// extendedPermissions and true suppresses it.
						if (mNotificationManager != null && !mNotificationManager.isNotificationPolicyAccessGranted())
						{
							EVApplication.mInstance.setPolicyAccess(false);
						}
						else
						{
							EVApplication.mInstance.setPolicyAccess(true);
						}
					}

					catch (Throwable e)
					{
						LogWrapper.e(TAG, "RESULT_NOTIFICATION_POLICY_ACCESS", e);
					}
				}

				else if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(currentIntent))
				{
					// The auto-revoke exemption query exists only from API 30 (R); on older
					// versions nothing is stored.
					if (sdk >= Build.VERSION_CODES.R)
					{
						try
						{
							if (!mContext.getPackageManager().isAutoRevokeWhitelisted())
							{
								EVApplication.mInstance.setAutoRevokeAppPermissionsDisabled(false);
							}
							else
							{
								EVApplication.mInstance.setAutoRevokeAppPermissionsDisabled(true);
							}
						}

						catch (Throwable e)
						{
							LogWrapper.e(TAG, "RESULT_AUTO_REVOKE_APP_PERMISSIONS", e);
						}
					}
				}
			}
		});

		// Only the top-ranked recognition result is used. It is lowercased and tested against the
		// keywords in a fixed order, so text containing several keywords creates the alarm of the
		// first match, and text containing none creates no alarm.
		speechRecognitionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
		{
			if (result.getResultCode() == RESULT_OK && result.getData() != null)
			{
				ArrayList<String> resultArray = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (resultArray != null && !resultArray.isEmpty())
				{
					String dialogText = resultArray.get(0);

					NetAlarmCreate netAlarmCreate = null;
					if (dialogText.toLowerCase().contains("evakuieren"))
					{
						netAlarmCreate = new NetAlarmCreate("8000000000");
						netAlarmCreate.setESPADetectorId("123");
					}
					else if (dialogText.toLowerCase().contains("feuer"))
					{
						netAlarmCreate = new NetAlarmCreate("1000000000");
						netAlarmCreate.setESPADetectorId("1234");
					}
					else if (dialogText.toLowerCase().contains("erste hilfe"))
					{
						netAlarmCreate = new NetAlarmCreate("2000000000");
						netAlarmCreate.setESPADetectorId("111");
						netAlarmCreate.alarmMessage = "Person wurde angefahren";
					}
					else if (dialogText.toLowerCase().contains("information"))
					{
						netAlarmCreate = new NetAlarmCreate("8e0355b601e6d85d2c2b");
						netAlarmCreate.alarmMessage = "Wir rocken die Welt";
					}

					if (netAlarmCreate != null)
					{
						doAlarmCreate(netAlarmCreate, false);
					}
				}
			}
		});

		// A NullPointerException here is only logged; the startup chain after the block still
		// runs, possibly with mapsController still null.
		try
		{
			EVAConnectionStatus connectionStatus = EVApplication.mInstance.getConnection();

			// Without a connection status, the activity closes without posting a login request.
			if (connectionStatus == null)
			{
				LogWrapper.w(TAG, "Connection status is null");
				finish();
				return;
			}

			NetSession session = connectionStatus.getSession();
			if (session == null)
			{
				// A running relogin defers startup to waitForAutoLoginAndProceed. The return skips
				// the checks below, which continueWithNormalInitialization runs once a session
				// appears.
				boolean doingRelogin = EVApplication.mInstance.doingRelogin;
				if (doingRelogin)
				{
					waitForAutoLoginAndProceed();
					return;
				}

				// No session and no relogin: the login request is posted and this screen closes.
				mEventBus.post(new NetEvents.RequestLogin());
				finish();
				return;
			}

			// Demo mode goes straight to the alarm list and closes this screen before any maps or
			// permission work.
			if (EVApplication.mInstance.isDemo())
			{
				AlarmsListActivity_.intent(this).start();
				finish();
				return;
			}

			if (mActionBar != null)
			{
				mActionBar.hide();
			}

			mapsController = new MapsController(this);
		}

		catch (NullPointerException e)
		{
			LogWrapper.e(TAG, "NullPointerException", e);
		}

		// Order matters: checkAllNeededPermissions sets batchPermissionRequestPending before
		// checkNotificationSettings reads it.
		SyncAdapter.enabledDisableSyncService(1, mContext);

		PlayServicesUtils.checkGooglePlayServices(this);

		checkAllNeededPermissions();

		checkNotificationSettings();

		checkTermsOfUse();

		registerNetworkReceiver();

		deleteCacheFolder();
	}

	/**
	 * Polls on the main looper every 200 ms. For example, the first check runs about 200 ms after
	 * the call; while relogin continues it re-posts itself, and the first check at least 10000 ms
	 * after the call that still finds no session gives up. The session is tested before the
	 * timeout, so a session found at any check still proceeds.
	 */
	public final void waitForAutoLoginAndProceed()
	{
		showAutoLoginProgressDialog();

		Handler handler = new Handler(Looper.getMainLooper());
		final long startTime = System.currentTimeMillis();

		Runnable checkSessionTask = new Runnable()
		{
			@Override
			public void run()
			{
				// Stops without re-posting once the activity is finishing or destroyed, so the
				// loop ends with the activity.
				if (isFinishing() || isDestroyed())
				{
					dismissAutoLoginProgressDialog();
					return;
				}

				EVAConnectionStatus connectionStatus = EVApplication.mInstance.getConnection();
				if (connectionStatus == null)
				{
					LogWrapper.w(TAG, "Connection status is null while waiting for auto-login");
					dismissAutoLoginProgressDialog();
					mEventBus.post(new NetEvents.RequestLogin());
					finish();
					return;
				}

				NetSession session = connectionStatus.getSession();
				boolean doingRelogin = EVApplication.mInstance.doingRelogin;

				// A session wins regardless of elapsed time or relogin state.
				if (session != null)
				{
					LogWrapper.d(TAG, "Auto-login completed, session available");
					dismissAutoLoginProgressDialog();

					continueWithNormalInitialization();
					return;
				}

				boolean timeoutReached = (System.currentTimeMillis() - startTime) >= 10000;

				// Relogin ending without a session also ends the wait at once, without waiting for
				// the timeout.
				if (doingRelogin && !timeoutReached)
				{
					handler.postDelayed(this, 200);
					return;
				}

				LogWrapper.w(TAG, "Auto-login timeout or failed, navigating to login screen");
				dismissAutoLoginProgressDialog();
				mEventBus.post(new NetEvents.RequestLogin());
				finish();
			}
		};

		handler.postDelayed(checkSessionTask, 200);
	}

	/**
	 * The null and lifecycle checks keep a second dialog from being created and avoid showing one
	 * on a dying activity.
	 */
	public final void showAutoLoginProgressDialog()
	{
		if (autoLoginProgressDialog == null && !isFinishing() && !isDestroyed())
		{
			autoLoginProgressDialog = new MyProgressDialog(this).getDialog(getString(R.string.please_wait));
			if (autoLoginProgressDialog != null)
			{
				autoLoginProgressDialog.show();
			}
		}
	}

	/**
	 * Can be called repeatedly: once a showing dialog is dismissed, the field is nulled and later
	 * calls do nothing. A failing dismiss is only logged.
	 */
	public final void dismissAutoLoginProgressDialog()
	{
		if (autoLoginProgressDialog != null && autoLoginProgressDialog.isShowing())
		{
			try
			{
				autoLoginProgressDialog.dismiss();
			}
			catch (Exception e)
			{
				LogWrapper.e(TAG, "Error dismissing auto-login progress dialog", e);
			}
			autoLoginProgressDialog = null;
		}
	}

	/**
	 * Repeats the part of onCreate that follows the session check, in the same order; changes to
	 * one path need the same change in the other.
	 */
	private void continueWithNormalInitialization()
	{
		try
		{
			// Demo mode is checked again because it is only known now that the session exists.
			if (EVApplication.mInstance.isDemo())
			{
				AlarmsListActivity_.intent(this).start();
				finish();
				return;
			}

			if (mActionBar != null)
			{
				mActionBar.hide();
			}

			mapsController = new MapsController(this);

			SyncAdapter.enabledDisableSyncService(1, mContext);

			PlayServicesUtils.checkGooglePlayServices(this);

			checkAllNeededPermissions();

			checkNotificationSettings();

			checkTermsOfUse();
			registerNetworkReceiver();

			deleteCacheFolder();
		}

		catch (NullPointerException e)
		{
			LogWrapper.e(TAG, "NullPointerException in continueWithNormalInitialization", e);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, including each return from another screen, not only after onCreate.
		SyncAdapter.forceSync(this, "Force Sync", TAG);
	}

	/**
	 * File deletion runs on a new thread so it does not block the UI; nothing waits for it or
	 * reports failures here.
	 */
	public final void deleteCacheFolder()
	{
		Thread thread = new Thread(() -> FileUtils.deleteCacheDirectoryContent(this));
		thread.start();
	}

	/**
	 * The receiver forces a sync on connect only when both a connection status and a session
	 * exist; on disconnect it posts NetworkConnectivityChanged(false).
	 */
	public final void registerNetworkReceiver()
	{
		int sdk = Build.VERSION.SDK_INT;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				if (NetworkConnectivityHelper.isConnected(context))
				{
					LogWrapper.i(TAG, "connected");
					EVApplication mInstance = EVApplication.mInstance;

					EVAConnectionStatus connection = mInstance.getConnection();

					// These early returns skip the sync and the later steps, but the connected
					// state is still logged.
					if (connection == null)
					{
						LogWrapper.w(TAG, "connection is null");
						return;
					}

					NetSession session = connection.getSession();

					if (session == null)
					{
						LogWrapper.w(TAG, "session is null");
						return;
					}

					SyncAdapter.forceSync(context, "ON Connected", TAG);

					try
					{
						final String action = intent.getAction();
						if (Intent.ACTION_BOOT_COMPLETED.equals(action))
						{
							Thread thread = new Thread(() ->
							{
								try
								{
									SyncAdapter.scheduleSyncLevel(mInstance, SyncAdapter.SyncLevel.BACKGROUND);
								}
								catch (Throwable e)
								{
									LogWrapper.e(TAG, "scheduleSyncLevel (threaded)", e);
								}
							});
							thread.start();
						}
					}
					catch (Throwable e)
					{
						LogWrapper.e(TAG, "scheduleSyncLevel", e);
					}

					mInstance.checkConnectionToGoogle(true);
				}
				else
				{
					LogWrapper.e(TAG, "1");
					EVApplication.mInstance.getEventBus().post(new Event.NetworkConnectivityChanged(false));
				}
			}
		};

		// The three-argument overload with a flag exists from API 26 (O), so older versions use
		// the two-argument call.
		if (sdk >= Build.VERSION_CODES.O)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Not cancelable: the user must agree, which is stored, or abort, which logs out. It is shown
	 * at once only when isVisible is already true; from onCreate that static flag still holds the
	 * value from before this instance's onResume, so onResume shows it instead.
	 */
	public final void checkTermsOfUse()
	{
		// Once the user has agreed, nothing is built; dialogTermsOfUse then stays null and
		// onResume has nothing to show.
		boolean agree = EVApplication.mInstance.userAgreeDataPolicy();

		if (!agree)
		{
			try
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogRemove = inflater.inflate(R.layout.dialog_terms_hint, null);

				dialogTermsOfUse = new Dialog(this, R.style.Dialog_No_Border);
				dialogTermsOfUse.setContentView(dialogRemove);
				dialogTermsOfUse.setCancelable(false);

				TextView termsDetails = dialogTermsOfUse.findViewById(R.id.term_details);
				termsDetails.setOnClickListener((v) ->
				{
					TermsActivity_.intent(HomeActivity.this).start();
				});

				TextView termsAgree = dialogTermsOfUse.findViewById(R.id.agree);
				termsAgree.setOnClickListener((v) ->
				{
					// The agreement is stored before the field is nulled, so neither onResume nor
					// the next checkTermsOfUse shows the dialog again.
					EVApplication.mInstance.setUserAgreeDataPolicy(true);

					if (dialogTermsOfUse != null)
					{
						dialogTermsOfUse.dismiss();
					}
					dialogTermsOfUse = null;

				});

				TextView termsAbort = dialogTermsOfUse.findViewById(R.id.abort);
				termsAbort.setOnClickListener((v) ->
				{
					if (dialogTermsOfUse != null)
					{
						dialogTermsOfUse.dismiss();
					}
					dialogTermsOfUse = null;
					onLogoutClick(false);
				});

				if (isVisible)
				{
					dialogTermsOfUse.show();
				}
			}

			catch (Throwable e)
			{
				LogWrapper.e(TAG, "showDialog", e);
			}
		}
	}

	/**
	 * ThreadMode.MAIN already delivers on the UI thread, so runOnUiThread runs the lambda
	 * immediately.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.CheckLocationPermissions event)
	{
		try
		{
			runOnUiThread(() ->
			{
				askLocationPermission(HomeActivity.this, event.resultCode);
			});
		}

		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gathers the read and camera permissions chosen by EVAUtils, plus RECORD_AUDIO and CALL_PHONE
	 * when missing, into one request. An empty list sends no request and leaves the pending flag
	 * false.
	 */
	public final void checkAllNeededPermissions()
	{
		List<String> permissionList = EVAUtils.getReadPermissions(this);

		permissionList.addAll(EVAUtils.getCameraPermission(this));

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			permissionList.add(Manifest.permission.RECORD_AUDIO);
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
		{
			permissionList.add(Manifest.permission.CALL_PHONE);
		}

		if (!permissionList.isEmpty())
		{
			batchPermissionRequestPending = true;
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), MY_PERMISSIONS_REQUEST);
		}

		// The location request is made whether or not the batch was sent; 21203 is the code that
		// onRequestPermissionsResult answers by calling extendedPermissions.
		askLocationPermission(this, 21203);
	}

	/**
	 * Works only from API 33 (TIRAMISU), where POST_NOTIFICATIONS is a runtime permission; below
	 * that this method does nothing.
	 */
	public final void checkNotificationPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			{
				LogWrapper.i(TAG, "Requesting POST_NOTIFICATIONS permission");

				// When the system advises a rationale, the explanatory dialog that opens settings
				// is shown instead of a direct request.
				if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
				{
					showNotificationPermissionDialog();
				}
				else
				{
					runOnUiThread(() -> launcher.launch(Manifest.permission.POST_NOTIFICATIONS));
				}
			}
			else
			{
				LogWrapper.i(TAG, "POST_NOTIFICATIONS permission already granted");
				createNotificationChannel();
			}
		}
	}

	/**
	 * Each of up to five checks opens its own showIntentAccess dialog when the system access is
	 * missing and the stored flag is false; a refusal in that dialog sets the flag true. Several
	 * dialogs can therefore stack at once. Each check has its own try, so one failure does not
	 * stop the rest.
	 */
	public void extendedPermissions()
	{
		try
		{
			if (!Settings.canDrawOverlays(this) && !EVApplication.mInstance.getOverlayPermission())
			{
				showIntentAccess(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			}
		}
		catch (Throwable e)
		{
			LogWrapper.e(TAG, "checkOverlay", e);
		}

		try
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			if (pm != null)
			{
				if (!pm.isIgnoringBatteryOptimizations(getPackageName()) && !EVApplication.mInstance.getBatteryOptimization())
				{
					showIntentAccess(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
				}
			}
		}
		catch (Throwable e)
		{
			LogWrapper.e(TAG, "checkPower", e);
		}

		try
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			if (mNotificationManager != null)
			{
				if (!mNotificationManager.isNotificationPolicyAccessGranted() && !EVApplication.mInstance.getPolicyAccess())
				{
					showIntentAccess(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				}
			}
		}

		catch (Throwable e)
		{
			LogWrapper.e(TAG, "policy access", e);
		}

		// The auto-revoke and background-location checks run only from API 30 (R).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			try
			{
				if (!mContext.getPackageManager().isAutoRevokeWhitelisted() && !EVApplication.mInstance.isAutoRevokeAppPermissionsDisabled())
				{
					showIntentAccess(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				}
			}

			catch (Throwable e)
			{
				LogWrapper.e(TAG, "auto revoke", e);
			}


			try
			{
				// Background location is offered only while the system would show a rationale for
				// it, that is, after an earlier denial that was not permanent.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !EVApplication.mInstance.getBackgroundLocation())
				{
					showIntentAccess(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				}
			}

			catch (Throwable e)
			{
				LogWrapper.e(TAG, "background location access", e);
			}

		}
	}

	/**
	 * Set just before settingsIntentLauncher launches and cleared when its result arrives; only
	 * the battery, policy and app-details actions have handling there.
	 */
	public String currentSettingsIntentAction = null;

	/**
	 * show further permissions to access the settings
	 *
	 * @param intent settings action to ask for
	 */
	public final void showIntentAccess(final String intent)
	{
		try
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogRemove = inflater.inflate(R.layout.dialog_intent_access, null);

			final Dialog dialogIntentAccess = new Dialog(this, R.style.Dialog_No_Border);
			dialogIntentAccess.setContentView(dialogRemove);
			// Not cancelable: only Allow or Refuse closes it, and the reminder checkbox can hide
			// Allow.
			dialogIntentAccess.setCancelable(false);

			Resources resources = this.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float dp = metrics.density;

			final CheckBox reminder = dialogIntentAccess.findViewById(R.id.reminder);
			final TextView allow = dialogIntentAccess.findViewById(R.id.allow);
			allow.setOnClickListener((v) ->
			{
				// Stays -1 for unlisted actions such as ACTION_APP_NOTIFICATION_SETTINGS, which
				// takes the launcher branch below and never uses a code.
				int requestCode = -1;
				switch (intent)
				{
					case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
						requestCode = RESULT_IGNORE_BATTERY_OPTIMIZATION;
						EVApplication.mInstance.setBatteryIgnorApp(false);
						EVApplication.mInstance.setBatteryOptimization(true);
						break;
					case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
						requestCode = RESULT_NOTIFICATION_POLICY_ACCESS;
						break;
					case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
						requestCode = ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE;
						break;
					case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
						requestCode = RESULT_AUTO_REVOKE_APP_PERMISSIONS;
						break;
					case Settings.ACTION_LOCATION_SOURCE_SETTINGS:
						requestCode = ACTION_MANAGE_BACKGROUND_LOCATION_REQUEST_CODE;
						break;
					case Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
						requestCode = RESULT_MANAGE_ALL_FILES_ACCESS;
						break;
					default:
						break;
				}

				dialogIntentAccess.dismiss();
				try
				{
					// Three routes: the notification action requests POST_NOTIFICATIONS directly,
					// the location action requests ACCESS_BACKGROUND_LOCATION with code 5471, and
					// every other action opens its settings screen through settingsIntentLauncher.
					if (intent.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
					{
						launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
					}
					else if (intent.equals(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
					{
						List<String> permissionList = new ArrayList<>();
						permissionList.add("android.permission.ACCESS_BACKGROUND_LOCATION");
						ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), requestCode);
					}
					else
					{
						Uri uri = null;
						// Only the overlay, auto-revoke and all-files screens get a data URI, so
						// they open on this app; for example, package name p gives package:p. The
						// battery and policy screens get a null URI.
						if (requestCode == RESULT_MANAGE_ALL_FILES_ACCESS ||
								requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE ||
								requestCode == RESULT_AUTO_REVOKE_APP_PERMISSIONS)
						{
							uri = Uri.parse("package:" + getPackageName());
						}

						// Create Intent
						Intent intentAction = new Intent(intent, uri);

						// Saved right before launch so the result callback knows which screen
						// returned.
						this.currentSettingsIntentAction = intent;
						settingsIntentLauncher.launch(intentAction);
					}
				}
				catch (Throwable e)
				{
					LogWrapper.e(TAG, "StartActivity", e);
				}
			});

			final TextView refuse = dialogIntentAccess.findViewById(R.id.refuse);
			// Storing true for the action makes extendedPermissions skip that prompt from then on.
			refuse.setOnClickListener((v) ->
			{
				switch (intent)
				{
					case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
						EVApplication.mInstance.setBatteryOptimization(true);
						break;
					case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
						EVApplication.mInstance.setPolicyAccess(true);
						break;
					case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
						EVApplication.mInstance.setOverlayPermission(true);
						break;
					case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
						EVApplication.mInstance.setAutoRevokeAppPermissionsDisabled(true);
						break;
					case Settings.ACTION_LOCATION_SOURCE_SETTINGS:
						EVApplication.mInstance.setBackgroundLocation(true);
						break;
					case Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
						EVApplication.mInstance.setAllFilesAccess(true);
						break;
					default:
						break;
				}

				// Battery refusal additionally marks ignore-app true, the same pair of values the
				// settings result stores when the app is still not exempt.
				if (intent.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
				{
					EVApplication.mInstance.setBatteryIgnorApp(true);
				}

				dialogIntentAccess.dismiss();
			});

			if (intent.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS))
			{
				reminder.setVisibility(View.GONE);
			}

			// Left padding is 10 dp converted with the display density; for example, density 2.0
			// gives 20 px. The other paddings are kept.
			reminder.setPadding((int) (10 * dp), reminder.getPaddingTop(), reminder.getPaddingRight(), reminder.getPaddingBottom());

			// A checked reminder hides Allow, leaving only Refuse; unchecking brings Allow back.
			reminder.setOnCheckedChangeListener((buttonView, isChecked) -> allow.setVisibility(isChecked ? View.GONE : View.VISIBLE));

			TextView title = dialogIntentAccess.findViewById(R.id.title);
			int switchValue = -1;
			// The action is first mapped to an int so one switch can set the three texts; unknown
			// actions keep -1 and the layout's default texts.
			switch (intent)
			{
				case Settings.ACTION_LOCATION_SOURCE_SETTINGS:
					switchValue = 2;
					break;
				case Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
					switchValue = 5;
					break;
				case Settings.ACTION_MANAGE_OVERLAY_PERMISSION:
					switchValue = 4;
					break;
				case Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS:
					switchValue = 3;
					break;
				case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
					switchValue = 1;
					break;
				case Settings.ACTION_APP_NOTIFICATION_SETTINGS:
					switchValue = 0;
					break;
				case Settings.ACTION_APPLICATION_DETAILS_SETTINGS:
					switchValue = 6;
					break;
				default:
					break;
			}
			switch (switchValue)
			{
				case 6:
					refuse.setText(getString(R.string.notification_self_out_cancel));
					allow.setText(getString(R.string.deactivate));
					title.setText(getString(R.string.settings_auto_revoke_app_permissions));
					break;
				case 5:
					refuse.setText(getString(R.string.alarm_btn_reject_participate));
					allow.setText(getString(R.string.allow));
					title.setText(getString(R.string.settings_all_file_access));
					break;
				case 4:
					refuse.setText(getString(R.string.alarm_btn_reject_participate));
					allow.setText(getString(R.string.allow));
					title.setText(getString(R.string.settings_overlay_access));
					break;
				case 3:
					refuse.setText(getString(R.string.alarm_btn_reject_participate));
					allow.setText(getString(R.string.allow));
					title.setText(getString(R.string.settings_policy_access));
					break;
				case 2:
					refuse.setText(getString(R.string.notification_self_out_cancel));
					allow.setText(getString(R.string.allow));
					title.setText(getString(R.string.settings_background_location));
					break;
				case 1:
					refuse.setText(getString(R.string.notification_self_out_cancel));
					allow.setText(getString(R.string.deactivate));
					title.setText(getString(R.string.settings_battery_optimization));
					break;
				case 0:
					refuse.setText(getString(R.string.notification_self_out_cancel));
					allow.setText(getString(R.string.allow));
					title.setText(getString(R.string.settings_notification));
					break;
				default:
					break;
			}
			dialogIntentAccess.show();
		}
		catch (Throwable e)
		{
			LogWrapper.e(TAG, "showDialog", e);
		}
	}

	/**
	 * An empty grantResults, as for an interrupted request, counts as neither granted nor denied
	 * in the location cases, so nothing is stored.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST:
			{
				// Cleared before checkNotificationPermission so later checkNotificationSettings
				// calls may request on their own again.
				batchPermissionRequestPending = false;
				checkNotificationPermission();
				return;
			}

			// Runs extendedPermissions whatever the location result was.
			case 21203:
			{
				extendedPermissions();
				return;
			}

			// A denied call permission posts nothing.
			case 23:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					mEventBus.post(new Event.MakeEmergencyCall());
				}
				return;
			}

			case 321123:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					EVApplication.mInstance.initGPSandNetwork();
				}
				else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					// A denial for which the system shows no rationale is treated as permanent,
					// and location permission is then no longer asked for.
					if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)))
					{
						EVApplication.mInstance.doNotAskLocationPermission();
					}
				}
				return;
			}

			case 432123:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					EVApplication.mInstance.startLocationListeningForInterventionAlarm();
				}
				else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
				{
					if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)))
					{
						EVApplication.mInstance.doNotAskLocationPermission();
					}
				}
				return;
			}

			default:
			{
				return;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The first point where isVisible becomes true for this instance, which is why the terms
		// dialog is shown here.
		isVisible = true;

		EVApplication.mInstance.getActivityAccountant().activityResumed(this);

		checkStorage();

		// Shows a terms dialog that checkTermsOfUse built while isVisible was still false.
		if (dialogTermsOfUse != null && !dialogTermsOfUse.isShowing())
		{
			dialogTermsOfUse.show();
		}
	}

	@Override
	public void onDestroy()
	{
		dismissAutoLoginProgressDialog();

		// Unregistered before super.onDestroy while the context is still valid; the field is
		// nulled so the receiver is unregistered only once.
		if (receiver != null)
		{
			unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();

		// Another HomeActivity may already have replaced mInstance; its statics are then left
		// alone.
		if (mInstance == this)
		{
			isActive = false;
			mInstance = null;
		}

		// Each cleanup has its own try, so a failing dismiss does not skip the mapsController
		// cleanup.
		try
		{
			if (dialogTermsOfUse != null && dialogTermsOfUse.isShowing())
			{
				dialogTermsOfUse.dismiss();
				dialogTermsOfUse = null;
			}
		}

		catch (Throwable e)
		{
			LogWrapper.e(TAG, "dismiss", e);
		}

		try
		{
			if (mAlertDialog != null && mAlertDialog.isShowing())
			{
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		}

		catch (Throwable e)
		{
			LogWrapper.e(TAG, "dismiss", e);
		}

		try
		{
			if (mapsController != null)
			{
				mapsController.destroy();
			}
		}

		catch (Throwable e)
		{
			LogWrapper.e(TAG, "dismiss", e);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// From here on, event handlers that check isVisible drop their dialogs until the next
		// onResume.
		isVisible = false;

		EVApplication.mInstance.getActivityAccountant().activityPaused(this);
	}

	/**
	 * The first back press only asks. Yes sets leaveApp and calls onBackPressed again, which now
	 * takes the default path; No leaves it false, so the next press asks again.
	 */
	@Override
	public void onBackPressed()
	{
		if (!leaveApp)
		{
			showLeaveDialog();
		}
		else
		{
			super.onBackPressed();
		}
	}


	/**
	 * Events arriving while hidden or without a maps controller are dropped, not kept for later.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.NewMapsAvailable event)
	{
		if (isVisible && mapsController != null)
		{
			mapsController.informAboutNewDownloads(event.typeList);
		}
	}

	/**
	 * Lets other components start the special-access prompts; each delivery can open a new set of
	 * dialogs.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.CheckExtendedPermissions event)
	{
		extendedPermissions();
	}

	public final void showLeaveDialog()
	{
		try
		{
			mAlertDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.leave_evalarm_app)
					.setPositiveButton(R.string.yes, (dialog, which) ->
					{
						leaveApp = true;
						if (mAlertDialog != null)
						{
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}
						onBackPressed();
					})
					.setNegativeButton(R.string.no, (dialog, which) ->
					{
						leaveApp = false;
						if (mAlertDialog != null)
						{
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}
					})
					.show();
		}

		catch (Throwable e)
		{
			LogWrapper.e(TAG, "showDialog", e);
		}
	}

	/**
	 * Does nothing while mapsController is null, for example when startup stopped before creating
	 * it.
	 */
	@Override
	public void startAsyncDocumentLoading()
	{
		if (mapsController != null)
		{
			mapsController.startDownloadAsyncTaskLoader();
		}
	}

	/**
	 * Shown only when visible, not finishing, not already showing and isAppUpdateAsked is false.
	 */
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.InformAboutNewAppVersion event)
	{
		try
		{
			if (isFinishing() || EVApplication.mInstance.isAppUpdateAsked() || appVersionUpdateShowing || !isVisible)
			{
				return;
			}

			mAlertDialog = new AlertDialog.Builder(HomeActivity.this)
					.setTitle(R.string.new_app_version_title)
					.setMessage(getString(R.string.error_tas_app_update))
					.setPositiveButton(R.string.later, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both buttons call setAppUpdateAsLater; only Update also opens the
							// store page.
							EVApplication.mInstance.setAppUpdateAsLater();

							appVersionUpdateShowing = false;
							if (mAlertDialog != null)
							{
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.setNegativeButton(R.string.update, (dialog, which) ->
					{
						EVApplication.mInstance.setAppUpdateAsLater();
						if (mAlertDialog != null)
						{
							mAlertDialog.dismiss();
							mAlertDialog = null;
						}

						appVersionUpdateShowing = false;
						final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object

						try
						{
							// Tries the market: scheme first; if no app handles it, the https
							// store page is tried, and a failure there is only printed.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						}

						catch (android.content.ActivityNotFoundException anfe)
						{
							try
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							}

							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					})
					.setOnCancelListener(dialog -> appVersionUpdateShowing = false)
					.show();

			// Set after show(); if building or showing throws, the catch resets it to false.
			appVersionUpdateShowing = true;
		}

		catch (Throwable e)
		{
			LogWrapper.e("LoginMain", "showDialog", e);
			appVersionUpdateShowing = false;
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ShowEVALARMNews event)
	{
		try
		{
			// Same guards as the app-version dialog, including isAppUpdateAsked.
			if (isFinishing() || EVApplication.mInstance.isAppUpdateAsked() || newsShowing || !isVisible)
			{
				return;
			}

			new AlertDialog.Builder(HomeActivity.this)
					.setTitle("EVALARM NEWS");

			// no news content is available, so this always ends in the catch below
			throw null;
		}

		catch (Throwable e)
		{
			LogWrapper.e("LoginMain", "showDialog", e);
			newsShowing = false;
		}
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ForbiddenToCreateAlarm event)
	{
		try
		{
			// Dropped while hidden; the dialog is a local variable and is not stored in
			// mAlertDialog.
			if (!isVisible)
			{
				return;
			}

			runOnUiThread(() ->
			{
				AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this)
						.setMessage(R.string.alarm_create_forbidden)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, int which)
							{
								if (dialog != null)
								{
									dialog.dismiss();
								}
							}
						})
						.show();
			});
		}
		catch (Throwable e)
		{
			LogWrapper.e(TAG, "showDialog", e);
		}
	}

	@Override
	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.ShowCustomNotification event)
	{
		// Dropped while finishing or hidden, and inside, also when customNotification is null.
		if (isFinishing() || !isVisible)
		{
			return;
		}

		runOnUiThread(() ->
		{
			try
			{
				if (customNotification != null)
				{
					customNotification.setNotification(event.push, event.alarm);
				}
			}
			catch (Throwable e)
			{
				LogWrapper.e(TAG, "showDialog", e);
			}
		});

	}

	/* creates the alarm notification channel */
	public final void createNotificationChannel()
	{
		// Reached when POST_NOTIFICATIONS is granted through launcher or found already granted;
		// the channel name comes from another package's app_name resource.
		WorkManagerUtils.createNotificationChannel(this,
				getString(com.radaee.viewlib.R.string.app_name),
				getString(R.string.alarm_notification_channel),
				NotificationManager.IMPORTANCE_HIGH,
				getString(R.string.notifications),
				null,
				Notification.PRIORITY_HIGH,
				true,
				true,
				null,
				null,
				false);

	}

	/**
	 * The settings button opens this app's notification page through EXTRA_APP_PACKAGE; cancel
	 * does nothing, so no request follows until the next check.
	 */
	public final void showNotificationPermissionDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.notification_permission_title)
				.setMessage(R.string.notification_permission_message)
				.setPositiveButton(R.string.settings_title, (dialog, which) ->
				{
					Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				})
				.setNegativeButton(R.string.accessibility_cancel, null)
				.show();
	}

	/**
	 * Prompts every time it runs while the app is not exempt; unlike extendedPermissions, it
	 * ignores the stored battery flags.
	 */
	public final void checkAndDisableBatteryOptimization()
	{
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName()))
		{
			LogWrapper.i(TAG, "Requesting battery optimization exemption");

			new AlertDialog.Builder(this)
					.setTitle("Akku-Optimierung")
					.setMessage("Für zuverlässige Push-Benachrichtigungen sollte die Akku-Optimierung für diese App deaktiviert werden.")
					.setPositiveButton("Einstellungen öffnen", (dialog, which) ->
					{
						Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
						startActivity(intent);
					})
					.setNegativeButton("Später", null)
					.show();
		}
		else
		{
			LogWrapper.i(TAG, "Battery optimization already disabled for this app");
		}
	}

	/**
	 * The overlay and do-not-disturb checks here only log; the prompts for them come from
	 * extendedPermissions.
	 */
	public final void checkNotificationSettings()
	{
		// Skipped while the batch request is open; its result in onRequestPermissionsResult calls
		// checkNotificationPermission instead.
		if (!batchPermissionRequestPending)
		{
			checkNotificationPermission();
		}

		checkAndDisableBatteryOptimization();

		if (!Settings.canDrawOverlays(this))
		{
			LogWrapper.i(TAG, "Overlay permission not granted");
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager != null && !notificationManager.isNotificationPolicyAccessGranted())
		{
			LogWrapper.i(TAG, "Do Not Disturb access not granted");
		}
	}

}
