/*
 * Shows the status of two push channels, Google FCM and the Evalarm tunnel, and lets the user
 * re-register either one or send a test push through both. The two Compose state fields are the
 * shared state. The click handlers move them to Testing or Refresh, and the EventBus subscribers
 * move them to Success or Error, which recomposes ConnectionStatusContent. The fragment registers
 * on the bus in onCreate and must unregister in onDestroy, which also dismisses open dialogs and
 * clears pending test keys. A push test stores one tagged key per channel in the application, asks
 * the server to send each push, waits 10 s and then asks the application to check the tests.
 * Results come back as ReceivePushTest, PushCheckSuccess and PushCheckError events.
 */
package com.gardevo.eva.fragments.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.EVADatabaseHelper
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.network.model.request.NetTestPush
import com.gardevo.eva.network.webservices.WebServicesFactory
import com.gardevo.eva.service.worker.WebSocketWorker
import com.gardevo.eva.utils.EVAUtils
import com.gardevo.eva.utils.LogWrapper
import com.gardevo.eva.utils.MyProgressDialog

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit.RetrofitError
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.PrimaryButton
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton

class ConnectionStatusComposeFragment : ComposeBaseFragment() {
    companion object {
        /**
         * Simple class name, used as the log tag and passed as the caller tag when restarting the
         * WebSocket client service.
         */
        val TAG = ConnectionStatusComposeFragment::class.simpleName

        fun newInstance(): ConnectionStatusComposeFragment {
            return ConnectionStatusComposeFragment()
        }
    }

    /**
     * Holds at most one result dialog. showPushDialog dismisses the previous one before showing a
     * new one, and onDestroy dismisses any that is still showing.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Only hidden in onResume and dismissed in onDestroy if it is showing.
     */
    private var progressDialog: MyProgressDialog? = null

    /**
     * Taken from the application when the fragment is constructed. Most calls go through ?., so a
     * null bus makes those posts and registrations do nothing.
     */
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    /**
     * Used only to read the FCM registration flag. A null helper makes the Google card show
     * offline.
     */
    private var dbHelper: EVADatabaseHelper? = EVApplication.mInstance.databaseHelper


    /**
     * Sent with every UpdateMenuData post together with the title and the "ConnectionStatus" key.
     */
    private var fragmentPosition = 0

    // Push test states shown in the UI
    private var googlePushState by mutableStateOf(PushTestState.Idle)
    /**
     * Both fields are snapshot state, so assigning them from any handler below triggers
     * recomposition of FragmentContent.
     */
    private var evalarmPushState by mutableStateOf(PushTestState.Idle)

    /**
     * googleOnline is true only when there is internet, the database helper exists and the device
     * is registered for FCM. The Evalarm flag comes straight from WebSocketWorker.isConnected.
     */
    @Composable
    override fun FragmentContent() {
        ConnectionStatusContent(googleLastPush = EVApplication.mInstance.lastGooglePushDate,
            evalarmLastPush = EVApplication.mInstance.lastEvalarmPushDate,
            googleOnline = EVApplication.mInstance.hasInternetConnection() && dbHelper != null && dbHelper!!.isDeviceRegisteredForFCM,
            evalarmOnline = WebSocketWorker.isConnected,
            googleState = googlePushState,
            evalarmState = evalarmPushState,
            onPushTestClick = { pushTestBtn() },
            onGooglePushCheck = { refreshGoogle() },
            onEvalarmPushCheck = { refreshEvalarm() }
        )
    }

