/*
 * Shared base for the app's activities: it logs each lifecycle callback with its caller, builds a
 * custom action bar view and keeps its widgets in public fields, and registers with the
 * application's EventBus in onCreate and unregisters in onDestroy. On each resume it queries the
 * database off the main thread for running alarms and, if there are any, holds a screen-dim wake
 * lock for up to three minutes. That lock is released by a shared runnable, by onStop or by a
 * later check that finds no running alarms. It also offers helpers for subclasses: a storage check
 * that posts LowStorage or OkStorage and may show a dialog, a location permission flow guarded by
 * an application-wide flag, a sliding menu attached to the decor view, and action bar button
 * styling.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.events.Event;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event.CheckExtendedPermissions;
import com.gardevo.eva.events.Event.LowStorage;
import com.gardevo.eva.events.Event.OkStorage;
import com.gardevo.eva.events.Event.ShowCustomNotification;
import com.gardevo.eva.ui.SlidingLayer;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.InsetsUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.CustomNotificationCell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseActivity extends AppCompatActivity
{
    /**
     * Holds "BaseActivity" for every subclass, because the class literal is fixed here; it is
     * public and non-final, so a subclass may assign its own tag. It is used for log output and as
     * the wake lock tag.
     */
    public String TAG = BaseActivity.class.getSimpleName();

    public Context mContext;
    public EventBus mEventBus;
    public ActionBar mActionBar;
    public View actionBarView;

    public TextView mActionBarSpecifyLocationCounter;
    public RelativeLayout mActionBarSpecifyLocationLayout;
    public ImageView mActionBarSpecifyLocationArrow;
    public TextView mActionBarTitle;
    // ActionBar buttons
    public ImageButton mActionBarMenuLeft;
    public ImageButton mActionBarMenuRight;
    public ImageButton mActionBarMenuLeftRight;
    public ImageButton mActionBarMenuAbort;

    public AlertDialog mAlertDialog;

    /**
     * Main-looper handler created in onCreate; it carries the delayed wake lock release, and
     * onDestroy removes that callback from this same handler.
     */
    public Handler mHandler;
	public Runnable mWakeLockReleaseRunnable;
	/**
	 * Only checkRunningAlarms creates this lock, and it treats null as the sign that a new lock
	 * may be acquired.
	 */
	public PowerManager.WakeLock wakeLock;

    public SlidingLayer mSlidingMenu;
    public View dimmedLayer;
    public ListView menuList;

    /**
     * True between onResume and onPause; the custom notification handler ignores events while it
     * is false.
     */
    public boolean isVisible = false;

	public PowerManager pm;

    public List menuNameList = new ArrayList(); // contains name of menu items
    public CustomNotificationCell customNotification;

    /*
	* This method is collect an information of the active method from all method call stack and show it on logat view
	* */
    public void logMethodCall()
	{
		// Index 0 of the fresh stack trace is this method itself, so index 1 is the lifecycle
		// method that called it; the log line names that method's class, method, file and line,
		// prefixed by the runtime subclass name.
		StackTraceElement caller = new Exception().getStackTrace()[1];
		LogWrapper.d("lifecycle", String.format("activity %s %s.%s() (%s:%d)", getClass().getSimpleName(), caller.getClassName(), caller.getMethodName(), caller.getFileName(), caller.getLineNumber()));
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		mContext = this;
		logMethodCall();
		// Bound to the main looper so the delayed release runs on the UI thread, the same thread
		// on which checkRunningAlarms and onStop touch the lock.
		mHandler = new Handler(Looper.getMainLooper());
		// This runnable is shared by the three-minute timer from checkRunningAlarms and by
		// onDestroy. It releases only a held lock and always leaves the field null afterwards, even
		// when a timed acquire has already lapsed.
		mWakeLockReleaseRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (wakeLock != null && wakeLock.isHeld())
				{
					try
					{
						wakeLock.release();
					}
					catch (Throwable tr)
					{
						LogWrapper.e(TAG, "Release wake lock", tr);
					}
				}
				wakeLock = null;
			}
		};
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // If the application instance or its bus is missing, mEventBus stays null and the
        // unregister in onDestroy is skipped.
        if (EVApplication.mInstance != null)
        {
            mEventBus = EVApplication.mInstance.getEventBus();
            if (mEventBus != null)
            {
                // EventBus requires at least one @Subscribe method in the registered class
                // hierarchy, and onEventMainThread supplies it for every subclass.
                mEventBus.register(this);
            }
        }

        mActionBar = this.getSupportActionBar();
        if (mActionBar != null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = getLayoutInflater();
            // Inflated with a null parent because setCustomView attaches it; only after that call
            // is its parent the support toolbar, so the parent lookup below must come after
            // setCustomView.
            actionBarView = inflater.inflate(R.layout.action_bar, null);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(actionBarView);

            View parent = (View) actionBarView.getParent();
            if (parent instanceof Toolbar) {
                Toolbar toolbar = (Toolbar) parent;
                toolbar.setContentInsetsAbsolute(0, 0); // Entfernt das linke Padding
            }

            // These lookups run only when a support action bar exists; without one, every widget
            // field stays null and the style helpers skip them.
            customNotification = actionBarView.findViewById(R.id.custom_notification);
            mActionBarTitle = actionBarView.findViewById(R.id.action_bar_title);
            // specifyLocation_ThisLocation
            mActionBarSpecifyLocationLayout = actionBarView.findViewById(R.id.specify_location_layout);
            mActionBarSpecifyLocationCounter = actionBarView.findViewById(R.id.specify_location_counter);
            mActionBarSpecifyLocationArrow = actionBarView.findViewById(R.id.specify_location_arrow);
            // ActionBar buttons
            mActionBarMenuLeft = actionBarView.findViewById(R.id.action_bar_menu_left);
            mActionBarMenuRight = actionBarView.findViewById(R.id.action_bar_menu_right);
            mActionBarMenuLeftRight = actionBarView.findViewById(R.id.action_bar_menu_left_right);
            mActionBarMenuAbort = actionBarView.findViewById(R.id.action_bar_abort);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
		logMethodCall();
		isVisible = true;
		// Runs on every resume, so returning to any activity re-evaluates whether the screen
		// should be kept awake.
		checkRunningAlarms();
    }

    @Override
    public void onPause()
    {
        super.onPause();
		logMethodCall();
        isVisible = false;
    }

    @Override
    public void onBackPressed()
    {
        // Every back press goes through onBackPressedSystem, so the exception guard and the slide
        // transition apply to each subclass that does not override this.
        onBackPressedSystem();
    }

    /**
     * Declared final so subclasses that override onBackPressed can still reach the framework back
     * handling. Any exception from it is logged rather than thrown, and the slide-to-right
     * transition is set afterwards either way, replacing the default exit animation.
     */
    public final void onBackPressedSystem()
    {
        try
        {
            super.onBackPressed();
        }
        catch (Throwable tr)
        {
            LogWrapper.e(TAG, "onBackPressed", tr);
        }
		logMethodCall();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void onBackPressedFromDetails()
    {
        // Starts the home screen first when neither the home screen nor the alarm list is active,
        // then runs the normal back path; if either one is active, only the back path runs.
        if (!HomeActivity.isActive && !AlarmsListActivity.isActive)
        {
            HomeActivity_.intent(this).start();
        }
        onBackPressedSystem();
    }

    public void onBackPressedFromAlarmCreate()
    {
        // Follows the same pattern as onBackPressedFromDetails, but only the home screen counts
        // here, so an active alarm list alone still leads to a new home screen being started.
        if (!HomeActivity.isActive)
        {
            HomeActivity_.intent(this).start();
        }
        onBackPressedSystem();
    }

    @Override
    public void onStop()
    {
        super.onStop();
		// Releases the lock as soon as the activity stops, without waiting for the three-minute
		// timer; the field is cleared only when a held lock was found.
		if (wakeLock != null && wakeLock.isHeld())
		{
			try
			{
				wakeLock.release();
			}
			catch (Throwable tr)
			{
				LogWrapper.e(TAG, "Release wake lock", tr);
			}
			wakeLock = null;
		}
		logMethodCall();
    }

    /**
     * Any exception from unregister is logged and swallowed, so onDestroy still goes on to its
     * remaining cleanup.
     */
    public void safeUnregisterEventBus()
    {
        if (mEventBus != null)
        {
            try
            {
                mEventBus.unregister(this);
            }
            catch (Throwable tr)
            {
                LogWrapper.e(TAG, "mEventBus.unregister", tr);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
		logMethodCall();
        safeUnregisterEventBus();
		// The delayed release is removed first and then run directly, so a held lock is freed now
		// and no release fires after the activity is gone.
		mHandler.removeCallbacks(mWakeLockReleaseRunnable);
		mWakeLockReleaseRunnable.run();
        try
        {
            // A dialog still showing when its activity is destroyed would leak its window; the
            // field is cleared only when a dismiss actually happened.
            if (mAlertDialog != null && mAlertDialog.isShowing())
            {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
        catch (Throwable tr)
        {
            LogWrapper.e(TAG, "dismiss", tr);
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
		logMethodCall();
    }

    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();
		logMethodCall();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		logMethodCall();
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
		logMethodCall();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        logMethodCall();
        // On each start the status bar is made transparent with dark icons. Instead of system
        // window fitting, the content view is handed to InsetsUtils with all four side flags set
        // to true.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Relies on onCreate having found a support action bar, because actionBarView is assigned
        // only there.
        actionBarView.setPadding(0, 0, 0, 0);
        actionBarView.setFitsSystemWindows(false);
        View contentView = findViewById(android.R.id.content);
        new WindowInsetsControllerCompat(getWindow(), contentView).setAppearanceLightStatusBars(true);
        contentView.setFitsSystemWindows(false);
        InsetsUtils.applySystemBarsPadding(contentView, true, true, true, true);
    }

@Override
public void onAttachedToWindow()
{
    super.onAttachedToWindow();
	logMethodCall();
}

@Override
public void onDetachedFromWindow()
{
    super.onDetachedFromWindow();
	logMethodCall();
}
@Override
public void onRestart()
{
    super.onRestart();
	logMethodCall();
}

@Override
public void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
	logMethodCall();
}

/**
 * Overridable hook whose base behaviour is only to finish this activity.
 */
public void onFinishRequired()
{
    finish();
}

/******************************/
/*********** ALARMS ***********/
/******************************/

public void checkRunningAlarms()
{
	// Does nothing until the application reports init complete and has a database helper; in that
	// case the lock state is left untouched.
	if (EVApplication.mInstance.isInitComplete() && EVApplication.mInstance.getDatabaseHelper() != null)
	{
		final BaseActivity activity = this;

		// The database query runs on a new thread, and its result is posted back to the main
		// looper, so the lock field is only read and written on the UI thread.
		new Thread(() -> {

			final boolean areRunningAlarmsAvailable = EVApplication.mInstance.getDatabaseHelper().areRunningAlarmsAvailable();

			// Update the related UI components
			new Handler(Looper.getMainLooper()).post(() ->
			{
				if (areRunningAlarmsAvailable)
				{
					// An existing lock is kept as it is, so repeated resumes within the window do
					// not extend it; a fresh lock is created only after the previous one was
					// released and nulled.
					if (activity.wakeLock == null)
					{
						activity.wakeLock = activity.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, activity.TAG);
						// Both the timed acquire and the posted release use 180000 ms (3 × 60 ×
						// 1000). The timed acquire frees the lock by itself if the runnable is
						// removed.
						activity.wakeLock.acquire(3 * 60 * 1000L);
						activity.mHandler.postDelayed(activity.mWakeLockReleaseRunnable, 3 * 60 * 1000L);
					}
				}
				else
				{
					// With no running alarms, a held lock is released at once instead of at the
					// end of the three-minute window.
					if (activity.wakeLock != null && activity.wakeLock.isHeld())
					{
						try
						{
							activity.wakeLock.release();
						}
						catch (Throwable tr)
						{
							LogWrapper.e(TAG, "Release wake lock", tr);
						}
						activity.wakeLock = null;
					}
				}
			});
		}).start();
	}
}

/******************************/
/******** NOTIFICATION ********/
/******************************/

@Subscribe(threadMode = ThreadMode.MAIN)
public void onEventMainThread(final Event.ShowCustomNotification event)
{
    // Events are dropped while the activity is paused or finishing, and a missing notification
    // cell is skipped. ThreadMode.MAIN already delivers on the UI thread, so runOnUiThread runs
    // the block immediately.
    if(!isFinishing() && isVisible){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if (customNotification != null){
                        customNotification.setNotification(event.push , event.alarm);
                    }
                }
                catch (Throwable tr)
                {
                    LogWrapper.e(TAG, "showDialog", tr);
                }
            }
        });
    }
}

    public void checkStorage()
    {

        final BaseActivity activity = this;

        // A new single-thread executor is created on each call; shutdown right after execute lets
        // the queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
        {
            try
            {
                File appDir = activity.getCacheDir();

                long totalSpace = appDir.getTotalSpace();
                long usableSpace = appDir.getUsableSpace();
                // Integer percentage, truncated: 1.5 GB usable of 64 GB gives 150/64 = 2, which
                // counts as low, while 2 GB of 64 GB gives 3, which does not. A zero total space
                // throws ArithmeticException, which the catch only prints, so neither event is
                // posted.
                long percent = 100 * usableSpace / totalSpace;

                final boolean isLowSpace = (percent <= 2);

                // Update the related UI components
                new Handler(Looper.getMainLooper()).post(() ->
                {
                    if (isLowSpace)
                    {
                        // One of the two events is posted on every successful check. The dialog
                        // appears only while the application-wide reminder flag is false, and the
                        // dialog's own checkbox is what sets that flag.
                        activity.mEventBus.post( new Event.LowStorage() );

                        if ( !EVApplication.mInstance.getStorageFullReminder() )
                        {
                            showLowSpaceDialog();
                        }
                    }
                    else
                    {
                        activity.mEventBus.post( new Event.OkStorage() );
                    }
                });

            }
            catch (Throwable tr)
            {
                tr.printStackTrace();
            }
        });
        executor.shutdown();
    }

    public final void showLowSpaceDialog()
    {
        try
        {

            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_low_storage, null);

            // Not cancelable, so the back key and outside touches do not close it; only the two
            // buttons below do.
            final Dialog lowSpaceDialog = new Dialog(this, R.style.Dialog_No_Border);
            lowSpaceDialog.setContentView(dialogView);
            lowSpaceDialog.setCancelable(false);

            final float scale = getResources().getDisplayMetrics().density;

            // Don't ask again CheckBox
            final CheckBox notAskAgain = lowSpaceDialog.findViewById(R.id.dont_show_again);

            // Free up space button
            TextView freeUpSpace = lowSpaceDialog.findViewById(R.id.free_up_space);
            freeUpSpace.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    if (lowSpaceDialog != null)
                    {
                        lowSpaceDialog.dismiss();
                    }
                    // The dialog is dismissed before the system storage settings open. The
                    // reminder flag is left untouched, so the dialog can appear again on a later
                    // check.
                    startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
                }
            });

            // Close button
            TextView close = lowSpaceDialog.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    // Only the close button reads the checkbox; once the flag is set, later
                    // low-storage checks still post LowStorage but show no dialog.
                    if (notAskAgain.isChecked())
                    {
                        EVApplication.mInstance.setStorageFullReminder(true);
                    }

                    if (lowSpaceDialog != null)
                    {
                        lowSpaceDialog.dismiss();
                    }
                }
            });

            // Sets a 10 dp left padding on the checkbox, for example 20 px at density 2.0, and
            // keeps the other three sides as they were.
            notAskAgain.setPadding((int) (10 * scale), notAskAgain.getPaddingTop(), notAskAgain.getPaddingRight(), notAskAgain.getPaddingBottom());

            lowSpaceDialog.show();

        }
        catch (Throwable tr)
        {
            LogWrapper.e(TAG, "showDialog", tr);
        }
    }

    public void askLocationPermission(final Activity context, final int requestCode)
    {
        // Application-wide guard: while a rationale dialog is showing, further calls from any
        // activity return at once. Each path below clears the flag again: on grant, before a
        // direct request, on OK, on dismiss and on cancel.
        if (EVApplication.mInstance.waitingForPermission)
        {
            return;
        }
        EVApplication.mInstance.waitingForPermission = true;

        // 0 is PackageManager.PERMISSION_GRANTED. When both permissions are granted, no request is
        // made and CheckExtendedPermissions is posted instead.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0 && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0)
        {
            EVApplication.mInstance.waitingForPermission = false;
            mEventBus.post(new Event.CheckExtendedPermissions());
            return;
        }

        final List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.ACCESS_FINE_LOCATION");

        // The system prompt is requested directly only when Android wants no rationale for fine
        // location and the application's setting does not ask for one; otherwise the hint dialog
        // is shown first and the request is made on OK. The result arrives in the given activity's
        // onRequestPermissionsResult with requestCode.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.ACCESS_FINE_LOCATION") && !EVApplication.mInstance.shouldAskLocationPermission())
        {
            String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
            EVApplication.mInstance.waitingForPermission = false;
            ActivityCompat.requestPermissions(context, permissionsArray, requestCode);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.location_permission_hint_title));
            builder.setMessage(getString(R.string.location_permission_hint_description));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
                    EVApplication.mInstance.waitingForPermission = false;
                    ActivityCompat.requestPermissions(context, permissionsArray, requestCode);
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    EVApplication.mInstance.waitingForPermission = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    EVApplication.mInstance.waitingForPermission = false;
                }
            });
            builder.create().show();
        }
    }

    public void attachSlidingMenu()
    {
        ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
        // With attachToRoot true, inflate returns the decor view itself rather than the new
        // layout, so the lookups below search the whole window.
        ViewGroup slidingMenu = (ViewGroup) getLayoutInflater().inflate(R.layout.sliding_menu_layout, decorView, true);
        mSlidingMenu = (SlidingLayer) slidingMenu.findViewById(R.id.sliding_menu);
        final ImageButton mMenuClose = (ImageButton) slidingMenu.findViewById(R.id.menu_close);
        final TextView mMenuFooterItem = (TextViewAbel) slidingMenu.findViewById(R.id.menu_footer_item);
        menuList = (ListView) slidingMenu.findViewById(R.id.menu_list);
        this.dimmedLayer = slidingMenu.findViewById(R.id.dimmed_layer);

        // The dimmed layer follows the menu: it becomes visible as soon as opening starts and
        // stays so once open, and it is gone as soon as closing starts and once closed.
        mSlidingMenu.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen()
            {
                dimmedLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onClose()
            {
                dimmedLayer.setVisibility(View.GONE);
            }

            @Override
            public void onClosed()
            {
                dimmedLayer.setVisibility(View.GONE);
            }

            @Override
            public void onOpened()
            {
                dimmedLayer.setVisibility(View.VISIBLE);
            }
        });

        slidingMenu.setFitsSystemWindows(false);
        String versionName = EVAUtils.getVersionInformation(this);
        mMenuFooterItem.setText(versionName);
        mMenuClose.setOnClickListener(view -> {
            if (mSlidingMenu.isOpened())
            {
                mSlidingMenu.closeLayer(false);
            }
        });

        // The menu lies over the decor view, so its margins are set to the system bar heights to
        // keep it between the status and navigation bars; a missing dimension gives a margin of 0.
        // The cast requires margin-capable layout params from the layout.
        int statusBarHeight = getStatusBarHeight();
        int navigationBarHeight = getNavigationBarHeight();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSlidingMenu.getLayoutParams();
        params.topMargin = statusBarHeight;
        params.bottomMargin = navigationBarHeight;
        mSlidingMenu.setLayoutParams(params);
    }

    /**
     * Clears background and padding so only the image is drawn; a null button, as when no action
     * bar was inflated, is skipped.
     */
    public void removeOutline(ImageButton button)
    {
        if ( button != null )
        {
            button.setBackground(null);
            button.setPadding(0,0,0,0);
        }
    }

    public void removeOutlineFromActionBarButtons()
    {
        removeOutline(mActionBarMenuLeft);
        removeOutline(mActionBarMenuRight);
        removeOutline(mActionBarMenuLeftRight);
        removeOutline(mActionBarMenuAbort);
    }

    /**
     * At density 2.0 this gives 24 px padding on each side, an 80 px square and 32 px elevation. A
     * button without layout params keeps its size but still gets the background, padding and
     * elevation.
     */
    public void applyEvaStyle(ImageButton button)
    {
        if (button != null)
        {
            // 1. Hole die Display-Metriken, um den Skalierungsfaktor zu berechnen.
            Context context = button.getContext();
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float density = metrics.density;

            // 2. Setze den neuen Hintergrund, der die Form (Kreis) und den Schatten definiert.
            button.setBackgroundResource(R.drawable.button_shadow_background);

            // 3. Berechne das neue Padding und setze es.
            float newPaddingDp = 12f;
            int paddingInPixels = (int) (newPaddingDp * density);
            button.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);

            // 4. Definiere eine einheitliche Größe für den Button (40dp).
            // Dies sorgt für konsistente runde Formen bei allen Buttons.
            float desiredSizeDp = 40f;
            int desiredSizeInPixels = (int) (desiredSizeDp * density);

            // 5. Setze die Layout-Parameter, damit alle Buttons gleich groß sind.
            ViewGroup.LayoutParams params = button.getLayoutParams();
            if (params != null) {
                params.width = desiredSizeInPixels;
                params.height = desiredSizeInPixels;
                button.setLayoutParams(params);
            }

            // 6. Setze einen Z-Index bzw. einen Schatten, um den Abstand zum Untergrund zu betonen.
            button.setElevation(16 * density);
        }
    }

    public void applyActionbarStyle()
    {
        applyEvaStyle(mActionBarMenuLeft);
        applyEvaStyle(mActionBarMenuRight);
        applyEvaStyle(mActionBarMenuLeftRight);
        applyEvaStyle(mActionBarMenuAbort);
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the height falls back to
     * 0; this reads the nominal resource size, not the current window insets.
     */
    public final int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Same lookup as getStatusBarHeight, applied to the navigation bar dimension, and with the
     * same fallback to 0.
     */
    public final int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * color is a packed ARGB int such as Color.WHITE. The bar is fetched again at call time
     * instead of using mActionBar, and nothing happens when the activity has no support action
     * bar.
     */
    public void setActionBarBackgroundColor(int color) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

}
