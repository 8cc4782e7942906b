/*
 * Runs a paged wizard that gathers an alarm's type, intensity, level answers, sectors, message and
 * extra info into one shared AlarmCreateBuilder. It then either saves the alarm locally for sync
 * or, for RFID clients, writes it to an NFC tag. onCreate reads the launch mode from the intent
 * extras, restores or creates the builder, builds the page fragments and starts a loader for the
 * AlarmCreateDTO; when that finishes, a preset type may be applied and openWizardPages shows the
 * current page. A CreateAlarmTypeChanged event rebuilds fragmentsPool, the list behind the pager,
 * so page indexes depend on the chosen type and mode. Page changes, pauses and type changes commit
 * page data to the builder, and a newly shown page loads from it. On the last page a forward tap
 * shows a hold-on toast, while a long press asks for confirmation and then calls doCreateAlarm.
 */
package com.gardevo.eva.activities;

import com.gardevo.eva.events.Event;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.adapters.WizardIconPagerAdapter;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.async.AlarmCreateDTOAsyncTaskLoader;
import com.gardevo.eva.async.AlarmCreateRFIDAsyncTaskLoader;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.DbRFIDCreations;
import com.gardevo.eva.database.model.outgoing.DbAlarmCreate;
import com.gardevo.eva.dto.AlarmCreateDTO;
import com.gardevo.eva.events.Event.CreateAlarmTypeChanged;
import com.gardevo.eva.events.Event.NetworkSyncOutgoingAlarmsPending;
import com.gardevo.eva.events.Event.NetworkSyncStatusMessageTransport;
import com.gardevo.eva.events.Event.NfcIntentDetected;
import com.gardevo.eva.events.Event.SOSAlarmCreated;
import com.gardevo.eva.fragments.alarm_create.AbsAlarmCreateWizardPageBaseFragment;
import com.gardevo.eva.fragments.alarm_create.AdditionalInfoListFragment_;
import com.gardevo.eva.fragments.alarm_create.AlarmCreateBuilder;
import com.gardevo.eva.fragments.alarm_create.IAlarmCreateWizard;
import com.gardevo.eva.fragments.alarm_create.IAlarmCreateWizardPage;
import com.gardevo.eva.fragments.alarm_create.InfoAlarmMessageFragment_;
import com.gardevo.eva.fragments.alarm_create.LevelsQuestionnaireFragment_;
import com.gardevo.eva.fragments.alarm_create.OverviewFragment_;
import com.gardevo.eva.fragments.alarm_create.SpecifyLocationFragment;
import com.gardevo.eva.fragments.alarm_create.SpecifyLocationFragment_;
import com.gardevo.eva.fragments.alarm_create.TypeAndIntensityFragment_;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.model.SaveRelatedObjects;
import com.gardevo.eva.network.model.request.NetAlarmCreate;
import com.gardevo.eva.network.model.response.alarm.NetAlarmCoordinates;
import com.gardevo.eva.nfc.AES;
import com.gardevo.eva.nfc.NfcUtils;
import com.gardevo.eva.nfc.NfcWriteResult;
import com.gardevo.eva.nfc.NfcWriterDialog;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.MyProgressDialog;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements IAlarmCreateWizard so that the page fragments, each handed this activity through
 * setWizard, can read the builder, show or hide navigation, move forward and start quick alarms.
 */
public class AlarmCreateActivity extends SessionAwareBaseActivity implements IAlarmCreateWizard{

	public static final String TAG = "AlarmCreateActivity";

	/**
	 * Mode when the activity was started from the SOS notification action ("create alarm")
	 */
	public boolean isSosMode = false;

	/**
	 * Mode when the activity was started from the evacuation notification action (again, "create alarm")
	 */
	public boolean isEvacuationMode = false;

	/**
	 * Read from the QUICK_ALARM extra and used here only to answer isQuickAlarm for the pages.
	 */
	public boolean quickAlarm = false;

	/**
	 * From the is_announcements extra. It is passed to the DTO loader, keeps the questionnaire and
	 * location pages out of the pool, and switches the confirmation and button texts to the
	 * announcement strings.
	 */
	public boolean isAnnouncement = false;

	/**
	 * Predefined alarm type id
	 */
	public static String PREDEFINED_ALARM_TYPE = "predefined_alarm_type";

    /**
     * Evacuation preset read from the launching extras. onLoadFinished applies its location and
     * intensity, while the type it appends comes from the loaded DTO's evacuationAlarmType.
     */
    public static class EvacuationModeParameters {
        public DbAlarmType alarmType;
        public int alarmIntensity;
        public List location;

        /**
         * The serializable extras are cast directly, so a missing key gives null for the type and
         * the list and 0 for the intensity.
         */
        public static EvacuationModeParameters createFromBundle(Bundle params) {
            EvacuationModeParameters result = new EvacuationModeParameters();
            result.alarmType = (DbAlarmType) params.getSerializable("evacuationMode.preset.alarmType.id");
            result.alarmIntensity = params.getInt("evacuationMode.preset.alarmIntensity");
            result.location = (List) params.getSerializable("evacuationMode.preset.location.serializable.list");
            return result;
        }
    }

    /**
     * Stays null unless the isEvacuationMode extra is true.
     */
    public EvacuationModeParameters evacuationModeParams = null;

	public RelativeLayout loadingContainer;

	public EVADatabaseHelper mHelper;

	/**
	 * Alarm type id from the PREDEFINED_ALARM_TYPE extra. When it is non-empty, the type page is
	 * left out of the pool and the type is looked up by this id once the DTO has loaded.
	 */
	public String predefinedAlarmTypeId;

	/**
	 * All six pages are created once in initViewPager and kept in these fields; the type-change
	 * handler picks which of them go into fragmentsPool and in what order.
	 */
	public AbsAlarmCreateWizardPageBaseFragment typeAndIntensityTab;
	public AbsAlarmCreateWizardPageBaseFragment questionnaireTab;
	public AbsAlarmCreateWizardPageBaseFragment locationTab;
	public AbsAlarmCreateWizardPageBaseFragment infoAlarmMessageTab;
	public AbsAlarmCreateWizardPageBaseFragment statusTab;
	public AbsAlarmCreateWizardPageBaseFragment overviewTab;

	public ViewPager mViewPager;
	public WizardIconPagerAdapter mPagerAdapter;
	public PageIndicator mIndicator;

	/**
	 * Current pager item
	 */
	public int pagerCurrentItem = 0;