    /**
     * Registers before posting, so the GetMenuData replies handled below can reach this fragment
     * from the start. This registration is paired with the unregister in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventBus?.register(this)
        eventBus?.post(
            Event.UpdateMenuData(
                getString(R.string.connection_status),
                "ConnectionStatus",
                fragmentPosition
            )
        )
    }

    /**
     * Hides a progress dialog left showing when the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        progressDialog?.hide()
    }

    // Observe menu data changes via EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData?) {
        // getString needs an attached fragment, so requests that arrive while detached are
        // ignored. Any failure while posting is only logged.
        if (isAdded) {
            try {
                eventBus?.post(
                    Event.UpdateMenuData(
                        getString(R.string.connection_status),
                        "ConnectionStatus",
                        fragmentPosition
                    )
                )
            } catch (e: Throwable) {
                LogWrapper.e(TAG, "updateProfile", e)
            }
        }
    }

    // Refresh Google FCM registration
    private fun refreshGoogle() {
        // Does nothing in demo mode. Otherwise the Google card stays in Refresh, with a spinning,
        // disabled check button, until a Success event for FCM or a new push test changes it.
        // PushCheckError only touches Testing states.
        if (!EVApplication.mInstance.isDemo) {
            googlePushState = PushTestState.Refresh

            eventBus?.post(Event.RequestRegisterFCMGoogle())
        }
    }

    // Refresh Evalarm tunnel connection
    private fun refreshEvalarm() {
        // Does nothing in demo mode. Otherwise it marks the Evalarm card as Refresh and restarts
        // the WebSocket client service. The state changes later only through a tunnel Success
        // event or a new push test.
        if (!EVApplication.mInstance.isDemo) {
            evalarmPushState = PushTestState.Refresh

            EVApplication.mInstance.statWebSocketClientService(TAG)
        }
    }

    // Push test functionality - sends test push via Google FCM and Evalarm
    private fun pushTestBtn() {
        // Without internet, or in demo mode, the click does nothing and both cards keep their
        // states.
        if (!EVApplication.mInstance.isDemo && EVApplication.mInstance.hasInternetConnection()) {
            googlePushState = PushTestState.Testing
            evalarmPushState = PushTestState.Testing

            // Runs in the view lifecycle scope, so destroying the view cancels the coroutine,
            // including during the 10 s wait, and checkPushTests is then never called.
            viewLifecycleOwner.lifecycleScope.launch {
                // The bare 15-character key goes to the server, while the list entry gets a
                // ":GOOGLE" suffix so both channels' keys can sit in the same list.
                val randomKey = EVAUtils.generateKey(15)
                EVApplication.mInstance.addPushTestKey("$randomKey:GOOGLE")

                try {
                    // If wsTas is null, no request is made but the key stays in the pending list
                    // for checkPushTests.
                    WebServicesFactory.getInstance().wsTas?.sendTestPushFCM(
                        NetTestPush(
                            randomKey
                        )
                    )
                } catch (retrofitError: RetrofitError) {
                    // Only an HTTP 422 response removes the key and marks FCM as failed. Any other
                    // RetrofitError is caught here without any action, so its key stays pending.
                    if (retrofitError.response != null && retrofitError.response.status == 422) {
                        LogWrapper.e(
                            TAG,
                            "RetrofitError, cannot send test push",
                            retrofitError
                        )
                        EVApplication.mInstance
                            .removeKeyFromPushTestList("$randomKey:GOOGLE")
                        showPushError(
                            PushType.FCM
                        )
                    }
                }


                // The tunnel test uses its own key and is sent even when the FCM request failed.
                // For example, a 422 on FCM still leads to a tunnel request with a fresh key.
                val randomKey2 = EVAUtils.generateKey(15)
                EVApplication.mInstance.addPushTestKey("$randomKey2:EVALARM")

                try {
                    WebServicesFactory.getInstance().wsTas?.sendTestPushTunnel(
                        NetTestPush(
                            randomKey2
                        )
                    )
                } catch (retrofitError: RetrofitError) {
                    // Same 422 rule as for FCM, but nothing is logged here.
                    if (retrofitError.response != null && retrofitError.response.status == 422) {
                        EVApplication.mInstance
                            .removeKeyFromPushTestList("$randomKey2:EVALARM")
                        showPushError(
                            PushType.TUNNEL
                        )
                    }
                }


                // Give the test pushes time to arrive before evaluating them
                delay(10000)
                // Runs once, 10 s after both requests. Keys removed after a 422 are no longer in
                // the list at this point.
                EVApplication.mInstance.checkPushTests()

            }
        }
    }

    /**
     * Posts to the UI thread. FCM sets Error and posts a new FCM registration request. TUNNEL sets
     * Error and then calls refreshEvalarm, which outside demo mode overwrites it with Refresh, so
     * the card shows the spinner instead of the error icon. requireActivity throws when detached;
     * the outer catch logs that.
     */
    private fun showPushError(type: PushType) {
        try {
            requireActivity().runOnUiThread {
                try {
                    when (type) {
                        PushType.FCM -> {
                            googlePushState = PushTestState.Error

                            eventBus!!.post(Event.RequestRegisterFCMGoogle())
                        }

                        PushType.TUNNEL -> {
                            evalarmPushState = PushTestState.Error
                            refreshEvalarm()
                        }
                    }
                } catch (e: Throwable) {
                    LogWrapper.e(TAG, "showPushError", e)
                }
            }
        } catch (e: Throwable) {
            LogWrapper.e(TAG, "showPushError", e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.ReceivePushTest) {
        if (isAdded) {
            try {
                requireActivity().runOnUiThread {
                    try {
                        updatePushTest(event.pushVia)
                    } catch (e: Throwable) {
                        LogWrapper.e(TAG, "updateProfile", e)
                    }
                }
            } catch (e: Throwable) {
                LogWrapper.e(TAG, "updateProfile", e)
            }
        }
    }

    /**
     * "FCM" marks Google as successful and "WSS" marks Evalarm. Any other value changes nothing
     * and shows no dialog.
     */
    private fun updatePushTest(pushVia: String) {
        if (pushVia == "FCM") {
            googlePushState = PushTestState.Success

            showPushDialog(
                getString(R.string.google_push),
                getString(R.string.push_received)
            )
        } else if (pushVia == "WSS") {

            evalarmPushState = PushTestState.Success
            showPushDialog(
                getString(R.string.evalarm_push),
                getString(R.string.push_received)
            )

        }
    }

    /**
     * Unregistering first stops bus events from reaching a destroyed fragment. Dialogs are
     * dismissed and the fields cleared only if they are still showing. The application's pending
     * test keys are reset when the list is non-empty, and a failure there is only printed.
     */
    override fun onDestroy() {
        super.onDestroy()

        eventBus?.unregister(this)

        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
            progressDialog = null
        }

        if (alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
            alertDialog = null
        }

        try {
            if (EVApplication.mInstance.pushTestKeyList.size != 0) {
                EVApplication.mInstance.resetTestPushKeyList()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    /**
     * Resolves the raw resource named "update" by name at runtime and plays it as a ringtone
     * through an android.resource URI. Any failure, such as a null ringtone, is caught and logged.
     */
    private fun playPushSound() {
        try {
            val name = "update"
            val soundId = requireContext().resources.getIdentifier(
                name,
                "raw",
                requireContext().packageName
            )
            val sound = Uri.parse("android.resource://" + requireContext().packageName + "/" + soundId)

            val r = RingtoneManager.getRingtone(context, sound)
            r.play()
        } catch (e: Throwable) {
            LogWrapper.e(TAG, "playsound", e)
        }
    }

    /**
     * Returns silently when the fragment is not attached. Otherwise the sound plays before the
     * dialog appears. Dismissing the previous dialog fires that dialog's own dismiss listener, so
     * its callback runs before the new dialog opens.
     */
    private fun showPushDialog(title: String, message: String, function: () -> Unit = {}) {
        val activity = getActivity()

        if (!isAdded || activity == null) {
            return
        }

        playPushSound()

        try {
            alertDialog?.dismiss()
            alertDialog = AlertDialog.Builder(
                activity,
            )
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok
                ) { _: DialogInterface?, _: Int ->
                    if (alertDialog != null) {
                        alertDialog!!.dismiss()
                        alertDialog = null
                    }
                }
                .setOnDismissListener { function() }
                .show()
        } catch (e: Throwable) {
            LogWrapper.e(TAG, "showDialog", e)
        }
    }


    /**
     * Shared by the success and error handlers, so only one result dialog shows at a time. It is
     * reset when the result dialog is dismissed.
     */
    private var pushSuccessHandled = false

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.PushCheckSuccess) {
        if (isAdded) {
            // Update icon state immediately
            when (event.type) {
                PushType.FCM -> googlePushState = PushTestState.Success
                PushType.TUNNEL -> evalarmPushState = PushTestState.Success
            }

            // Only handle the dialog display once (on first success)
            if (!pushSuccessHandled) {
                pushSuccessHandled = true
                requireActivity().runOnUiThread {
                    showPushDialog(
                        getString(R.string.connection_status_push_id_check_success_titel),
                        getString(R.string.connection_status_push_id_check_success_message),
                        function = { pushSuccessHandled = false } // Reset after dialog dismissed
                    )

                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.PushCheckError) {
        if (isAdded) {
            if (googlePushState == PushTestState.Testing) googlePushState = PushTestState.Error
            if (evalarmPushState == PushTestState.Testing) evalarmPushState = PushTestState.Error
            // Only show dialog once if multiple errors occur
            if (!pushSuccessHandled) {
                pushSuccessHandled = true
                requireActivity().runOnUiThread {
                    showPushDialog(
                        getString(R.string.connection_status_push_id_check_error_titel),
                        getString(R.string.connection_status_push_id_check_error_message),
                        function = { pushSuccessHandled = false } // Reset after dialog dismissed
                    )
                }
            }
        }
    }

}

/**
 * Idle is the start state, Testing lasts through a push test, and Refresh lasts through
 * re-registration or reconnection. Success and Error are the only states that show an icon.
 */
enum class PushTestState {
    Idle,
    Testing,
    Refresh,
    Error,
    Success
}

/**
 * Stateless: it renders only the values and callbacks it is given. A null last-push date is shown
 * as a dash. The test button spins while either channel is Testing.
 */
@Composable
fun ConnectionStatusContent(modifier: Modifier = Modifier,
                            googleLastPush: String?, evalarmLastPush: String?,
                            googleOnline: Boolean, evalarmOnline: Boolean,
                            googleState: PushTestState, evalarmState: PushTestState,
                            onPushTestClick: () -> Unit, onGooglePushCheck: () -> Unit,
                            onEvalarmPushCheck: () -> Unit,
) {
    Column(
        modifier = modifier
            .background(EVAlarmTheme.colors.background)
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PushServiceCard(
            stringResource(R.string.google_push),
            googleLastPush ?: "–", googleOnline, googleState, onGooglePushCheck
        )

        PushServiceCard(
            stringResource(R.string.evalarm_push),
            evalarmLastPush ?: "–", evalarmOnline, evalarmState, onEvalarmPushCheck
        )

        PrimaryOutlineButton(
            stringResource(R.string.push_test),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            loading = (googleState == PushTestState.Testing || evalarmState == PushTestState.Testing),
            onClick = onPushTestClick
        )
    }
}

/**
 * The check button spins only in Refresh and is disabled in both Testing and Refresh. For example,
 * in Testing it is greyed out but not spinning.
 */
@Composable
fun PushServiceCard(
    title: String,
    lastPush: String,
    online: Boolean,
    state: PushTestState,
    onCheck: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                EVAlarmTheme.colors.secondaryContainer,
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) takes the remaining row width, which keeps the status icon at the right
            // edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {

                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    stringResource(R.string.last_push_notification, lastPush),
                    style = MaterialTheme.typography.bodyLarge
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        stringResource(R.string.status),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Online is shown in the success colour and offline in the error colour, each
                    // 4 dp after the status label.
                    if (online) {
                        Text(
                            stringResource(R.string.online), modifier = Modifier.padding(start = 4.dp),
                            color = EVAlarmTheme.customColors.onSuccess,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    } else {
                        Text(
                            stringResource(R.string.offline), modifier = Modifier.padding(start = 4.dp),
                            color = EVAlarmTheme.colors.error,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }


            PushTestStatusImage(state)
        }


        PrimaryButton(
            stringResource(R.string.push_check), modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            loading = state == PushTestState.Refresh, enabled = (state != PushTestState.Testing && state != PushTestState.Refresh), onClick = onCheck
        )
    }
}

/**
 * Idle, Testing and Refresh render nothing. The icons have an empty content description.
 */
@Composable
fun PushTestStatusImage(state: PushTestState) {
    when (state) {
        PushTestState.Success -> Image(
            painter = painterResource(R.drawable.ic_no_alarm),
            contentDescription = "",
            modifier = Modifier.size(24.dp)
        )

        PushTestState.Error -> Image(
            painter = painterResource(R.drawable.push_error_icon),
            contentDescription = "",
            modifier = Modifier.size(24.dp)
        )

        else -> {}
    }
}
