/*
 * Lists external services with their regex rules and lets the user switch maintenance mode on or
 * off for a whole service or for a single rule. The fragment owns the Compose state (services,
 * rulesMap, the flags and the pending confirmation). ServiceListLoader fills that state through
 * serviceCallback, while MaintenanceContent and MaintenanceAlarmRow only draw it and report
 * toggles back. A toggle first sets confirmationData, which shows a yes/no dialog. Confirming runs
 * maintenanceModeCall, which starts MaintenanceModeLoader and, once it reports, reloads the list
 * so the toggles show the server's statuses.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.gardevo.eva.database.model.DbAlarmType
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.utils.AlarmUtils
import com.j256.ormlite.dao.Dao

class MaintenanceComposeFragment : ComposeBaseFragment() {

    // Data lists
    private val services = mutableStateListOf<NetExternalService>()
    /**
     * Rules keyed by service name, filled only for services whose rule list is non-empty. If two
     * services share a name, the later one's rules replace the earlier one's: two services named
     * "A" with 2 and 3 rules leave rulesMap["A"] holding the 3, and both cards then show those 3
     * rows.
     */
    private val rulesMap = mutableStateMapOf<String, MutableList<NetExternalService.NetRule>>()
    /**
     * Set when the last list load delivered null or an empty list. A list holding only null
     * entries does not count as empty, so it leaves this false with no services to show.
     */
    private var showEmpty by mutableStateOf(false)
    private var showProgress by mutableStateOf(false)
    /**
     * Non-null while a yes/no confirmation is pending. MaintenanceContent draws the dialog from
     * it, and both buttons set it back to null, which removes the dialog on the next
     * recomposition.
     */
    private var confirmationData by mutableStateOf<ConfirmationData?>(null)

    /**
     * Kept so onDestroy can dismiss the failure dialog shown after a mode change that returned
     * false.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Created for each mode change and dismissed when the mode loader reports; onDestroy also
     * dismisses it if it is still showing.
     */
    private var progressDialog: MyProgressDialog? = null
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    private var init = false
    /**
     * Sent as the position in every UpdateMenuData event; nothing in this class changes it from 0.
     */
    private var fragmentPosition = 0
    /**
     * Set to true just before each mode loader start and cleared by
     * MaintenanceModeLoader.loadInBackground. As a result, the loader's onStartLoading forces a
     * load only once per toggle, and a later start of the same loader, such as when the fragment
     * is started again, does not repeat the request.
     */
    var canRun = false

    /**
     * Receives ServiceListLoader results under loader id 12212 and replaces all the list state in
     * one pass, so the screen reflects only the latest server answer.
     */
    private val serviceCallback =
        object : LoaderManager.LoaderCallbacks<List<NetExternalService?>?> {

            override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<NetExternalService?>?> {
                return ServiceListLoader(requireContext())
            }

            override fun onLoadFinished(loader: Loader<List<NetExternalService?>?>, data: List<NetExternalService?>?) {
                try {
                    // Releases the finished loader; reloadList uses restartLoader, so every reload
                    // builds a fresh ServiceListLoader. A failure here is only printed, so the
                    // state update below still runs.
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
                    // Null entries are dropped, so services may end up shorter than data.
                    services.addAll(data.filterNotNull())

                    // Update rules map
                    rulesMap.clear()
                    data.filterNotNull().forEach { service ->
                        val rules = service.rules
                        if (!rules.isNullOrEmpty()) {
                            // Services without rules get no entry here, so their cards show only
                            // the header.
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

    /**
     * Registers for GetMenuData events, announces this screen's menu title and starts the first
     * list load. Because the load starts here, the list is fetched once per fragment creation and
     * afterwards only after a mode change reports back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        reloadList()
    }

    @Composable
    override fun FragmentContent() {
        // Both toggle callbacks only prepare a confirmation; nothing is sent until the user
        // confirms. They differ only in passing the rule, which makes maintenanceModeCall change
        // that one rule instead of the whole service. The message follows the requested state:
        // turning a toggle on asks to activate, turning it off asks to deactivate. Since the
        // toggles' checked values come from the loaded rule statuses, cancelling leaves them
        // unchanged, and a confirmed change appears only after the reload.
        MaintenanceContent(
            services = services,
            rulesMap = rulesMap,
            isNoServiceAssigned = showEmpty,
            isLoading = showProgress,
            confirmationDialog = confirmationData,
            onToggleSection = { service, checked ->
                val messageResId = if (checked) R.string.activate_maintenance_mode
                else R.string.deactivate_maintenance_mode
                confirmationData = ConfirmationData(
                    message = getString(messageResId),
                    onConfirm = {
                        maintenanceModeCall(isChecked = checked, service = service)
                        confirmationData = null
                    },
                    onCancel = { confirmationData = null }
                )
            },
            onToggleRule = { service, rule, checked ->
                val messageResId = if (checked) R.string.activate_maintenance_mode
                else R.string.deactivate_maintenance_mode
                confirmationData = ConfirmationData(
                    message = getString(messageResId),
                    onConfirm = {
                        maintenanceModeCall(isChecked = checked, service = service, newRule = rule)
                        confirmationData = null
                    },
                    onCancel = { confirmationData = null }
                )
            }
        )
    }

    /**
     * Answers a GetMenuData request with the same title, label and position that onCreate sends,
     * but only while the fragment is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.GetMenuData) {
        if (isAdded) {
            try {
                // Any error from getString or the post is logged rather than thrown.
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

    /**
     * Hides, without dismissing, a progress dialog still held when the fragment returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        progressDialog?.hide()
    }

    /**
     * Stops event delivery and dismisses whichever of the two view dialogs is still showing; a
     * dialog that is already closed keeps its reference.
     */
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
     * Sends one maintenance change in the background: with newRule null the whole service is
     * switched, otherwise only that rule, and isChecked true means maintenance on. The result
     * arrives in onLoadFinished, which reports a false result in a dialog and then reloads the
     * list.
     */
    private fun maintenanceModeCall(
        isChecked: Boolean,
        service: NetExternalService,
        newRule: NetExternalService.NetRule? = null
    ) {
        try {
            // If the progress dialog cannot be created or shown, the error is logged and the
            // request still goes ahead.
            progressDialog = MyProgressDialog(requireContext()).dialog
            progressDialog?.show()
        } catch (t: Throwable) {
            LogWrapper.e(TAG, "showDialog", t)
        }

        canRun = true
        // restartLoader drops any earlier loader under this id, so these callbacks, with the
        // service, rule and mode they capture, are the ones used.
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

                    // A null result stops here without destroying the loader or reloading. False
                    // shows the failure dialog before the reload, and true reloads straight away.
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
                        // The finished loader is destroyed and the list reloaded, so the toggles
                        // show the statuses the server now holds.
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

    /**
     * Restarts the list loader under the same id that serviceCallback destroys after each result.
     * Errors from the loader manager are only printed, which leaves the current state in place.
     */
    private fun reloadList() {
        try {
            LoaderManager.getInstance(this).restartLoader(12212, null, serviceCallback)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}

/**
 * Draws the maintenance screen from its parameters alone. Every user action goes back through
 * onToggleSection, onToggleRule or the confirmation's callbacks.
 */
@Composable
fun MaintenanceContent(
    services: List<NetExternalService>,
    rulesMap: Map<String, List<NetExternalService.NetRule>>,
    isNoServiceAssigned: Boolean,
    isLoading: Boolean,
    confirmationDialog: ConfirmationData?,
    onToggleSection: (NetExternalService, Boolean) -> Unit,
    onToggleRule: (NetExternalService, NetExternalService.NetRule, Boolean) -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(EVAlarmTheme.colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Loading takes precedence over the empty message, which takes precedence over the list.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else if (isNoServiceAssigned) {
            Text(
                text = stringResource(R.string.no_espa_configuration),
                modifier = Modifier.fillMaxSize().padding(16.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // LazyColumn requires item keys to be unique, so the position is used as the key,
                // since two services may share the same name.
                services.forEachIndexed { index, service ->
                    item(key = index) {
                        // Section container
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors =
                                CardDefaults.cardColors(
                                    containerColor = EVAlarmTheme.customColors.cardBackground,
                                    contentColor = EVAlarmTheme.colors.onSurface,
                                ),
                            border = BorderStroke(1.dp, EVAlarmTheme.customColors.cardBorder),
                        ) {
                            // The section toggle is on when any of the service's rules has status
                            // "maintenance": with three rules and one of them in maintenance it
                            // shows on, and switching it sends the whole-service change.
                            Column {
                                // ① Header with toggle
                                val sectionToggleState =
                                    service.rules.any {
                                        it.status == "maintenance"
                                    }
                                // Transducer services count as active whatever their isActive flag
                                // says.
                                val isActive =
                                    service.isActive ||
                                        service.type.equals(
                                            "transducer",
                                            ignoreCase = true,
                                        )
                                // Transducer services are labelled with the upper-cased type of
                                // their first handler, or an empty type when it is missing. For
                                // example, a first handler of type "serial" gives "EVABOX -
                                // SERIAL", and no handlers give "EVABOX - ". Other services show
                                // their own type upper-cased.
                                val typeLabel =
                                    if (service.type.equals("transducer", ignoreCase = true)) {
                                        val handlerType =
                                            service.handlers
                                                .getOrNull(0)
                                                ?.asJsonObject
                                                ?.get("type")
                                                ?.asString
                                                ?.uppercase() ?: ""
                                        "EVABOX - $handlerType"
                                    } else {
                                        service.type.uppercase()
                                    }

                                // The badge colour and its text both follow isActive, so
                                // transducers always get the active look.
                                val badgeColor =
                                    if (isActive) {
                                        EVAlarmTheme.customColors.badgeActiveBackground
                                    } else {
                                        EVAlarmTheme.customColors.badgeInactiveBackground
                                    }
                                val headerBackground = EVAlarmTheme.customColors.headerBackground
                                // Header container
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .background(headerBackground)
                                            .padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Left badge with solid color
                                    Box(
                                        modifier =
                                            Modifier
                                                .background(badgeColor, RoundedCornerShape(8.dp))
                                                .padding(horizontal = 8.dp, vertical = 4.dp),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        Text(
                                            text =
                                                stringResource(
                                                    if (isActive) {
                                                        R.string.alarm_state_confirmed
                                                    } else {
                                                        R.string.inactive
                                                    },
                                                ),
                                            color = EVAlarmTheme.customColors.badgeTextColor,
                                            style = EVAlarmTheme.typography.bodyMedium,
                                        )
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    // The weight gives the name column the free width, which
                                    // pushes the toggle to the end of the row.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = service.name.toString(),
                                            style = EVAlarmTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold,
                                        )

                                        // The small upward offset pulls the type label closer to
                                        // the name above it.
                                        Text(
                                            text = "($typeLabel)",
                                            style = EVAlarmTheme.typography.titleMedium,
                                            modifier = Modifier.offset(y = (-2).dp),
                                        )
                                    }

                                    // Reports the requested state only; the checked value stays
                                    // bound to the rule statuses until the list is reloaded.
                                    EvaToggle(
                                        checked = sectionToggleState,
                                        onCheckedChange = {
                                            onToggleSection(service, it)
                                        },
                                    )
                                }

                                // ② Dividers and Rule-like rows
                                rulesMap[service.name]?.forEachIndexed { index, rule ->
                                    if (index > 0) {
                                        // Dividers go only between rule rows, so n rules give n -
                                        // 1 dividers. The rows are looked up in rulesMap by name,
                                        // so services sharing a name show the same rows.
                                        HorizontalDivider(
                                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                            thickness = 1.dp,
                                            color = EVAlarmTheme.customColors.cardBorder,
                                        )
                                    }

                                    // Each rule toggle passes on its own service and rule, so the
                                    // confirmed change patches that single entry.
                                    MaintenanceAlarmRow(
                                        rule = rule,
                                        onToggle = {
                                            onToggleRule(service, rule, it)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        confirmationDialog?.let {
            // onDismissRequest does nothing, so a tap outside or the back button leaves the dialog
            // open until yes or no is chosen.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(onClick = confirmationDialog.onConfirm) { Text(stringResource(R.string.yes)) }
                },
                dismissButton = {
                    TextButton(onClick = confirmationDialog.onCancel) { Text(stringResource(R.string.no)) }
                },
                title = { Text(confirmationDialog.message) },
            )
        }
    }
}

/**
 * One rule row: the alarm type's icon and name, the rule's regex, and a toggle that is on while
 * the rule's status is "maintenance".
 */
@Composable
fun MaintenanceAlarmRow(
    rule: NetExternalService.NetRule,
    onToggle: (Boolean) -> Unit,
) {
    // Queries the database during composition, on every recomposition of the row; an unknown id
    // gives null.
    val alarmType = getAlarmType(rule.alarmTypeId)
    // Without a stored alarm type, the raw alarmTypeId is shown as the name.
    val name = alarmType?.name ?: rule.alarmTypeId

    val context = LocalContext.current
    // Uses the test_blue drawable when there is no alarm type or the type has no icon.
    val iconDrawable =
        alarmType?.icon?.let { icon ->
            AlarmUtils.getAlarmIcon(context, icon)
        } ?: context.getDrawable(R.drawable.test_blue)!!

    val iconSize = 32.dp
    // The icon is drawn into a bitmap at its on-screen pixel size: 32dp at a density of 2.625
    // gives 84 px.
    val iconSizePx = with(LocalDensity.current) { iconSize.roundToPx() }

    // The bitmap is cached per drawable instance and the painter per bitmap, so recompositions
    // that see the same drawable reuse both.
    val iconBitmap =
        remember(iconDrawable) {
            iconDrawable.toBitmap(iconSizePx, iconSizePx)
        }

    val painterImage = remember(iconBitmap) { BitmapPainter(iconBitmap.asImageBitmap()) }

    // Sub-box: rule row
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterImage,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    contentScale = ContentScale.FillBounds,
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = name,
                    style = EVAlarmTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(modifier = Modifier.height(4.dp))
            // A start padding of iconSize + 8dp (40dp) lines the regex texts up under the name,
            // past the icon and the spacer.
            Text(
                text = stringResource(R.string.regex_rule),
                modifier = Modifier.padding(start = iconSize + 8.dp),
                style = EVAlarmTheme.typography.bodyLarge,
            )

            Text(
                text = rule.rule,
                modifier = Modifier.padding(start = iconSize + 8.dp),
                style = EVAlarmTheme.typography.bodyLarge,
            )
        }

        EvaToggle(
            checked = (rule.status == "maintenance"),
            onCheckedChange = onToggle,
        )
    }
}

/**
 * Returns the first DbAlarmType whose id column equals id, read through the app's ORMLite DAO, or
 * null if none matches; the query runs on the calling thread.
 */
fun getAlarmType(id: String): DbAlarmType? =
    EVApplication.mInstance.databaseHelper
        .getDao<Dao<DbAlarmType, *>, DbAlarmType>(DbAlarmType::class.java)
        .queryBuilder()
        .where()
        .eq("id", id)
        .queryForFirst()