	public View bottomAnchor;
	public View buttonArea;
	public View buttonBarBack;
	public Button buttonBarForward;

	/**
	 * Id of the SOS notification the activity was started from, or -1.
	 */
	public int sosNotificationId = -1;

	/**
	 * Pages pool list. There are maybe too much tabs for current alarm type (e.g. questionnaire for sos),
	 * so we show only useful ones.
	 */
	public List fragmentsPool = new ArrayList();

	/**
	 * RFID mode, with the alarm data taken from the intent extras.
	 */
	public boolean isRFIDMode = false;

	/** This is a flag that indicates that an alarm is creating right now. 
	 * Used to prevent processing a click twice.
	 */
	public boolean isAlarmCreating = false;

	/**
	 * Shown just before AlarmCreateSOSActivity is started, and closed in onResume, onStop and
	 * onDestroy.
	 */
	public MyProgressDialog progressDialog;

	/**
	 * 'Abort creating alarm' dialog listener.
	 */
	public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Negative only closes the dialog and leaves the wizard open. Positive also hides the
			// message page's keyboard and finishes the activity with the slide-out animation.
			if (which == Dialog.BUTTON_NEGATIVE) {
				if (dialog != null) {
					dialog.dismiss();
				}
			} else if (which == Dialog.BUTTON_POSITIVE) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (infoAlarmMessageTab != null)
					infoAlarmMessageTab.hideKeyboard();
				
				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
		}
	};

	/**
	 * Rfid parameters
	 */
	public NetAlarmCreate rfidModeParams;

	/**
	 * Data loaded for the wizard.
	 */
	public AlarmCreateDTO mAlarmCreateDTO;

	/**
	 * Some dialog to show.
	 */
	public AlertDialog mAlertDialog;

	/**
	 * JSON built by doCreateAlarm for RFID clients: the Gson string of the alarm, stored under the
	 * alarm's wrapper field name. The NFC handler encrypts and writes it, and on success also
	 * stores its plain text in DbRFIDCreations.
	 */
	public JSONObject mRFIDTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_alarm);

		mEventBus = EVApplication.mInstance.getEventBus();

		mHelper = EVApplication.mInstance.getDatabaseHelper();

		// Coordinates are gathered from here on. The save loader reads getLastCoordinates for SOS
		// or geo-position types and stops listening, and onDestroy stops it as well.
		EVApplication.mInstance.startLocationListening();

		Bundle extras = getIntent().getExtras();
		// Without extras every mode flag keeps its default (false, or -1 for the notification id),
		// so the wizard opens in normal mode with no preset type.
		if (extras != null && !extras.isEmpty()) {
			isEvacuationMode = extras.getBoolean("isEvacuationMode", false);
			sosNotificationId = extras.getInt("sos_mode_notification_id", -1);
			predefinedAlarmTypeId = extras.getString(PREDEFINED_ALARM_TYPE);
			quickAlarm = extras.getBoolean("QUICK_ALARM", false);
			isSosMode = sosNotificationId != -1;
			isAnnouncement = extras.getBoolean("is_announcements", false);

			if(isEvacuationMode) {
				evacuationModeParams = EvacuationModeParameters.createFromBundle(extras);
			}

			// isRFIDClient sends the finished alarm to an NFC tag instead of the database.
			// isRFIDMode means a prefilled alarm arrives in the extras under NetAlarmCreate.TAG.
			isRFIDClient = extras.getBoolean("RFID", false);
			isRFIDMode = extras.getBoolean("isRFIDMode", false);

			if (isRFIDMode) {
				rfidModeParams = RFIDModeParameters.createFromBundle(extras);
			}
		}

		initComponents();

		initActionBar();

		// After recreation both the page index and the builder come from the saved bundle. If
		// reading the builder throws, an empty builder is used, but the restored index is kept.
		if (savedInstanceState != null) {
			pagerCurrentItem = savedInstanceState.getInt("com.gardevo.eva.activities.AlarmCreateActivity.pager.currentItem", 0);

			try {
				//load state
				alarmBuilder = (AlarmCreateBuilder) savedInstanceState
						.getSerializable("com.gardevo.eva.activities.AlarmCreateActivity.alarmCreateBuilder.state");
			} catch (Throwable throwable) {
				throwable.printStackTrace();
				alarmBuilder = new AlarmCreateBuilder();
			}
		} else {
			alarmBuilder = new AlarmCreateBuilder();
		}

		// The event bus is set on every path, including a builder restored from the bundle.
		alarmBuilder.setEventBus(EVApplication.mInstance.getEventBus());

		// If any page fragment cannot be instantiated, the activity closes at once and the DTO
		// loader is never started.
		try {
			initViewPager();
		} catch (Throwable throwable) {
			LogWrapper.e(TAG, "initViewPager", throwable);
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			return;
		}

		// Loader 0 loads the wizard data off the main thread. restartLoader drops any earlier
		// loader with this id, and onLoadFinished destroys it, so it runs once per onCreate.
		LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<AlarmCreateDTO>() {

			@Override
			public Loader<AlarmCreateDTO> onCreateLoader(int id, Bundle args) {
				return new AlarmCreateDTOAsyncTaskLoader(AlarmCreateActivity.this, isRFIDClient, isAnnouncement);
			}

			@Override
			public void onLoadFinished(Loader<AlarmCreateDTO> loader, AlarmCreateDTO data) {
				mAlarmCreateDTO = data;

				// Preset order: evacuation, then SOS, then a predefined type id. The last branch
				// runs only when the builder has no type yet and the type list is not empty, and
				// picks either the RFID type or the first listed type. A restored builder that
				// already has a type keeps it in normal mode.
				if (isEvacuationMode) {
					mActionBarTitle.setText(getString(R.string.alarm_new));
					alarmBuilder.appendType(mAlarmCreateDTO.evacuationAlarmType, true);
					alarmBuilder.setAllSectors(evacuationModeParams.location);
					alarmBuilder.appendIntensity(evacuationModeParams.alarmIntensity);
				} else if (isSosMode) {
					mActionBarTitle.setText(getString(R.string.alarm_new));
					alarmBuilder.appendType(mAlarmCreateDTO.sosAlarmType, true);
				} else if (!TextUtils.isEmpty(predefinedAlarmTypeId)) {
					mActionBarTitle.setText(getString(R.string.alarm_new));
					DbAlarmType selectedType = null;
					// When no row matches, queryForFirst yields null and that null is passed to
					// appendType; a query error is only printed.
					try {
						selectedType = (DbAlarmType) mHelper.getDao(DbAlarmType.class)
								.queryBuilder().where().eq("id", predefinedAlarmTypeId)
								.queryForFirst();
						alarmBuilder.appendType(selectedType, true);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				} else if (alarmBuilder.getAlarmType() == null && !data.alarmTypesList.isEmpty()) {
					if(isRFIDMode) {
						DbAlarmType selectedType = null;
						try {
							selectedType = (DbAlarmType) mHelper.getDao(DbAlarmType.class)
									.queryBuilder().where().eq("id", rfidModeParams.alarmTypeId).queryForFirst();
							alarmBuilder.appendType(selectedType, true);
						} catch (Throwable throwable) {
							LogWrapper.e(TAG, "sql", throwable);
						}
					} else {
						// Plain start: the first entry of the loaded type list becomes the initial
						// type.
						alarmBuilder.appendType((DbAlarmType) data.alarmTypesList.get(0), true);
					}
				}

                // Runs after every branch, including those that set no type.
                openWizardPages();

				LoaderManager.getInstance(AlarmCreateActivity.this).destroyLoader(0);
			}

			@Override
			public void onLoaderReset(Loader<AlarmCreateDTO> loader) {

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// close dialog
		if (progressDialog != null) {
			// Closes the progress dialog shown before AlarmCreateSOSActivity is started, each time
			// this activity resumes.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Loads the page at pagerCurrentItem from the builder and moves the pager there. A null page
	 * finishes the activity instead.
	 */
	public final void openWizardPages() {
		Fragment currentFragment = mPagerAdapter.getItem(pagerCurrentItem);

		if (currentFragment == null) {
			LogWrapper.e(TAG, "openWizardPages: Fragment is null, finishing activity");
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			return;
		}

		LogWrapper.d(TAG, "openWizardPages: Fragment exists, isAdded=" + currentFragment.isAdded() + ", currentItem=" + pagerCurrentItem);

		// The cast requires every pool entry to implement IAlarmCreateWizardPage.
		final IAlarmCreateWizardPage currentPageObject = (IAlarmCreateWizardPage) currentFragment;

		// Use Handler to delay the initialization actions
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// Pages get a one-based position string, so index 0 is passed as "1".
					currentPageObject.loadPageDataFromBuilder(String.valueOf(pagerCurrentItem + 1), mAlarmCreateDTO, alarmBuilder);
					mViewPager.setCurrentItem(pagerCurrentItem, false);
					updateTitle(currentPageObject.getPageTitle());
					updateNavigation();

					// The RFID prefill is started only after the first page has been set up, and
					// it then moves the pager to the last page.
					if (isRFIDMode) {
						initAlarmBuilder(rfidModeParams);
					}

					LogWrapper.d(TAG, "openWizardPages: Successfully initialized wizard pages");
				} catch (Exception e) {
					LogWrapper.e(TAG, "openWizardPages: Error during initialization", e);

					// Fall back to the first page after a delay
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing() && !isDestroyed()) {
								try {
									mViewPager.setCurrentItem(0, false); // Fallback to first page
									LogWrapper.d(TAG, "openWizardPages: Fallback to first page");
								} catch (Exception fallbackError) {
									LogWrapper.e(TAG, "openWizardPages: Fallback failed, finishing", fallbackError);
									finish();
									overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
								}
							}
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * Loader 2 merges the RFID alarm into the builder off the main thread and replaces
	 * alarmBuilder with the result. initLoader reuses a loader 2 that already exists instead of
	 * starting a new one.
	 */
	public final void initAlarmBuilder(final NetAlarmCreate netAlarm) {
		LoaderManager.getInstance(AlarmCreateActivity.this).initLoader(2, null, new LoaderManager.LoaderCallbacks<AlarmCreateBuilder>() {
			@Override
			public Loader<AlarmCreateBuilder> onCreateLoader(int id, Bundle args) {
				return new AlarmCreateRFIDAsyncTaskLoader(AlarmCreateActivity.this, netAlarm, alarmBuilder);
			}

			@Override
			public void onLoadFinished(Loader<AlarmCreateBuilder> loader, AlarmCreateBuilder data) {

				alarmBuilder = data;

				// Jumps to the last page. For example, with four pages in the pool the index
				// becomes 3 and the page loads with position "4".
				pagerCurrentItem = mPagerAdapter.getCount() - 1;
				IAlarmCreateWizardPage currentPageObject = (IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem);

				mViewPager.setCurrentItem(pagerCurrentItem, false);
				currentPageObject.loadPageDataFromBuilder(String.valueOf(pagerCurrentItem + 1), mAlarmCreateDTO, alarmBuilder);
				updateTitle(currentPageObject.getPageTitle());

				updateNavigation();

				LoaderManager.getInstance(AlarmCreateActivity.this).destroyLoader(2);
			}

			@Override
			public void onLoaderReset(Loader<AlarmCreateBuilder> loader) {

			}
		});
	}

	public final void initComponents() {
		bottomAnchor = findViewById(R.id.bottom_anchor);

		buttonArea = findViewById(R.id.button_area);
		buttonBarBack = findViewById(R.id.button_bar_back);
		buttonBarForward = (Button) findViewById(R.id.button_bar_forward);

		loadingContainer = (RelativeLayout) findViewById(R.id.loading_container);

		WizardButtonListener wizardButtonListener = new WizardButtonListener();
		buttonBarBack.setOnClickListener(wizardButtonListener);
		buttonBarForward.setOnClickListener(wizardButtonListener);
		// The only caller of confirmAlarmCreationDialog. It needs a page other than the type page,
		// a non-SOS type, the last page, a page that allows moving forward, and no creation
		// already running.
		buttonBarForward.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// With an empty pool there is no page to read, so the long press is ignored.
				if (mPagerAdapter.getCount() == 0)
					return false;
				Fragment fr = mPagerAdapter.getItem(mViewPager.getCurrentItem());
				if (fr instanceof IAlarmCreateWizardPage) {
					IAlarmCreateWizardPage wizardPage = (IAlarmCreateWizardPage) fr;
					if (!wizardPage.isAlarmTypeView() && !DbAlarmType.isSos(alarmBuilder.getAlarmType().id) && isLastPage()) {
						if (wizardPage.canMoveForward()) {
							if (!isAlarmCreating) {
								Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
								if (v != null && v.hasVibrator()) {
									// Pattern: wait 0 ms, vibrate 100 ms, pause 0 ms; a repeat
									// index of -1 plays it once.
									long[] pattern = {0, 100, 0};
									try {
										v.vibrate(pattern, -1);
									} catch (Throwable e) {
										LogWrapper.e(TAG, "vibrate", e);
									}
								}
								// Commits the page's current input before the dialog opens, so the
								// builder that doCreateAlarm receives holds it.
								wizardPage.commitPageDataToBuilder(String.valueOf(pagerCurrentItem), alarmBuilder);
								confirmAlarmCreationDialog();
							}
						}
					}
				}

				// Returning false leaves the long press unconsumed, so the view's normal click
				// handling can still follow when the finger is lifted.
				return false;
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		EVApplication.mInstance.stopLocationListening();

		// Each teardown step has its own try, so one failed dismissal does not skip the dialogs
		// after it or the event bus unregistration.
		try {
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
				mAlertDialog = null;
			}
		} catch (Throwable tr) {
			LogWrapper.e(TAG, "dismiss", tr);
		}

		try {
			if (mNfcWriterDialog != null && mNfcWriterDialog.isAdded()) {
				mNfcWriterDialog.dismiss();
			}
		} catch (Throwable tr) {
			LogWrapper.e(TAG, "dismiss", tr);
		}

		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Throwable throwable) {
			LogWrapper.e(TAG, "dismiss", throwable);
		}

		if (mEventBus != null){
			try {
				mEventBus.unregister(this);
			} catch (Throwable throwable){
				LogWrapper.e(TAG, "mEventBus.unregister", throwable);
			}
		}
	}

	private void initActionBar() {
		mActionBarMenuLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cancel));
		mActionBarMenuLeft.setContentDescription(getString(R.string.accessibility_cancel));
		mActionBarTitle.setText(R.string.alarm_new);
		mActionBarMenuLeft.setVisibility(View.VISIBLE);

		mActionBarMenuLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the location page the cancel icon first leaves search mode, and asks to abort
				// only when no search is active. Any exception here is swallowed.
				try {
					if (((IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem)) != null && ((IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem)).isSpecifyLocationView()) {
						if (((SpecifyLocationFragment) mPagerAdapter.getItem(pagerCurrentItem)).isInSearchMode()) {
							((SpecifyLocationFragment) mPagerAdapter.getItem(pagerCurrentItem)).cancelSearch();
						} else {
							showAbortDialog();
						}
						return;
					}

					showAbortDialog();

				} catch (Throwable e) {
				}
			}
		});

		// The sector counter in the action bar toggles the sectors tree, but only while the
		// location page is current.
		mActionBarSpecifyLocationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (((IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem)).isSpecifyLocationView()) {
						((SpecifyLocationFragment) mPagerAdapter.getItem(pagerCurrentItem)).openOrCloseSectorsTree();
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Stored in mAlertDialog so that onDestroy can dismiss it.
	 */
	private void showAbortDialog() {
		try {
			mAlertDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.alarm_wizard_are_you_sure)
					.setPositiveButton(R.string.yes, dialogClickListener)
					.setNegativeButton(R.string.no, dialogClickListener)
					.show();
		} catch (Throwable throwable) {
			LogWrapper.e(TAG, "showDialog", throwable);
		}
	}
	
	/**
	 * Message choice, checked in this order: RFID client, info-alarm type, announcement, then
	 * plain alarm.
	 */
	public final void confirmAlarmCreationDialog() {
		try {
			mAlertDialog = new AlertDialog.Builder(this)
					.setMessage(
							isRFIDClient ? R.string.alarm_wizard_are_you_sure_create_rfid : (alarmBuilder.getAlarmType().isInfoAlarm() ? R.string.alarm_wizard_are_you_sure_create_info_alarm : (isAnnouncement ? R.string.alarm_wizard_are_you_sure_create_announcement : R.string.alarm_wizard_are_you_sure_create_alarm))
					)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Creation starts from the positive button, and the dialog is
							// dismissed and cleared afterwards.
							doCreateAlarm(alarmBuilder);
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mAlertDialog != null) {
								mAlertDialog.dismiss();
								mAlertDialog = null;
							}
						}
					})
					.show();
		} catch (Throwable throwable) {
			LogWrapper.e(TAG, "showDialog", throwable);
		}
	}
	
	@Override
	public void onBackPressed() {

		// On the first page back asks to abort. On the location page with the button area GONE
		// (set by hideNavigation) it toggles the sectors tree. Otherwise it clicks the back
		// button, so canMoveBackward still applies.
		if (mViewPager.getCurrentItem() <= 0) {
			showAbortDialog();
		} else {
			if (((IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem)) != null && ((IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem)).isSpecifyLocationView() && buttonArea.getVisibility() == View.GONE) {
				((SpecifyLocationFragment) mPagerAdapter.getItem(pagerCurrentItem)).openOrCloseSectorsTree();
			} else {
				buttonBarBack.performClick();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both keys are the ones onCreate reads back; putSerializable requires AlarmCreateBuilder
		// to be Serializable.
		outState.putInt("com.gardevo.eva.activities.AlarmCreateActivity.pager.currentItem", pagerCurrentItem);
		outState.putSerializable("com.gardevo.eva.activities.AlarmCreateActivity.alarmCreateBuilder.state", alarmBuilder);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates each page by reflection on its class. The checked exceptions from newInstance reach
	 * onCreate, which finishes the activity. The pool is still empty here, so the pager shows no
	 * pages until the type-change event fills it.
	 */
	public final void initViewPager() throws IllegalAccessException, InstantiationException {
		typeAndIntensityTab = TypeAndIntensityFragment_.class.newInstance();
		typeAndIntensityTab.setWizard(this);

		questionnaireTab = LevelsQuestionnaireFragment_.class.newInstance();
		questionnaireTab.setWizard(this);

		locationTab = SpecifyLocationFragment_.class.newInstance();
		locationTab.setWizard(this);

		infoAlarmMessageTab = InfoAlarmMessageFragment_.class.newInstance();
		infoAlarmMessageTab.setWizard(this);

		statusTab = AdditionalInfoListFragment_.class.newInstance();
		statusTab.setWizard(this);

		overviewTab = OverviewFragment_.class.newInstance();
		overviewTab.setWizard(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new WizardIconPagerAdapter(getSupportFragmentManager(), fragmentsPool);
		mViewPager.setAdapter(mPagerAdapter);
		mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
		((IconPageIndicator) mIndicator).setOnPageChangeListener(new WizardPageListener());
		mIndicator.setViewPager(mViewPager);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.SOSAlarmCreated event) {

		// Closes this wizard. The same event is also posted by the OK button of the SOS dialog in
		// the save loader.
		finish();

		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	/**
	 * Callback, which fired when alarm type is changed.
	 * We have to reconfigure all wizard depending on some values.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.CreateAlarmTypeChanged event) {

		// Hides the loading overlay, so the first type-change event also ends the loading state.
		loadingContainer.setVisibility(View.GONE);

		AlarmCreateBuilder alarmBuilder = getAlarmCreateBuilder();
		DbAlarmType selectedType = alarmBuilder.getAlarmType();
		LogWrapper.d("lifecycle", "AlarmCreateActivity.onEvent(CreateAlarmTypeChanged): alarmType.id = " + selectedType.id);


		// Both maps are looked up by the DbAlarmType object. A type with no entry yields null, and
		// the matching page is left out.
		final List ordinalDimensionsList = (List) mAlarmCreateDTO.alarmLevelByTypeMap.get(selectedType);
		final List sectorsList = (List) mAlarmCreateDTO.buildingSectorByTypeMap.get(selectedType);

		// Every current page commits to the builder, with a null position, before the pool is
		// cleared.
		for (Fragment fr : (List<Fragment>) fragmentsPool) {
			if (fr instanceof IAlarmCreateWizardPage) {
				((IAlarmCreateWizardPage) fr).commitPageDataToBuilder(null, alarmBuilder);
			}
		}

		// Example: evacuation mode with an ALARM-category type that has both levels and sectors
		// gives questionnaire, location, status and overview, four pages, because the type page is
		// skipped.
		fragmentsPool.clear();

		if(!isEvacuationMode && !isSosMode && TextUtils.isEmpty(predefinedAlarmTypeId)) {
			fragmentsPool.add(typeAndIntensityTab);
		}

		if (ordinalDimensionsList != null && !ordinalDimensionsList.isEmpty()
				&& !isSosMode && !isAnnouncement) {
			fragmentsPool.add(questionnaireTab);
		}

		if (!DbAlarmType.isSos(selectedType.id) && sectorsList != null
				&& !sectorsList.isEmpty() && !isAnnouncement) {
			fragmentsPool.add(locationTab);
		}

		// The two category checks are exclusive, so exactly one of the message page or the status
		// page is added. Non-ALARM types also get their sector lists cleared.
		if (selectedType.category != DbAlarmType.Category.ALARM) {
			fragmentsPool.add(infoAlarmMessageTab);
			alarmBuilder.clearSectorsLists();
		}

		if (selectedType.category == DbAlarmType.Category.ALARM) {
			fragmentsPool.add(statusTab);
		}

		// The overview is always appended last, so after this handler the pool is never empty and
		// the last page is the overview.
		fragmentsPool.add(overviewTab);


		// remove previous choices
		alarmBuilder.clearAlarmMessage();
		alarmBuilder.clearAlarmLevelsAnswers();
		alarmBuilder.clearSectorsLists();
		alarmBuilder.clearAdditionalInfoMap();

		// Both the adapter and the indicator must be told, or the pager and the icons would show
		// the old pool.
		mPagerAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();

	}

	@Override
	public void onStop() {
		super.onStop();

		// close dialog
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public class WizardPageListener implements ViewPager.OnPageChangeListener {

		@SuppressWarnings("unused")
		public boolean dragging = false;
		@SuppressWarnings("unused")
		public int direction = 0;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			LogWrapper.d(TAG, String.format("onPageScrolled(position: %d, positionOffset: %.3f, positionOffsetPixels: %d", position, positionOffset, positionOffsetPixels));
		}

		@Override
		public void onPageSelected(int position) {
			LogWrapper.d("lifecycle", "onPageSelected " + position);

			// The old index is read before the field is overwritten so that the leaving page can
			// commit under its own position.
			int oldPos = pagerCurrentItem;
			pagerCurrentItem = position;
			Fragment fOld = mPagerAdapter.getItem(oldPos);
			Fragment fNew = mPagerAdapter.getItem(pagerCurrentItem);

			// store info on change page
			if ((oldPos != pagerCurrentItem)) {

				if (fOld != null && fOld instanceof IAlarmCreateWizardPage) {
					((IAlarmCreateWizardPage) (fOld)).commitPageDataToBuilder(String.valueOf(oldPos + 1), alarmBuilder);
				}

				if (fNew != null && fNew instanceof IAlarmCreateWizardPage) {
					((IAlarmCreateWizardPage) (fNew)).loadPageDataFromBuilder(String.valueOf(pagerCurrentItem + 1), mAlarmCreateDTO, alarmBuilder);
				}
			}

			// The title is taken only from a page that is attached; otherwise only an error is
			// logged.
			if (fNew != null && fNew.isAdded()) {
				updateTitle(((IAlarmCreateWizardPage) (fNew)).getPageTitle());
			} else {
				LogWrapper.e("not", "added");
			}

			updateNavigation();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				dragging = true;
				direction = 0;
			} else {
				dragging = false;
			}
			LogWrapper.d(TAG, String.format("onPageScrollStateChanged(state: %d)", state));
		}
	}

	/**
	 * Builds the network alarm from the builder. RFID clients turn it into an NFC write; everyone
	 * else saves it locally through createAlarmInBackground.
	 */
	public void doCreateAlarm(AlarmCreateBuilder alarmCreateBuilder) {

		isAlarmCreating = true;

		NetAlarmCreate netAlarmCreateData = alarmCreateBuilder.create();

		if (isRFIDClient) {

			// RFID alarms are tagged with the application's current location id before
			// serialisation.
			netAlarmCreateData.locationId = EVApplication.mInstance.getLocationId();

			mRFIDTag = null;
			Gson gson = EVApplication.mInstance.getGson();
			JSONObject jsonObject = new JSONObject();
			try {
				// If put throws, the error is only printed and the still-empty object is kept as
				// the tag content.
				jsonObject.put(
						netAlarmCreateData.getObjectWrapperFieldName(),
						gson.toJson(netAlarmCreateData));
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}

			mRFIDTag = jsonObject;

			// onFinish closes the wizard. onDismiss clears isAlarmCreating, which lets the
			// forward-button paths run again.
			mNfcWriterDialog = new NfcWriterDialog();
			mNfcWriterDialog.setContext(this);
			mNfcWriterDialog.setListener(new NfcWriterDialog.NFCWriteListener() {
				@Override
				public void onFinish() {
					// Close the wizard
					finish();
				}

				@Override
				public void onDismiss() {
					isAlarmCreating = false;
				}
			});
			mNfcWriterDialog.show(getSupportFragmentManager(), "nfc_writer_dialog");

			return;
		}

		createAlarmInBackground(netAlarmCreateData);
	}

	public NfcWriterDialog mNfcWriterDialog;

	/**
	 * Create alarm in background
	 */
	public final void createAlarmInBackground(final NetAlarmCreate netAlarmCreateData) {
		// Loader 1 saves the alarm. restartLoader discards any earlier save loader.
		LoaderManager.getInstance(this).restartLoader(1, null, new LoaderManager.LoaderCallbacks<DbAlarmCreate>() {
			@Override
			public Loader<DbAlarmCreate> onCreateLoader(int id, Bundle args) {
				return new AsyncTaskLoader<DbAlarmCreate>(AlarmCreateActivity.this) {
					@Override
					public void onStartLoading() {
						super.onStartLoading();

						// An AsyncTaskLoader does not load on start by itself; without forceLoad,
						// loadInBackground would never run.
						forceLoad();

						buttonBarForward.setText(getString(R.string.wait));
					}

					@Override
					public DbAlarmCreate loadInBackground() {
						try {

							EVABaseDaoImpl<DbAlarmCreate, Long> alarmCreateDao = (EVABaseDaoImpl<DbAlarmCreate, Long>) mHelper
									.getDao(DbAlarmCreate.class);

							final ModelConverter converter = ModelConverter.getNotLocalizableInstance();

							// find the selected alarm type to check whether it needs the geo position
							List<DbAlarmType> list = mHelper.getAllActiveAlarmTypesList(false, false);
							DbAlarmType selectedType = null;
							for (DbAlarmType type : list){
								if (type.id.equals(netAlarmCreateData.alarmTypeId)){
									selectedType = type;
								}
							}

							if (DbAlarmType.isSos(netAlarmCreateData.alarmTypeId) || (selectedType != null && selectedType.geoPositionOnCreate)) {
								// attach the last known coordinates
								try {
									NetAlarmCoordinates coordinates = EVApplication.mInstance.getLastCoordinates();
									// A latitude or longitude of exactly 0 counts as unset, so
									// those coordinates are not attached.
									if (coordinates != null && coordinates.latitude != 0 && coordinates.longitude != 0) {
										netAlarmCreateData.coordinates = coordinates;
									}
								} catch (Throwable throwable) {
									LogWrapper.e(TAG, "create SOS background", throwable);
								}
							}

							EVApplication.mInstance.stopLocationListening();

							// ORMLite's createIfNotExists inserts the converted row unless one
							// with the same id already exists, in which case it returns the
							// existing row.
							DbAlarmCreate result = (DbAlarmCreate) alarmCreateDao.createIfNotExists(converter.fromNetworkObject(netAlarmCreateData));

							// Related rows are saved next, together with the attachments held in
							// the builder.
							SaveRelatedObjects.saveDbAlarmCreateRelatedObjects(result, netAlarmCreateData, mHelper,
									converter, alarmBuilder.getAttachments());

							return result;
						} catch (Throwable throwable) {
							// Any failure ends with null, and onLoadFinished then only destroys
							// the loader.
							LogWrapper.e(TAG, "createAlarm", throwable);
							finish();
							overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
							return null;
						}
					}
				};
			}

			@Override
			public void onLoadFinished(Loader<DbAlarmCreate> loader, DbAlarmCreate data) {
				if (data == null) {
					LoaderManager.getInstance(AlarmCreateActivity.this).destroyLoader(1);
					return;
				}

				// Posted as sticky, so subscribers that register later still receive the
				// pending-outgoing notice. forceSync then starts sending the stored alarm.
				mEventBus.postSticky(
						Event.NetworkSyncStatusMessageTransport.wrap(
								new Event.NetworkSyncOutgoingAlarmsPending(""))
				);

				SyncAdapter.forceSync(AlarmCreateActivity.this, "CREATE_ALARM", TAG);

				LogWrapper.d("lifecycle", "CREATE_ALARM: setResult");
				// The result is set before any of the closing paths below.
				setResult(RESULT_OK);

				AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
				// Only when touch exploration is on: a toast confirms the alarm and the device
				// vibrates once for 500 ms.
				if (accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
					Toast.makeText(AlarmCreateActivity.this, getString(R.string.accessibility_alarm_created), Toast.LENGTH_SHORT).show();

					Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					if (v != null && v.hasVibrator()) {
						long[] pattern = {0, 500, 0};
						try {
							v.vibrate(pattern, -1);
						} catch (Throwable e) {
							LogWrapper.e(TAG, "vibrate", e);
						}
					}
				}

				LoaderManager.getInstance(AlarmCreateActivity.this).destroyLoader(1);

				// check if we have to call the police
				try {
					// Outcome depends on the saved type id: one id together with one session
					// namespace dials a number, another id shows a dialog, and any other id closes
					// the wizard. Any exception here also closes it.
					if (data.alarmTypeId.equals("4000000000")
							&& EVApplication.mInstance.getConnection().getSession().namespace.equals(NAMESPACE_MOHN_KOLLEG)) {
						callDefinedNumber();
					} else if (data.alarmTypeId.equals("9000000000")) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(AlarmCreateActivity.this);
							builder.setTitle(R.string.sos_sended_title)
									.setMessage(R.string.sos_sended_msg)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// OK posts SOSAlarmCreated, which this activity also
											// handles by finishing.
											mEventBus.post(new Event.SOSAlarmCreated());
											if (mAlertDialog != null) {
												mAlertDialog.dismiss();
												mAlertDialog = null;
											}
											finish();
											overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
										}
									});
							// Cancelling the dialog finishes the activity without posting the
							// event.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
							mAlertDialog = builder.show();
						} catch (Throwable throwable) {
							LogWrapper.e(TAG, "showDialog", throwable);
						}
					} else {
						finish();// close wizard
						overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
					}

				} catch (Throwable throwable) {
					LogWrapper.e(TAG, "callNumber", throwable);
					finish();// close wizard
					overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
				}
			}

			@Override
			public void onLoaderReset(Loader<DbAlarmCreate> loader) {

			}
		});
	}

	// REQUEST CODE
	public final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 110;
	public final int NUMBER_DE_POLICE = 110;
	/**
	 * Compared with the session namespace in the save loader to decide whether callDefinedNumber
	 * runs.
	 */
	public final String NAMESPACE_MOHN_KOLLEG = "schule.mohnkolleg";

	/**
	 * Without CALL_PHONE it asks for the permission and returns; the answer arrives in
	 * onRequestPermissionsResult, which calls this again or finishes. With the permission it
	 * places the call directly with ACTION_CALL and closes the wizard.
	 */
	public void callDefinedNumber() {

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					MY_PERMISSIONS_REQUEST_CALL_PHONE);
		} else {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NUMBER_DE_POLICE)));
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the call-permission request is handled; a denied or cancelled request still closes
		// the wizard.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					callDefinedNumber();
					return;
				}
				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
				return;
			}
		}
	}

	/**
	 * Current alarm object in process.
	 */
	public AlarmCreateBuilder alarmBuilder;

	/**
	 * Current objects in process.
	 */
	@Override
	public AlarmCreateBuilder getAlarmCreateBuilder() {
		return alarmBuilder;
	}

	/**
	 * Reads the RFID mode alarm data from a bundle.
	 */
	public static abstract class RFIDModeParameters {

		/**
		 * Returns null when the extra is missing, and the cast throws if the stored value has
		 * another type.
		 */
		public static NetAlarmCreate createFromBundle(Bundle in) {
			NetAlarmCreate netAlarmCreate = (NetAlarmCreate) in.getSerializable(NetAlarmCreate.TAG);
			return netAlarmCreate;
		}
	}

	/**
	 * Class WizardButtonListener.
	 * Processes buttons for moving by the wizard.
	 */
	public class WizardButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Targets come from the pager's own current item, not from pagerCurrentItem.
			final int currentItem = mViewPager.getCurrentItem();
			int prevItem = currentItem - 1;
			int nextItem = currentItem + 1;
			if (v == buttonBarBack) {
				Fragment fragment = mPagerAdapter.getItem(currentItem);
				// On the first page prevItem is -1, which ViewPager clamps to 0; updateNavigation
				// hides the back button there in any case.
				if (currentItem >= 0) {
					if (fragment != null
							&& fragment instanceof IAlarmCreateWizardPage) {
						if (((IAlarmCreateWizardPage) fragment).canMoveBackward()) {
							mViewPager.setCurrentItem(prevItem, true);
						}
					} else {
						mViewPager.setCurrentItem(prevItem, true);
					}
				}
			} else if (v == buttonBarForward) {
				//When mPagerAdapter is empty fragment will be null
				if (mPagerAdapter.getCount() == 0)
					return;
				Fragment fragment = mPagerAdapter.getItem(currentItem);
				if (fragment != null && fragment instanceof IAlarmCreateWizardPage) {
					IAlarmCreateWizardPage alarmWizardPage = ((IAlarmCreateWizardPage) fragment);
					// On the type page with an SOS type, forward does not advance. It refuses
					// while an active SOS alarm exists, and otherwise shows a progress dialog and
					// opens AlarmCreateSOSActivity.
					if (alarmWizardPage.isAlarmTypeView() && DbAlarmType.isSos(alarmBuilder.getAlarmType().id)) {
						// when creating SOS-alarm we must ensure that there is no active SOS alarm
						if (mHelper.isActiveSOSAlarmExisting()) {
							reportNavigationMessage(getString(R.string.alarm_create_already_existing, alarmBuilder.getAlarmType().name));
							return;
						} else {
							try {

								progressDialog = new MyProgressDialog(mContext).getDialog();
								progressDialog.show();

							} catch (Throwable throwable) {
								LogWrapper.e(TAG, "showDialog", throwable);
								// in case exception -- do not show dialog
								progressDialog.dismiss();
								progressDialog = null;
							}

							Intent startSosIntent = new Intent(AlarmCreateActivity.this,
									AlarmCreateSOSActivity.class);
							startSosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startSosIntent);
							overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
						}
					} else if (!isLastPage()) {
						if (alarmWizardPage.canMoveForward()) {
							mViewPager.setCurrentItem(nextItem, true);
						}
					} else {
						// On the last page a tap never creates the alarm. When the page is
						// complete and nothing is being created, it only shows the hold-on toast
						// and vibrates for 500 ms.
						if (!(alarmWizardPage.canMoveForward())) {
							// if it is last page and the page cannot be moved forward -- nothing to do
							return;
						} else if (isAlarmCreating) {
							return;
						}

						Toast.makeText(AlarmCreateActivity.this, getString(R.string.hold_on),
								Toast.LENGTH_SHORT).show();

						Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						if (vibrator != null && vibrator.hasVibrator()) {
							long[] pattern = {0, 500, 0};
							try {
								vibrator.vibrate(pattern, -1);
							} catch (Throwable e) {
								LogWrapper.e(TAG, "vibrate", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Update text and appearance of navigation buttons.
	 */
	public void updateNavigation() {
		// Back is hidden on index 0. On the last page forward becomes the create button, with text
		// chosen by RFID client, ALARM category or announcement; on other pages it reads next and
		// shows an arrow.
		buttonBarBack
				.setVisibility((pagerCurrentItem <= 0) ? View.GONE
						: View.VISIBLE);

		if (isLastPage()) {
			if (isRFIDClient) {
				buttonBarForward.setText(R.string.rfid_create);
			} else {
				buttonBarForward
						.setText((alarmBuilder.getAlarmType()
								.category == DbAlarmType.Category.ALARM) ? R.string.alarm_apply
								: (
								isAnnouncement ? R.string.alarm_new_announcement :
										R.string.info_alarm_apply
						));
			}
			buttonBarForward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			buttonBarForward.setText(R.string.next);
			buttonBarForward
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							R.drawable.next_arrow_white,
							0);
		}

		// Reads fragmentsPool directly, so pagerCurrentItem must be a valid index. The right menu
		// is GONE on the location page and INVISIBLE elsewhere, where it keeps its layout space.
		IAlarmCreateWizardPage fragment = (IAlarmCreateWizardPage) fragmentsPool.get(pagerCurrentItem);

		mActionBarMenuRight.setVisibility((fragment != null && fragment.isSpecifyLocationView()) ? View.GONE : View.INVISIBLE);
	}

	/**
	 * False when there is no adapter. With an empty pool getCount() - 1 is -1, so index 0 already
	 * counts as last; with four pages only index 3 does.
	 */
	public boolean isLastPage() {
		return mPagerAdapter != null && pagerCurrentItem >= (mPagerAdapter.getCount() - 1);
	}

	@Override
	public void reportNavigationMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showNavigation() {
		buttonArea.setVisibility(View.VISIBLE);
		((View) mIndicator).setVisibility(View.VISIBLE);
	}

	@Override
	public void hideNavigation() {
		// onBackPressed uses the GONE state of buttonArea to tell that the location page has
		// hidden navigation.
		buttonArea.setVisibility(View.GONE);
		((View) mIndicator).setVisibility(View.GONE);
	}

	/**
	 * Returns the bottom anchor's screen Y only while the location page is current, and -1
	 * otherwise or on any exception.
	 */
	@Override
	public int getBottomAnchorSpecifyLocationViewYPosition() {
		try {
			final IAlarmCreateWizardPage fragment = (IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem);

			if (fragment != null && fragment.isSpecifyLocationView()) {
				int[] location = new int[2];
				bottomAnchor.getLocationOnScreen(location);

				return location[1];
			} else
				return -1;
		} catch (Exception e) {
			LogWrapper.e(TAG, "getBottomAnchorSpecifyLocationViewYPosition", e);
			return -1;
		}
	}

	@Override
	public boolean isRFIDClient() {
		return isRFIDClient;
	}

	@Override
	public boolean isAnnouncements() {
		return isAnnouncement;
	}

	@Override
	public int getBottomAnchorInfoMessageViewYPosition() {
		try {
			final IAlarmCreateWizardPage fragment = (IAlarmCreateWizardPage) mPagerAdapter.getItem(pagerCurrentItem);

			// A null page throws inside the try, so it also returns -1.
			if (fragment.isInfoMessageView()) {
				int[] location = new int[2];
				bottomAnchor.getLocationOnScreen(location);

				return location[1];
			} else
				return -1;
		} catch (Exception e) {
			LogWrapper.e(TAG, "getBottomAnchorInfoMessageViewYPosition", e);
			return -1;
		}
	}

	/**
	 * Skips the page flow and the confirmation dialog. It sets type, extra info and attachment,
	 * adds the Wi-Fi id as detector id for SOS types when that id is non-empty, sets the message
	 * only when non-empty, then creates the alarm at once.
	 */
	@Override
	public void doCreateQuickAlarm(DbAlarmType alarmType, String alarmMessage, File attachment, Map questionsMap) {
		alarmBuilder.appendType(alarmType, true);

		alarmBuilder.setAdditionalInfoMap(questionsMap);
		alarmBuilder.addAttachment(attachment);

		if (DbAlarmType.isSos(alarmType.id)) {
			String deviceId = EVApplication.mInstance.getWifiID();

			if (!TextUtils.isEmpty(deviceId)) {
				alarmBuilder.setEspaDetectorId(deviceId);
			}
		}

		if (!TextUtils.isEmpty(alarmMessage)) {
			alarmBuilder.setAlarmMessage(alarmMessage);
		}

		doCreateAlarm(alarmBuilder);
	}

	@Override
	public boolean isQuickAlarm() {
		return quickAlarm;
	}

	@Override
	public void moveForward() {
		// Going through performClick keeps every guard of the forward button for moves that pages
		// start.
		buttonBarForward.performClick();
	}

	public final void updateTitle(String title) {
        if (mActionBarTitle != null) {
			mActionBarTitle.setText(title);
		} else {
			// Used only when the action bar title view is missing.
			setTitle(title);
		}
    }

	@Override
    public void onPause() {
        super.onPause();
        
		// The bounds check protects against an empty or shrunken pool. The visible page then
		// commits, so later saved state includes its input.
		if (mPagerAdapter != null && pagerCurrentItem < mPagerAdapter.getCount() && pagerCurrentItem >= 0) {
			final Fragment fr = mPagerAdapter.getItem(pagerCurrentItem);

			if (fr != null && fr instanceof IAlarmCreateWizardPage) {
				((IAlarmCreateWizardPage) (fr)).commitPageDataToBuilder(String.valueOf(pagerCurrentItem), alarmBuilder);
			}
		}
    }

	@Override
	public void setSpecifyLocationCounter(int counter) {
		// A count of zero or less clears the text and hides the whole counter layout.
		if (counter > 0) {
			mActionBarSpecifyLocationCounter.setText(String.valueOf(counter));

			mActionBarSpecifyLocationLayout.setVisibility(View.VISIBLE);
		} else {
			mActionBarSpecifyLocationCounter.setText("");
			mActionBarSpecifyLocationLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void showSectorsTreeView() {
		// While the tree is open the counter is hidden and the arrow points up;
		// hideSectorsTreeView undoes both.
		mActionBarSpecifyLocationCounter.setVisibility(View.GONE);
		mActionBarSpecifyLocationArrow.setImageResource(R.drawable.arrow_up_small);
	}

	@Override
	public void hideSectorsTreeView() {
		mActionBarSpecifyLocationCounter.setVisibility(View.VISIBLE);
		mActionBarSpecifyLocationArrow.setImageResource(R.drawable.arrow_down);
	}

	@Override
	public void setVisibilityOfRightButton(int visibility) {
		mActionBarMenuRight.setVisibility(visibility);
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(Event.NfcIntentDetected event) {
		// Acts only while the writer dialog is visible. The encrypted JSON is written to the tag,
		// a successful write is logged in DbRFIDCreations with its time and the unencrypted JSON,
		// and the dialog's second step shows the result either way.
		if(mNfcWriterDialog != null && mNfcWriterDialog.isVisible()) {
			NfcWriteResult writeResult = NfcUtils.writeTag(this, event.tag, encryptText(mRFIDTag.toString()));
			if (writeResult == NfcWriteResult.SUCCESS) {
				try {
					DbRFIDCreations creation = new DbRFIDCreations();
					creation.timestamp = new Date();
					creation.jsonString = mRFIDTag.toString();
					EVApplication.mInstance.getDatabaseHelper().getDao(DbRFIDCreations.class).create(creation);
				} catch (Throwable throwable) {
					LogWrapper.e(TAG, "DbRFIDCreations", throwable);
				}
			}
			mNfcWriterDialog.showNfcStep2(writeResult);
		}
	}

	/**
	 * Wraps the AES output in fixed begin and end markers. When encryption returns null, null is
	 * returned without markers.
	 */
	public final String encryptText(String text) {
		String encrypted = AES.encrypt(text);
		return encrypted != null ? "---BEGIN_EVALARM---" + encrypted + "--END_EVALARM---" : encrypted;
	}
}
