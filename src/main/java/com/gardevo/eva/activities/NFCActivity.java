/*
 * Abstract activity that captures NFC tags while it is in the foreground and reads an ID from
 * MIFARE Ultralight tags for a registered callback. onCreate sets up the adapter, the dispatch
 * intent and the state receiver, but only on devices with the NFC feature. onResume enables
 * foreground dispatch, registers the receiver and processes the current intent once; onPause
 * undoes the dispatch and the registration. A new tag arrives through onNewIntent, which clears
 * intentProcessed so the next onResume hands it to processIntent. processIntent starts an NfcTask
 * that reads the tag off the main thread, trims the value to NfcUtils' pattern, passes it with the
 * tag to the weakly held NfcCallbacks and then schedules the presence scanner.
 */
package com.gardevo.eva.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.gardevo.eva.events.Event;
import com.gardevo.eva.nfc.NfcUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.regex.Matcher;

public abstract class NFCActivity extends BaseActivity {

    public final String TAG = NFCActivity.class.getSimpleName();
    public NfcAdapter nfcAdapter;
    public PendingIntent nfcPendingIntent;
    public TagPresenceScanner tagPresenceScanner;
    /**
     * Gates enableForeground in onResume and in the state receiver; it is set true at each
     * onResume and cleared by processIntent and stopDetecting.
     */
    public boolean detecting = false;
    /**
     * Last adapter enabled state read by detectNfcStateChanges; it is false until the first read
     * and whenever a read fails.
     */
    public boolean nfcEnabled = false;
    /**
     * False means the intent returned by getIntent() has not yet been passed to processIntent;
     * onNewIntent resets it so each delivered intent is processed once.
     */
    public boolean intentProcessed = false;
    public IntentFilter[] writeTagFilters;
    public BroadcastReceiver nfcStateChangeBroadcastReceiver;


    /**
     * Held weakly so this activity does not keep the callback alive; once it has been collected,
     * read results are dropped.
     */
    public WeakReference<NfcCallbacks> mNfcCallbacks;

