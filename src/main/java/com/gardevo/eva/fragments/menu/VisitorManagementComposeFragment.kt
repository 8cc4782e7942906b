package com.gardevo.eva.fragments.menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.interfaces.IMenuParent
import com.gardevo.eva.network.model.request.NetVisitorCheckIn
import com.gardevo.eva.network.model.response.user.NetVisitor
import com.gardevo.eva.network.webservices.WebServicesFactory
import com.gardevo.eva.utils.LogWrapper
import com.gardevo.eva.utils.MyProgressDialog

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VisitorManagementComposeFragment : ComposeBaseFragment() {

    private var wizard: IMenuParent? = null
    private var progressDialog: MyProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    private var dialog: Dialog? = null
    private var fragmentPosition: Int = 0

    private val eventBus: EventBus? = EVApplication.mInstance.eventBus

    private val uiState = MutableStateFlow(VisitorUiState())

    private val dateFullFormatter = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())

    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    @Composable
    override fun FragmentContent() {
        val sUiState by uiState.collectAsState()

        VisitorManagementContent(
            sUiState,
            dateFormatter,
            dateFullFormatter,
            onScanClick = {
                scan(null)
            },
            onUpdateUi = {
                uiState.value = it
            },
            onCheckInClick = { selectedBuilding, plannedEndTime ->
                uiState.value = uiState.value.copy(showCheckInDialog = false)
                uiState.value.visitor?.let { visitor ->
                    visitor.planedEndTime = plannedEndTime
                    // The selected building value must be a String id, or this cast throws.
                    doCheckIn(visitor, (selectedBuilding.value as String))
                }
            },
            onCheckOutClick = {
                checkOutBtn()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eventBus?.let {
            it.register(this)
            it.post(Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to an activity that does not implement IMenuParent fails at once.
        wizard = context as? IMenuParent
            ?: throw IllegalStateException("Hosting Activity must implement IMenuParent")
    }

    override fun onResume() {
        super.onResume()
        // The dialog is hidden, not dismissed, so onDestroy still dismisses it if it is showing.
        progressDialog?.hide()
    }

    fun scan(view: View?) {
        wizard?.openVisitorScanMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData) {
        if (!isAdded) return
        try {
            // The title is sent again when the host asks for menu data after onCreate.
            eventBus?.post(Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition))
        } catch (e: Throwable) {
            LogWrapper.e("Imprint", "Imprint", e)
        }

    }

    private fun checkOutBtn() {

        progressDialog = MyProgressDialog(requireContext()).dialog
        progressDialog?.show()

        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            uiState.value.visitor?.let { visitor ->
                val newVisitor = withContext(Dispatchers.IO) {
                    WebServicesFactory.getInstance().wsTas.visitorCheckOut(visitor.id)

                    // After check-out, a permanent visitor is loaded again by external id so it
                    // stays on screen. Any other visitor is cleared to null.
                    if (visitor.isPermanentVisitor) {
                        WebServicesFactory.getInstance().wsTas.getVisitorByExtID(visitor.externalId)?.visitor
                    } else {
                        null
                    }
                }

                uiState.value = uiState.value.copy(visitor = newVisitor)
            }

            progressDialog?.dismiss()
            dialog?.dismiss()
        }
    }

    private fun doCheckIn(visitor: NetVisitor, id: String) {
        progressDialog = MyProgressDialog(requireContext()).dialog
        progressDialog?.show()

        viewLifecycleOwner.lifecycleScope.launch {
            val netVisitor = NetVisitorCheckIn()
            netVisitor.buildingId = id
            netVisitor.planedEndTime = visitor.planedEndTime
            val newVisitor = try {
                withContext(Dispatchers.IO) {
                    // Check-in and reload both read the visitor from uiState, not from the visitor
                    // parameter.
                    WebServicesFactory.getInstance().wsTas.visitorCheckIn(uiState.value.visitor?.id, netVisitor)
                    WebServicesFactory.getInstance().wsTas.getVisitorByExtID(uiState.value.visitor?.externalId)?.visitor
                }
            } catch (e: Exception) {
                Log.e("VisitorManagement", "Check-in error: ${e.message}")
                showToast(getString(R.string.check_in_error))
                null
            }

            // A null result comes from a failed call or from a visitor not found by external id.
            if (newVisitor == null) {
                view?.let {
                    showToast(getString(R.string.visitor_management_visitor_expired))
                }
            } else {
                uiState.value = uiState.value.copy(visitor = newVisitor)
            }

            progressDialog?.dismiss()
            dialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This matches the register call in onCreate, so events can still arrive after the view is
        // gone.
        eventBus?.unregister(this)

        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }

        if (alertDialog?.isShowing == true) {
            alertDialog?.dismiss()
        }

        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.ScanResponse) {
        // Scan results are ignored while this fragment is not added or not visible, so a scan made
        // for another screen does not start a lookup here.
        if (!isAdded || !isVisible) return

        // The fixed loader id 55 matches the destroyLoader call in onLoadFinished. Restarting
        // drops any earlier lookup still running, so only the newest scanned id is resolved.
        LoaderManager.getInstance(this).restartLoader(55, null, VisitorLoaderCallbacks(event.id))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.VisitorResponse) {
        uiState.value = uiState.value.copy(visitor = event.visitor, isProcessing = false
            , showCheckOutDialog = false, showCheckInDialog = false)
    }

    fun showToast(msg: String) {
        view?.context?.let { context ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    private inner class VisitorLoaderCallbacks(private val chipID: String) :
        LoaderManager.LoaderCallbacks<NetVisitor?> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<NetVisitor?> {
            return object : AsyncTaskLoader<NetVisitor?>(requireActivity()) {

                override fun loadInBackground(): NetVisitor? {
                    // The trim removes spaces and control characters at both ends of the scanned
                    // id.
                    return BarcodeQRScanDialogFragment.getVisitorByScanID(chipID.trim { it <= ' ' })
                }

                override fun onStartLoading() {
                    super.onStartLoading()
                    // AsyncTaskLoader does not load on its own when started, so forceLoad is
                    // needed or loadInBackground never runs.
                    forceLoad()
                }

            }
        }

        override fun onLoadFinished(p0: Loader<NetVisitor?>, result: NetVisitor?) {
            if (activity == null) return

            if (result == null || result.deleted) {
                activity?.runOnUiThread {

                    val errMsgString = getString(R.string.nfc_chip_not_found, chipID)
                    Toast.makeText(
                        context,
                        errMsgString,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // The visitor goes through the event bus, where the VisitorResponse handler stores
                // it and closes both dialogs.
                eventBus?.post(Event.VisitorResponse(result))
            }
            try {
                // The finished loader is removed so it cannot deliver the same visitor again when
                // the fragment is started again.
                LoaderManager.getInstance(this@VisitorManagementComposeFragment).destroyLoader(55)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        override fun onLoaderReset(p0: Loader<NetVisitor?>) {}
    }

    companion object {
        val TAG = VisitorManagementComposeFragment::class.simpleName

        fun newInstance(): VisitorManagementComposeFragment {
            return VisitorManagementComposeFragment()
        }
    }

}
