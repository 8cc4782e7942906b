/*
 * Lets a user mark people in an alarm as evacuated by scanning their NFC chips, and supplies the
 * filter and section data for the evacuation list. When the device reports NFC, onActivityCreated
 * builds the adapter, pending intent, intent filters and broadcast receivers; onResume turns on
 * foreground dispatch and registers the receivers, and onPause undoes both. nfcIntentDetected
 * turns a tag id into a hex string and restarts a loader that looks up the matching evacuation row
 * for the current alarm. A match that is not yet evacuated is posted as an EvacuateViaNFC event,
 * whose handler marks the person in the adapter and starts a loader that changes their state to
 * evacuated.
 */
package com.gardevo.eva.fragments.evacuation_process;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.EvacuationController;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbEvacuation;
import com.gardevo.eva.database.model.DbEvacuation.EvacuationStatus;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.widgets.EvacuationListCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EvacuationListFragment extends AbstractEvacuationProcess {

	public EVABaseDaoImpl evacuationDao;
	/**
	 * Both filters are static, so every instance shares them; this one carries NFC adapter on/off
	 * broadcasts, and the next one carries tag-lost broadcasts.
	 */
	public static IntentFilter nfcStateChangeIntentFilter = new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED");
	public static IntentFilter nfcTagAbsentFilter = new IntentFilter("android.nfc.action.TAG_LOST");
	public BroadcastReceiver nfcStateChangeBroadcastReceiver;
	public BroadcastReceiver nfcTagAbsentBroadcastReceiver;
	public EventBus eventBus;

	/**
	 * When true, onResume and the adapter-on broadcast turn on foreground dispatch;
	 * onActivityCreated sets it to true.
	 */
	public boolean detecting = false;
	/**
	 * Tracks whether foreground dispatch is on, so enableForeground and disableForeground each
	 * call the adapter only on a real switch.
	 */
	public boolean foreground = false;
	public boolean nfcEnabled = false;
	/**
	 * Only written here by the tag-lost receiver, which sets it to false.
	 */
	public boolean nativeTagPresent = false;
	/**
	 * Static, so shared across instances: set in onStop when isWindowFocused is false, cleared
	 * again in onStart.
	 */
	public static boolean isAppWentToBackground = false;
	public static boolean isWindowFocused = false;

	public TagPresenceScanner tagPresenceScanner;
	public NfcAdapter nfcAdapter;
	public PendingIntent nfcPendingIntent;
	public IntentFilter[] writeTagFilters;
	/**
	 * The same id is used to restart the chip lookup loader and to destroy it once its result is
	 * handled.
	 */
	public final int LOADER_NFC_ID = 32225;
	/**
	 * Tab number returned by getExpectedTabNumber, which yields 2 or 1 from it.
	 */
	public final int EVACUATION_LIST_FRAGMENT_VALUE = 2;
	/**
	 * Set just before the lookup loader is restarted and cleared in onLoadFinished; onStartLoading
	 * only forces a query while it is true, so a plain loader restart does not repeat an old
	 * lookup.
	 */
	public boolean doNFCScan = false;

	/**
	 * A null key maps to the same four statuses as ALL_USERS, so the list shows everyone when no
	 * filter is chosen; missed persons count as not evacuated.
	 */
	public static final HashMap<UIFilter, List<EvacuationStatus>> uiStateToDbStateMap = new HashMap<UIFilter, List<EvacuationStatus>>();
	static {
		uiStateToDbStateMap.put(null, Arrays.asList(EvacuationStatus.NOT_YET_EVACUATED, EvacuationStatus.MISSED_PERSON, EvacuationStatus.SELF_EVACUATED,
				EvacuationStatus.ALREADY_EVACUATED));
		uiStateToDbStateMap.put(UIFilter.ALL_USERS, Arrays.asList(EvacuationStatus.NOT_YET_EVACUATED, EvacuationStatus.MISSED_PERSON,
				EvacuationStatus.SELF_EVACUATED, EvacuationStatus.ALREADY_EVACUATED));
		uiStateToDbStateMap.put(UIFilter.NOT_EVACUATED, Arrays.asList(EvacuationStatus.NOT_YET_EVACUATED, EvacuationStatus.MISSED_PERSON));
		uiStateToDbStateMap.put(UIFilter.EVACUATED, Arrays.asList(EvacuationStatus.ALREADY_EVACUATED, EvacuationStatus.SELF_EVACUATED));

	}

	@Override
	public Map<UIFilter, List<EvacuationStatus>> getFilterItemsToDbStatusMap() {
		return uiStateToDbStateMap;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		eventBus = EVApplication.mInstance.getEventBus();

		setDetecting(true);

		// NFC is set up only when the device reports the feature; otherwise nfcAdapter stays null
		// and onResume and onPause skip all NFC work.
		boolean hasNfcFeature = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if (hasNfcFeature) {
			tagPresenceScanner = new TagPresenceScanner(getActivity());
			onNfcFeatureFound();
		}
		try {
			// If this fails, evacuationDao stays null, the lookup query throws inside its catch,
			// and every scan ends in the "chip not found" toast.
			evacuationDao = (EVABaseDaoImpl) mDbHelper.getDao(DbEvacuation.class);
		} catch (Throwable e) {
			LogWrapper.e(TAG, "sql", e);
		}

	}

	public void setDetecting(final boolean detecting) {
		this.detecting = detecting;
	}

	public void applicationEnteredInBackground() {
		// The background flag is set only when the window is not focused.
		if (!isWindowFocused) {
			isAppWentToBackground = true;
		}
	}

	@Override
	public void onStart() {
		applicationWillEnterForeground();
		super.onStart();
	}

	public final void applicationWillEnterForeground() {
		if (isAppWentToBackground) {
			isAppWentToBackground = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		applicationEnteredInBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		// NfcAdapter.getDefaultAdapter can return null even when the feature is reported, so every
		// NFC step is guarded here.
		if (nfcAdapter != null) {
			// With the adapter off, dispatch waits for the adapter-on broadcast handled by
			// nfcStateChangeBroadcastReceiver.
			if (nfcAdapter.isEnabled() && detecting) {
				enableForeground();
			}

			// Refreshes nfcEnabled before the receivers start listening for later changes.
			detectNfcStateChanges();
			startDetectingNfcStateChanges();
			startDetectingTagAbsent();
		}

	}

	/**
	 * Throws IllegalArgumentException when the intent has no tag extra; nfcIntentDetected does not
	 * catch it, so it reaches that method's caller.
	 */
	public byte[] getTagId(final Intent intent) {
		final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			return tag.getId();
		}
		throw new IllegalArgumentException("No tag id");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Any failure here, such as a null eventBus when onActivityCreated never ran, is
			// logged instead of thrown.
			eventBus.unregister(this);
		} catch (Throwable e) {
			LogWrapper.e(TAG, "mEventBus.unregister", e);
		}
	}

	public void onNfcFeatureFound() {
		initializeNfc();
	}

	public void initializeNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

		// From API 31 a pending intent must state its mutability; it is mutable so the system can
		// add the tag extras. The intent reopens the host activity with SINGLE_TOP, so an existing
		// instance receives the tag.
		if (Build.VERSION.SDK_INT >= 31) {
			nfcPendingIntent = PendingIntent.getActivity(getActivity(), 0,
					new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		} else {
			nfcPendingIntent = PendingIntent.getActivity(getActivity(), 0,
					new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
		final IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		final IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		final IntentFilter typeTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		// Catches NDEF, tech and plain tag discoveries; no tech lists are passed to
		// enableForegroundDispatch.
		writeTagFilters = new IntentFilter[] { ndef, tag, typeTech };

		nfcStateChangeBroadcastReceiver = new BroadcastReceiver() {

			/* (non-Javadoc)
			 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
			 */
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The -1 default and the ON/OFF check drop broadcasts with no state and the
				// transitional turning-on/off states.
				final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
				if ((state == NfcAdapter.STATE_ON) || (state == NfcAdapter.STATE_OFF)) {
					final Activity activity = getActivity();
					// Broadcasts that arrive while the fragment is detached are dropped.
					if ((activity != null) && isAdded()) {
						activity.runOnUiThread(new Runnable() {

							/* (non-Javadoc)
							 * @see java.lang.Runnable#run()
							 */
							@Override
							public void run() {
								if (state == NfcAdapter.STATE_ON) {
									if (detecting) {
										enableForeground();
									}
								}
								detectNfcStateChanges();
							}
						});
					}
				}
			}
		};

		nfcTagAbsentBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				nativeTagPresent = false;
			}
		};

	}

	/**
	 * Requires a non-null nfcAdapter; callers reach it only after the null check in onResume or
	 * from a receiver created after the adapter was fetched.
	 */
	public void enableForeground() {
		if (!foreground) {
			nfcAdapter.enableForegroundDispatch(getActivity(), nfcPendingIntent, writeTagFilters, null);
			foreground = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (nfcAdapter != null) {
			// Foreground dispatch is tied to the resumed activity, so it and both receivers are
			// released on every pause.
			disableForeground();
			stopDetectingNfcStateChanges();
			stopDetectingTagAbsent();
		}
	}

	public void detectNfcStateChanges() {
		final boolean nfcEnabled = nfcAdapter.isEnabled();
		if (this.nfcEnabled != nfcEnabled) {
			this.nfcEnabled = nfcEnabled;
		}
	}

	public void disableForeground() {
		if (foreground) {
			nfcAdapter.disableForegroundDispatch(getActivity());
			foreground = false;
		}
	}

	/**
	 * Reads the bytes from last to first and writes each as two lowercase hex digits, e.g. {0x04,
	 * 0xA1, 0x0F} gives "0fa104"; an empty array gives "".
	 */
	public static String getHex(final byte[] data) {
		final StringBuilder token = new StringBuilder();

		for (int i = data.length - 1; i >= 0; i--) {
			final int b = data[i] & 0xFF;

			if (b < 0x10) {
				token.append('0');
			}
			token.append(Integer.toHexString(b));
		}

		return token.toString();
	}

	public void nfcIntentDetected(final Intent intent) {
		if (intent != null) {
			final byte[] id = getTagId(intent);

			final String nfcIDString = getHex(id);
			// Scans are ignored silently once the alarm is stopped or cancelled.
			if ((alarm.currentStatus != DbAlarm.State.STOPPED) && (alarm.currentStatus != DbAlarm.State.CANCELLED)) {
				doNFCScan = true;

				// restartLoader drops any unfinished lookup, so the newest scan wins; the chip id
				// travels in the callbacks object.
				LoaderManager.getInstance(this).restartLoader(LOADER_NFC_ID, null, new NFCCursorLoaderCallbacks(nfcIDString));
			}
		}
	}

	public void startDetectingNfcStateChanges() {
		// From API 33 a receiver registered at runtime must say whether it is exported.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter);
		}
	}

	public void stopDetectingNfcStateChanges() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is only logged.
		try {
			getActivity().unregisterReceiver(nfcStateChangeBroadcastReceiver);
		} catch (final IllegalArgumentException e) {
			LogWrapper.e(TAG, "stopDetectingNfcStateChanges", e);
		}
	}

	public void startDetectingTagAbsent() {
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(nfcTagAbsentBroadcastReceiver, nfcTagAbsentFilter, Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(nfcTagAbsentBroadcastReceiver, nfcTagAbsentFilter);
		}
	}

	public void stopDetectingTagAbsent() {
		try {
			getActivity().unregisterReceiver(nfcTagAbsentBroadcastReceiver);
		} catch (final IllegalArgumentException e) {
			LogWrapper.e(TAG, "stopDetectingTagAbsent", e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final Event.EvacuateViaNFC eventEvacuateViaNFC) {

		//Bring the evacuated etc persons to CHECKED_NFC state
		adapter.clearAllCheckedState(EvacuationListCell.State.CHECKED_NFC);

		// Clearing first leaves the scanned user as the only CHECKED_NFC item, so the list built
		// next holds just that person.
		adapter.checkStateItem(EvacuationListCell.State.CHECKED_NFC, eventEvacuateViaNFC.user);

		final List<DbEvacuation> checkedItems = adapter.getCheckedStateItems(EvacuationListCell.State.CHECKED_NFC);
		// Pass to IN_PROGRESS state, so that the state is refreshed
		adapter.transferState(EvacuationListCell.State.CHECKED_NFC, EvacuationListCell.State.IN_PROGRESS);

		// Changing the state of selected people to evacuated, later only refreshed
		if (isAdded()) {
			// The state change is started only while the fragment is attached, but the adapter
			// marks above are applied either way.
			LoaderManager.getInstance(this).restartLoader(1324235, null,
					new ChangeEvacuationStateLoaderCallbacks(getActivity(), mTas, EvacuationController.PersonsState.EVACUATE, checkedItems));
		}

		LogWrapper.d("EvacuateViaNFC", "change state to" + EvacuationController.PersonsState.EVACUATE);
	}

	@Override
	public List<Pair<UIFilter, String>> getStateFilter() {
		// Returns an empty list while the fragment is detached, because getString needs an
		// attached context.
		final List<Pair<UIFilter, String>> result = new ArrayList<Pair<UIFilter, String>>();

		if (isAdded()) {
			result.add(new Pair<UIFilter, String>(UIFilter.ALL_USERS, getString(R.string.evacuation_list_filter_all)));
			result.add(new Pair<UIFilter, String>(UIFilter.NOT_EVACUATED, getString(R.string.evacuation_list_filter_not_evacuated)));
			result.add(new Pair<UIFilter, String>(UIFilter.EVACUATED, getString(R.string.evacuation_list_evacuated_persons)));
		}

		return result;
	}

	@Override
	public String getSectionString(final DbEvacuation evacuation) {
		String result = null;
		// A status outside the four cases returns null, and a null status throws
		// NullPointerException from the switch.
		switch (evacuation.evacuationStatus) {
		case SELF_EVACUATED:
		case ALREADY_EVACUATED:
			result = getResources().getString(R.string.evacuation_list_evacuated_persons);
			break;
		case MISSED_PERSON:
		case NOT_YET_EVACUATED:
			result = getResources().getString(R.string.evacuation_list_not_evacuated_persons);
		}

		return result;
	}

	@Override
	public int getExpectedTabNumber() {
		int result = EVACUATION_LIST_FRAGMENT_VALUE;
		try {
			// viewRecipients true gives 2, false gives 2 - (2 - 1) = 1; any exception, such as a
			// missing wizard or permission, keeps the default 2.
			result = wizard.getAlarmPermission().viewRecipients
					? EVACUATION_LIST_FRAGMENT_VALUE
					: EVACUATION_LIST_FRAGMENT_VALUE - (EVACUATION_LIST_FRAGMENT_VALUE - 1);
		} catch (final Exception e) {
			LogWrapper.e(TAG, "tabNumber", e);
		}

		return result;
	}

	/**
	 * Handler holding only a weak reference to the activity, so it does not keep the activity from
	 * being collected; it overrides no Handler method.
	 */
	public static class TagPresenceScanner extends Handler {

		public WeakReference<FragmentActivity> activityReference;

		public TagPresenceScanner(final FragmentActivity activity) {
			activityReference = new WeakReference<FragmentActivity>(activity);
		}
	}

	/**
	 * Runs the lookup for one scanned chip id and turns the result into vibration, a toast and,
	 * for a new match, an EvacuateViaNFC event.
	 */
	public class NFCCursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<DbEvacuation> {

		public String chipID;

		public NFCCursorLoaderCallbacks(final String aChipID) {
			chipID = aChipID;
		}

		@Override
		public Loader<DbEvacuation> onCreateLoader(final int id, final Bundle args) {

			return new AsyncTaskLoader<DbEvacuation>(getActivity()) {

				@Override
				public void onStartLoading() {
					super.onStartLoading();
					if (doNFCScan) {
						forceLoad();
					}
				}

				@Override
				public DbEvacuation loadInBackground() {
					try {
						// Matches the chip id as given, upper-cased or lower-cased, against the
						// current alarm's linking id, and takes the first row or null.
						return (DbEvacuation) evacuationDao.queryBuilder().where().eq("origin_ext_id", chipID).or()
								.eq("origin_ext_id", chipID.toUpperCase(Locale.ENGLISH)).or().eq("origin_ext_id", chipID.toLowerCase(Locale.ENGLISH)).and()
								.eq("alarm_id", alarm.getLinkingId()).queryForFirst();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					return null;
				}
			};
		}

		@Override
		public void onLoadFinished(final Loader<DbEvacuation> loader, final DbEvacuation dbEvacuation) {
			// When the fragment is detached nothing runs, and doNFCScan stays true.
			if (getActivity() != null) {
				final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				doNFCScan = false;

				String resultMessage = null;

				if (dbEvacuation != null) {
					// For a match both outcomes set a message, so each gets a 300 ms vibration and
					// a toast below; a miss gets a 1000 ms vibration and its own toast, and
					// resultMessage stays null.
					resultMessage = getString(R.string.success_evacuated, dbEvacuation.firstName, dbEvacuation.lastName);

					if (dbEvacuation.isEvacuated() || dbEvacuation.isStateChangePending) {
						resultMessage = getString(R.string.already_evacuated, dbEvacuation.firstName, dbEvacuation.lastName);
					} else {
						eventBus.post(new Event.EvacuateViaNFC(dbEvacuation));
					}
				} else {
					if (vibrator != null) {
						try {
							vibrator.vibrate(1000);
						} catch (Throwable e) {
							LogWrapper.e(TAG, "vibrate", e);
						}
					}

					Toast.makeText(getActivity(), getString(R.string.nfc_chip_not_found, chipID), Toast.LENGTH_SHORT).show();
				}

				if (!TextUtils.isEmpty(resultMessage)) {
					if (vibrator != null) {
						try {
							vibrator.vibrate(300);
						} catch (Throwable e) {
							LogWrapper.e(TAG, "vibrate", e);
						}
					}

					Toast.makeText(getActivity(), resultMessage, Toast.LENGTH_SHORT).show();
				}

				try {
					// Destroying the finished loader keeps its result from being delivered again
					// on later loader starts.
					LoaderManager.getInstance(EvacuationListFragment.this).destroyLoader(LOADER_NFC_ID);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onLoaderReset(final Loader<DbEvacuation> loader) {
			// nothing todo
		}
	}

	@Override
	public String getClassName() {
		return EvacuationListFragment.class.getName();
	}

	public enum UIFilter {
		ALL_USERS,
		NOT_EVACUATED,
		EVACUATED
	}
}
