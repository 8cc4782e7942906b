/*
 * Runs an NFC scan dialog that waits for a tag and reports the result through the application's
 * EventBus. When the device has the NFC feature, onActivityCreated builds the adapter, the pending
 * intent, the dispatch filters and two broadcast receivers. onResume turns on foreground dispatch
 * and registers the receivers, and onPause reverses both, with the foreground flag keeping enable
 * and disable paired. A scanned tag is passed to nfcIntentDetected, which turns the tag ID into
 * hex and either posts it directly or checks it against an expected ID or list, depending on type.
 * Setters such as setType, setResultId and setMessage configure the dialog before or after it is
 * shown.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.events.Event;
import com.gardevo.eva.utils.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class NfcDialog extends DialogFragment implements View.OnClickListener{
	public final String TAG = DialogFragment.class.getSimpleName();
	public EventBus mEventBus;

	public NfcAdapter nfcAdapter;

	/**
	 * Flag used to know if a pending intent has been registered in order to be able to de-register it properly
	 */
	public boolean foreground = false;

	public boolean nfcEnabled = false;

	public BroadcastReceiver nfcStateChangeBroadcastReceiver;

	public BroadcastReceiver nfcTagAbsentBroadcastReceiver;

	/**
	 * IntentFilter for detecting if NFC adapter state has changed
	 */
	public static IntentFilter nfcStateChangeIntentFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

	/**
	 * IntentFilter for when tag goes out of the reading range
	 */
	public static IntentFilter nfcTagAbsentFilter = new IntentFilter("android.nfc.action.TAG_LOST");

	/**
	 * Extra filters to use for the intent
	 */
	public IntentFilter[] writeTagFilters;

	public ViewGroup scanContainer;
	public ViewGroup errorView;
	public ViewGroup nfcCompatible;

	/**
	 * The intent used for foreground scanning
	 */
	public PendingIntent nfcPendingIntent;

	/**
	 * True if the application went into the background while the window was not focused.
	 */
	public static boolean isAppWentToBackground = false;

	public static boolean isWindowFocused = false;

	/**
	 * Set true in onActivityCreated and false in onDismiss; foreground dispatch is only re-enabled
	 * while this is true, so a dismissed dialog does not start capturing tags again when NFC is
	 * switched on.
	 */
	public boolean detecting = false;

	/**
	 * Controls if the tag is present
	 */
	public boolean nativeTagPresent = false;

	public TagPresenceScanner tagPresenceScanner;

	public int type = 0; //o SCAN 1 INCONVENIENT 2=CHECKPOINT
	public TextView report;
	/**
	 * Read only once in initComponents, so it must be set before the view is created to take
	 * effect.
	 */
	public boolean showReport = false;
	public boolean autoScan = false;

	public IDismissListener mListener;

	public String resultID;
	/**
	 * Membership is tested with the lowercase hex string, so entries match only if they are stored
	 * as lowercase strings with no surrounding spaces.
	 */
	public List resultNFCCodeList;
	/**
	 * Holds text from setMessage when it arrives before the views exist; initComponents applies it
	 * and then clears it.
	 */
	public String pendingMessage = null;

	public interface IDismissListener {
		void onDismissDialog();
	}

	/**
	 * The current activity context
	 */
	public FragmentActivity mContext;

	public void setContext(FragmentActivity mContext) {
		this.mContext = mContext;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {

		View myView = inflater.inflate(R.layout.dialog_nfc_scan, container, false);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		initComponents(myView);

		return myView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Detection is on from creation; onResume needs this flag to enable foreground dispatch.
		setDetecting(true);
		//only act when nfc feature available
		if (getActivity().getPackageManager().hasSystemFeature
				(PackageManager.FEATURE_NFC)) {

			// nfcAdapter stays null on devices without the NFC feature, and onResume uses that to
			// show the no-NFC view instead.
			tagPresenceScanner = new TagPresenceScanner(mContext);
			onNfcFeatureFound();
		}

		// The bus is fetched only after onCreateView has already wired the click handlers, which
		// is why they check mEventBus for null.
		mEventBus = EVApplication.mInstance.getEventBus();

	}

	public void setDetecting(boolean detecting) {
		this.detecting = detecting;
	}

	public void applicationEnteredInBackground() {
		// The flags are static, so this state is shared by every instance of the dialog.
		if (isWindowFocused == false) {
			isAppWentToBackground = true;
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void onStart() {
		applicationWillEnterForeground();
		super.onStart();
	}

	/**
	 * Called when the dialog starts, clears the background flag
	 */
	private void applicationWillEnterForeground() {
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
	public void onDestroy() {
		super.onDestroy();
		if(mListener != null) {
			mListener.onDismissDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Eva_Dialog);
	}

	public final void initComponents(View v) {
		((ImageButton) v.findViewById(R.id.button_bar_close)).setOnClickListener(this);
		((TextView) v.findViewById(R.id.title)).setText(getString(R.string.scan_required));


		report = (TextView) v.findViewById(R.id.report);
		report.setPaintFlags(report.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
		report.setVisibility(showReport == true ? View.VISIBLE : View.GONE);

		report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The report link posts the expected resultID with the second flag true and closes
				// the dialog; without a bus, the click does nothing.
				if (mEventBus != null) {
					mEventBus.post(new Event.ScanResponse(resultID,true,autoScan));
					dismissAllowingStateLoss();
				}

			}
		});

		errorView = (ViewGroup) v.findViewById(R.id.result_container);
		scanContainer = (ViewGroup) v.findViewById(R.id.nfc_step_1_layout);
		nfcCompatible = (ViewGroup) v.findViewById(R.id.no_nfc);
		// Applies a message that setMessage stored before the layout was inflated.
		if(pendingMessage != null) {
			((TextView) scanContainer.findViewById(R.id.nfc_msg)).setText(pendingMessage);
			pendingMessage = null;
		}
	}


	@Override
	public void onClick(View v) {
		if (R.id.button_bar_close == v.getId()) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		if (nfcAdapter != null) {

			// Foreground dispatch is requested only when the adapter is on; if NFC is off now, the
			// state-change receiver enables dispatch once STATE_ON arrives.
			if (nfcAdapter.isEnabled() == true && detecting == true) {
				enableForeground();
			}

			// Receivers are registered here and unregistered in onPause, so they are active only
			// while the dialog is resumed.
			detectNfcStateChanges();
			startDetectingNfcStateChanges();
			startDetectingTagAbsent();

		} else {
			// No adapter means no NFC support, so both the scan and error panels are hidden and
			// only the no-NFC panel is shown.
			scanContainer.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			nfcCompatible.setVisibility(View.VISIBLE);
		}
	}

	public byte[] getTagId(Intent intent) {

		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tagFromIntent == null) {

			// Callers of nfcIntentDetected get this exception if the intent has no tag extra; it
			// is not caught there.
			throw new IllegalArgumentException("No tag id");
		}
		return tagFromIntent.getId();
	}

	/**
	 * Sets the tag id that a scanned tag must match
	 */
	public void setResultId(String codigoNFC) {

		resultID = codigoNFC;
	}

	public void setResultCodeList(List nfcCodeList) {

		resultNFCCodeList = nfcCodeList;
	}

	public void setAutoScan(boolean autoScan) {

		this.autoScan = autoScan;
	}

	public void onNfcFeatureFound() {
		initializeNfc();
	}


	public static class TagPresenceScanner extends Handler {

		public WeakReference<Activity> activityReference;
		public TagPresenceScanner(FragmentActivity activity) {
			activityReference = new WeakReference<>(activity);

		}

	}

	/**
	 * Initializes the Nfc scanning support
	 */
	public void initializeNfc() {
		nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());

		// The pending intent targets the host activity's own class with SINGLE_TOP, so tag intents
		// go to the running instance instead of starting a new one.
		if (Build.VERSION.SDK_INT >= 31) {
			//PendingIntent.FLAG_MUTABLE must be explicitly set
			nfcPendingIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(),
					getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		}
		else {
			nfcPendingIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(),
					getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		}

		// Listens for NDEF, tech and plain tag discovery, so any tag type is delivered to the
		// activity.
		writeTagFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
				new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
				new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
		};

		nfcStateChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
				// Transitional states and the -1 default are ignored; only the final on and off
				// states cause work.
				if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
					Activity activity = getActivity();
					// The broadcast can arrive after the fragment is detached, so work is skipped
					// when there is no activity or the fragment is not added.
					if (activity != null && NfcDialog.this.isAdded()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (state == NfcAdapter.STATE_ON) {
									if (NfcDialog.this.detecting) {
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
			public void onReceive(Context context, Intent intent) {
				NfcDialog.this.nativeTagPresent = false;
			}
		};
	}

	/**
	 * Enables foreground scanning for NFC tags
	 */
	public void enableForeground() {

		// The flag stops a double enable; disableForeground clears it so the next onResume can
		// enable again.
		if (!foreground) {
			nfcAdapter.enableForegroundDispatch(getActivity(), nfcPendingIntent, writeTagFilters, null);
			foreground = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume: with no adapter, nothing was registered and there is nothing to undo.
		if (nfcAdapter != null) {
			disableForeground();

			stopDetectingNfcStateChanges();
			stopDetectingTagAbsent();
		}
	}

	/**
	 * Detects changes in NFC state and stores the new state
	 */
	public void detectNfcStateChanges() {
		// Only keeps nfcEnabled in sync with the adapter; this class does not read it elsewhere.
		boolean newNfcEnabledValue = nfcAdapter.isEnabled();
		if (nfcEnabled != newNfcEnabledValue) {
			nfcEnabled = newNfcEnabledValue;
		}
	}

	/**
	 * Disables foreground scanning for NFC tags
	 */
	public void disableForeground() {

		if (foreground) {
			nfcAdapter.disableForegroundDispatch(getActivity());
			foreground = false;
		}
	}

	/**
	 * Reads bytes from last to first and pads each to two lowercase hex digits; for example,
	 * {0x04, 0xA1, 0x0F} gives "0fa104", and an empty array gives "".
	 */
	public static String getHex(byte[] raw)
	{
		final StringBuilder hex = new StringBuilder();
		for (int i = raw.length - 1; i >= 0; --i) {
			int b = raw[i] & 0xff;
			if (b < 0x10)
				hex.append('0');
			hex.append(Integer.toHexString(b));
		}

		return hex.toString();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops later NFC-on broadcasts from re-enabling foreground dispatch for a dialog that is
		// closing.
		setDetecting(false);
	}

	/**
	 * Called when an intent was detected
	 */
	public void nfcIntentDetected(Intent intent) {

		if (intent != null) {
			byte[] tagId = getTagId(intent);
			// The hex string is already lowercase and unpadded, so the later lowercase and trim
			// calls on it change nothing.
			String codigoNFC = getHex(tagId).trim();
			// Types 1 and 2 accept any tag without matching; type 1 posts a ScanResponse and type
			// 2 posts a CheckpointResponse with 1, and both close the dialog.
			if (type == 1) {

				if (mEventBus != null) {
					mEventBus.post(new Event.ScanResponse(codigoNFC, false, autoScan));
				}
				dismissAllowingStateLoss();
			} else if (type == 2) {
				if (mEventBus != null) {
					mEventBus.post(new Event.CheckpointResponse(1, codigoNFC));
				}
				dismissAllowingStateLoss();
			} else {
				if (resultID != null) {
					// Only the expected ID is trimmed; the match ignores case, so "0FA104 "
					// matches scanned "0fa104".
					if (codigoNFC.toLowerCase(Locale.ENGLISH).equals(resultID.trim().toLowerCase(Locale.ENGLISH))) {

						if (mEventBus != null) {
							mEventBus.post(new Event.ScanResponse(codigoNFC, false, autoScan));
						}
						dismissAllowingStateLoss();
					} else {
						scanContainer.setVisibility(View.GONE);
						errorView.setVisibility(View.VISIBLE);

						resetErrorView();
					}
					// When an expected ID is set, the list is never consulted.
					return;
				}

				// If both resultID and the list are null, the scan is ignored and the dialog stays
				// open.
				if (resultNFCCodeList != null) {


					if (resultNFCCodeList.contains(codigoNFC.toLowerCase(Locale.ENGLISH))) {

						if (mEventBus != null) {
							mEventBus.post(new Event.ScanResponse(codigoNFC, false, autoScan));
						}
						dismissAllowingStateLoss();
					} else {

						scanContainer.setVisibility(View.GONE);
						errorView.setVisibility(View.VISIBLE);


						resetErrorView();
					}
				}
			}
		}
	}

	public final void resetErrorView() {

		// Shows the error panel for 5 * 1000 = 5000 ms and then brings back the scan panel; the
		// Handler uses the calling thread's looper, and any exception from the views is logged.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					errorView.setVisibility(View.GONE);
					scanContainer.setVisibility(View.VISIBLE);
				} catch (Exception ex) {
					LogWrapper.e(TAG, "postDelayed", ex);
				}
			}
		}, 5 * 1000);

	}

	public void setOnDismissListener(IDismissListener listener) {
		mListener = listener;
	}

	/**
	 * Registers the receiver for detecting NFC adapter changes
	 */
	public void startDetectingNfcStateChanges() {

		// From API 33 on, registration takes an export flag; here the receivers are exported so
		// system NFC broadcasts can reach them.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter, Context.RECEIVER_EXPORTED);
		}
		else {
			getActivity().registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter);
		}
	}

	/**
	 * Un-registers the receiver for detecting NFC adapter changes
	 */
	public void stopDetectingNfcStateChanges() {
		try {

			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is logged instead of crashing onPause.
			getActivity().unregisterReceiver(nfcStateChangeBroadcastReceiver);
		} catch (IllegalArgumentException ex) {

			LogWrapper.e(TAG, "stopDetectingNfcStateChanges", ex);
		}
	}

	/**
	 * Registers the receiver for detecting when the tag goes out of the range
	 */
	public void startDetectingTagAbsent() {

		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(nfcTagAbsentBroadcastReceiver, nfcTagAbsentFilter, Context.RECEIVER_EXPORTED);
		}
		else {
			getActivity().registerReceiver(nfcTagAbsentBroadcastReceiver, nfcTagAbsentFilter);
		}
	}


	/**
	 * Un-registers the receiver for detecting when the tag goes out of the range
	 */
	public void stopDetectingTagAbsent() {
		try {
			getActivity().unregisterReceiver(nfcTagAbsentBroadcastReceiver);
		} catch (IllegalArgumentException ex) {

			LogWrapper.e(TAG, "stopDetectingTagAbsent", ex);
		}
	}

	public void setMessage(String msg) {
		// Sets the text directly once the layout exists; before that, the text is kept for
		// initComponents.
		if(scanContainer != null) {
			((TextView) scanContainer.findViewById(R.id.nfc_msg)).setText(msg);
		} else {
			pendingMessage = msg;
		}
	}
}