    /**
     * Shared by all instances; it matches only adapter state change broadcasts.
     */
    public static IntentFilter nfcStateChangeIntentFilter
            = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the device is equipped with NFC support
        PackageManager pm = getPackageManager();
        // Without the NFC feature, nfcAdapter and tagPresenceScanner stay null, and the null
        // checks in onPause and onResume skip all adapter work.
        if (pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            tagPresenceScanner = new TagPresenceScanner();

            initializeNfc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch is turned off while the activity is still in the foreground;
            // this also clears detecting.
            stopDetecting();

            try {
                // Undoes the registration from onResume; the exception, thrown when the receiver
                // is not registered, for example after a failed registration, is only logged.
                unregisterReceiver(nfcStateChangeBroadcastReceiver);
            } catch (IllegalArgumentException t) {
                LogWrapper.e(TAG, "unregisterReceiver", t);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the enabled check so that both enableForeground below and the state receiver
        // see detecting as true.
        setDetecting(true);
        if (nfcAdapter != null) {
            boolean isEnabled;
            try {
                isEnabled = nfcAdapter.isEnabled();
            } catch (Throwable t) {
                LogWrapper.e(TAG, "nfcAdapter.isEnabled()", t);
                isEnabled = false;
            }

            if (isEnabled && detecting) {
                enableForeground();
            }

            detectNfcStateChanges();

            // Registration is paired with the unregister in onPause; a failure is logged and
            // resume continues.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter,
                            Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(nfcStateChangeBroadcastReceiver, nfcStateChangeIntentFilter);
                }
            } catch (IllegalArgumentException t) {
                LogWrapper.e(TAG, "registerReceiver", t);
            }
        }
        // Runs at most once per delivered intent: the launch intent on the first resume, then each
        // intent passed to onNewIntent. processIntent clears detecting, so a state broadcast
        // during this resume does not call enableForeground again.
        if (!intentProcessed) {
            intentProcessed = true;
            processIntent();
        }
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
    }

    public Tag getTag(Intent intent) {
        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    public void initializeNfc() {
        // Returns null when the device has no usable adapter; the later null checks cover that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From API 31 a PendingIntent must declare its mutability; it is mutable because the
        // system adds the tag extras when dispatching to this activity's own class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_MUTABLE);
        } else {
            nfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    0);
        }
        IntentFilter mTagDetection = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter mTargetDetection = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter mTechDetect = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        // Passed to enableForegroundDispatch so that NDEF, tech and generic tag discoveries are
        // all routed to this activity.
        writeTagFilters = new IntentFilter[]{
                mTagDetection,
                mTargetDetection,
                mTechDetect
        };

        nfcStateChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extract the state details:
                final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
                // Only interested in events that signify the enabled state has totally changed and
                // ignore cases where it is transitioning to and from on and off.
                switch (state) {
                    case NfcAdapter.STATE_ON:
                    case NfcAdapter.STATE_OFF:
                        break;
                    default:
                        return;
                }

                // enableForegroundDispatch must run on the main thread, so the update is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a change to fully on re-enables dispatch, and only while detecting
                        // is still true.
                        if (state == NfcAdapter.STATE_ON && detecting) {
                            enableForeground();
                        }
                        detectNfcStateChanges();
                    }
                });
            }
        };
    }

    public void enableForeground() {
        // Requires a non-null nfcAdapter and a resumed activity on the main thread; onResume and
        // the state receiver, the two callers here, both meet this.
        nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, writeTagFilters, null);
    }

    public void detectNfcStateChanges() {
        // A null adapter or a failing call is caught and logged, leaving the state as disabled.
        boolean isEnabled = false;
        try {
            isEnabled = nfcAdapter.isEnabled();
        } catch (Throwable t) {
            LogWrapper.e(TAG, "nfcAdapter.isEnabled()", t);
        }
        if (nfcEnabled != isEnabled) {
            nfcEnabled = isEnabled;
        }
    }

    public void stopDetecting() {
        if (nfcAdapter != null) {
            try {
                // Logged rather than thrown so that onPause completes; detecting is cleared either
                // way.
                nfcAdapter.disableForegroundDispatch(this);
            } catch (Exception e) {
                LogWrapper.e(TAG, "disableForegroundDispatch", e);
            }
        }
        detecting = false;
    }

    public void processIntent() {
        // Clearing detecting first keeps the state receiver from re-enabling dispatch while the
        // tag is handled.
        setDetecting(false);
        Tag tag = getTag(getIntent());
        // Only MIFARE Ultralight tags start a read; any other tag, or an intent with no tag, is
        // ignored.
        if (tag != null && Arrays.asList(tag.getTechList()).contains(MifareUltralight.class.getName())) {
            new NfcTask().execute();
        }
    }

    /**
     * A Handler bound to the looper of the thread that creates it, which is the main thread when
     * created in onCreate.
     */
    public static class TagPresenceScanner extends Handler {

        private TagPresenceScanner() {
        }

        public void resumeDelayed() {
            // Checking for a pending message 0 first keeps repeated calls from stacking: at most
            // one delayed message is queued, due one second after the first call.
            if (!hasMessages(0)) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Marks the new intent as unprocessed and makes it the one getIntent returns, so the
        // following onResume reads its tag.
        intentProcessed = false;
        setIntent(intent);
    }

    /**
     * Reads the tag on a background thread; results land in the tag and resultRfid fields, which
     * onPostExecute forwards.
     */
    public class NfcTask extends AsyncTask<Void, Void, NfcUtils.NfcReadResult> {

        public Tag tag;
        public String resultRfid;

        private NfcTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the read and announces it through mEventBus.
            mEventBus.post(new Event.StartRFIDReading());
        }

        @Override
        public NfcUtils.NfcReadResult doInBackground(Void... params) {
            // Stays SUCCESS when the tag is missing or is not Ultralight, leaving resultRfid null.
            NfcUtils.NfcReadResult res = NfcUtils.NfcReadResult.SUCCESS;

            // Reads the tag from the current intent again, so it reflects the intent at execution
            // time.
            Tag tag = getTag(getIntent());
            this.tag = tag;

            if (tag != null && Arrays.asList(tag.getTechList()).contains(MifareUltralight.class.getName())) {
                resultRfid = NfcUtils.readTag(this.tag);

                if (resultRfid != null) {
                    final Matcher matcher = NfcUtils.findPattern(resultRfid);

                    // check if the read value matches the expected pattern
                    if (matcher.find()) {
                        // Keeps only the first matching substring; when nothing matches, the raw
                        // value stays in resultRfid and the result is FORMAT_INCORRECT.
                        resultRfid = matcher.group();
                    } else {
                        res = NfcUtils.NfcReadResult.FORMAT_INCORRECT;
                    }
                } else {
                    // A null read is reported as an interrupted scan.
                    res = NfcUtils.NfcReadResult.SCAN_INTERRUPTED;
                }
            }
            return res;
        }

        @Override
        public void onPostExecute(NfcUtils.NfcReadResult nfcReadResult) {
            super.onPostExecute(nfcReadResult);
            // The callback receives resultRfid and the tag but not the NfcReadResult, so it sees a
            // raw value on FORMAT_INCORRECT and null on SCAN_INTERRUPTED.
            NfcCallbacks callbacks = mNfcCallbacks != null ? mNfcCallbacks.get() : null;
            if (callbacks != null) {
                callbacks.onNfcIntentDetected(resultRfid, this.tag);
            }
            // Queues the presence scanner's delayed message after each read.
            tagPresenceScanner.resumeDelayed();
        }
    }

    public interface NfcCallbacks {
        void onNfcIntentDetected(String extra, Tag tag);
    }

    public void setNfcCallbacks(NfcCallbacks callbacks) {
        // Replaces any earlier callback; passing null makes get() return null, so nothing is
        // delivered.
        mNfcCallbacks = new WeakReference<>(callbacks);
    }
}
