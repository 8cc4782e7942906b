package com.gardevo.eva.fragments.menu

import android.app.AlertDialog
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.network.model.response.services.NetExternalService
import com.gardevo.eva.utils.LogWrapper
import com.gardevo.eva.utils.MyProgressDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.collections.filterNotNull

/**
 * Screen listing external services and their regex rules. Each service, or a single rule, can be
 * switched between maintenance and normal status, and every switch asks for confirmation first.
 */
class MaintenanceComposeFragment : ComposeBaseFragment() {

    // Data lists
    private val services = mutableStateListOf<NetExternalService>()
    /**
     * Keyed by service name. Services without rules get no entry, so a later service with the same
     * name replaces the rules of an earlier one.
     */
    private val rulesMap = mutableStateMapOf<String, MutableList<NetExternalService.NetRule>>()
    private var showEmpty by mutableStateOf(false)
    private var showProgress by mutableStateOf(false)
    /**
     * Non-null while a confirmation prompt is open; both confirm and dismiss reset it to null.
     */
    private var confirmationData by mutableStateOf<ConfirmationData?>(null)

    private var alertDialog: AlertDialog? = null
    private var progressDialog: MyProgressDialog? = null
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    private var init = false
    private var fragmentPosition = 0
    /**
     * Set here and cleared by MaintenanceModeLoader in loadInBackground, so each request runs
     * exactly one load. A later onStartLoading, for example when the fragment starts again, finds
     * it false and does not send the change a second time.
     */
    var canRun = false

    private val serviceCallback =
        object : LoaderManager.LoaderCallbacks<List<NetExternalService?>?> {

            override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<NetExternalService?>?> {
                return ServiceListLoader(requireContext())
            }

            // Loader 12212 is destroyed once its result arrives so the list is not redelivered
            // later; reloadList restarts it whenever a fresh fetch is needed.
            override fun onLoadFinished(loader: Loader<List<NetExternalService?>?>, data: List<NetExternalService?>?) {
                try {
                    LoaderManager.getInstance(this@MaintenanceComposeFragment)
                        .destroyLoader(12212)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                showProgress = false

                // Update UI state directly
                if (data.isNullOrEmpty()) {
                    showEmpty = true
                    services.clear()
                    rulesMap.clear()
                } else {
                    showEmpty = false
                    services.clear()
                    // Null entries are dropped from both the list and the rules map.
                    services.addAll(data.filterNotNull())

                    // Update rules map
                    rulesMap.clear()
                    data.filterNotNull().forEach { service ->
                        val rules = service.rules
                        if (!rules.isNullOrEmpty()) {
                            rulesMap[service.name] = rules
                        }
                    }
                }
                init = false
            }

            override fun onLoaderReset(loader: Loader<List<NetExternalService?>?>) {
                // No action needed
            }
        }

    companion object {
        @JvmField
        val TAG: String? = MaintenanceComposeFragment::class.simpleName

        @JvmStatic
        fun newInstance(): MaintenanceComposeFragment = MaintenanceComposeFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title and position are posted once here; onEventMainThread posts them again when
        // asked.
        eventBus?.let {
            it.register(this)
            it.post(
                Event.UpdateMenuData(
                    getString(R.string.maintenance_title),
                    "Maintenance",
                    fragmentPosition
                )
            )
        }
        // Starts the initial fetch of the service list.
        reloadList()
    }

    @Composable
    override fun FragmentContent() {
        MaintenanceContent(
            services = services,
            rulesMap = rulesMap,
            showEmpty = showEmpty,
            showProgress = showProgress,
            confirmationData = confirmationData,
            onServiceToggle = { service, checked ->
                val messageResId = if (checked) R.string.activate_maintenance_mode
                else R.string.deactivate_maintenance_mode
                confirmationData = ConfirmationData(
                    message = getString(messageResId),
                    onConfirm = {
                        maintenanceModeCall(isChecked = checked, service = service)
                        confirmationData = null
                    },
                    onDismiss = { confirmationData = null }
                )
            },
            onRuleToggle = { service, rule, checked ->
                val messageResId = if (checked) R.string.activate_maintenance_mode
                else R.string.deactivate_maintenance_mode
                confirmationData = ConfirmationData(
                    message = getString(messageResId),
                    onConfirm = {
                        maintenanceModeCall(isChecked = checked, service = service, rule = rule)
                        confirmationData = null
                    },
                    onDismiss = { confirmationData = null }
                )
            }
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.GetMenuData) {
        // Skipped while detached, since getString needs an attached context.
        if (isAdded) {
            try {
                eventBus!!.post(
                    Event.UpdateMenuData(
                        getString(R.string.maintenance_title),
                        "Maintenance",
                        fragmentPosition
                    )
                )
            } catch (t: Throwable) {
                LogWrapper.e(TAG, "maintenance_title", t)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        progressDialog?.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)

        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            }
        }

        alertDialog?.let {
            if (it.isShowing) {
                alertDialog?.dismiss()
                alertDialog = null
            }
        }
    }

    /**
     * Shows a progress dialog, then runs MaintenanceModeLoader under id 1122134. With newRule null
     * the whole service is switched; otherwise only that rule. restartLoader discards any earlier
     * request under the same id.
     */
    private fun maintenanceModeCall(
        isChecked: Boolean,
        service: NetExternalService,
        newRule: NetExternalService.NetRule? = null
    ) {
        try {
            progressDialog = MyProgressDialog(requireContext()).dialog
            progressDialog?.show()
        } catch (t: Throwable) {
            LogWrapper.e(TAG, "showDialog", t)
        }

        // Must be set before restartLoader, because the loader checks it in onStartLoading to
        // decide whether to load.
        canRun = true
        LoaderManager.getInstance(this).restartLoader(1122134, null,
            object : LoaderManager.LoaderCallbacks<Boolean?> {

                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Boolean?> {
                    return MaintenanceModeLoader(
                        fragment = this@MaintenanceComposeFragment,
                        newRule = newRule,
                        theService = service,
                        mode = isChecked,
                        context = requireContext()
                    )
                }

                override fun onLoadFinished(loader: Loader<Boolean?>, data: Boolean?) {
                    progressDialog?.dismiss()

                    // A null result leaves the loader and list untouched. False shows an error
                    // dialog. In both the true and false cases the loader is destroyed and the
                    // list reloaded, so the toggles show the server's state rather than the local
                    // choice.
                    data?.let {
                        if (!it) {
                            try {
                                alertDialog = AlertDialog.Builder(context)
                                    .setMessage(requireContext().getString(R.string.heartbeat_request_not_success))
                                    .setPositiveButton(R.string.ok) { dialog, _ ->
                                        dialog?.dismiss()
                                    }
                                    .create()
                                    .also { it.show() }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                        }
                        LoaderManager.getInstance(this@MaintenanceComposeFragment)
                            .destroyLoader(1122134)
                        reloadList()
                    } ?: return
                }

                override fun onLoaderReset(loader: Loader<Boolean?>) {
                    LogWrapper.e(TAG, "onLoaderReset")
                }
            })
    }

    private fun reloadList() {
        try {
            // restartLoader, not initLoader, so a cached result is never redelivered and every
            // call fetches again.
            LoaderManager.getInstance(this).restartLoader(12212, null, serviceCallback)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
