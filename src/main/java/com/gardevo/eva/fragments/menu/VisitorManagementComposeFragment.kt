/*
 * Shows one visitor at a time and lets the user check them in or out through the web service
 * calls, with a fragment that owns the data flow and Compose functions that draw it. The fragment
 * keeps a single MutableStateFlow of VisitorUiState. VisitorManagementContent renders that state
 * and reports changes back through callbacks, so every screen change is a write to that flow. A
 * scan opens the host's scan menu; a later ScanResponse event starts a loader that looks the
 * visitor up, and the result comes back as a VisitorResponse event that fills the state. Planned
 * end times are an hour, a minute and a next-day flag, which the two toCalendar helpers turn into
 * dates.
 */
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

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gardevo.eva.database.model.sectors.DbBuildingSector
import com.gardevo.eva.dialogs.ComposeBaseDialog
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaIconButton
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.ui.compose.components.PrimaryButton
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton
import com.gardevo.eva.ui.compose.components.SecondaryButton
import com.gardevo.eva.ui.compose.components.TertiaryButton
import com.gardevo.eva.utils.convertDate
import com.j256.ormlite.dao.Dao
import java.util.Calendar
import java.util.Date

/**
 * Must be attached to an IMenuParent host, and is subscribed to the EventBus from onCreate until
 * onDestroy.
 */
class VisitorManagementComposeFragment : ComposeBaseFragment() {

    /**
     * Set in onAttach from the host context and used only to open the scan menu.
     */
    private var wizard: IMenuParent? = null
    /**
     * Replaced by a new dialog at the start of each check-in or check-out and dismissed when that
     * coroutine ends; onResume and onDestroy also close it.
     */
    private var progressDialog: MyProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    private var dialog: Dialog? = null
    /**
     * Never reassigned in this class, so every UpdateMenuData posted here carries position 0.
     */
    private var fragmentPosition: Int = 0

    /**
     * Every use goes through ?., so without a bus the fragment neither announces its title nor
     * receives scan or visitor events.
     */
    private val eventBus: EventBus? = EVApplication.mInstance.eventBus

    /**
     * Single source of screen state: composables read it through FragmentContent, and every
     * change, including dialog visibility, is written back here as a new copy.
     */
    private val uiState = MutableStateFlow(VisitorUiState())

    /**
     * Day, month and four-digit year followed by 24-hour time; used for visit start and end.
     */
    private val dateFullFormatter = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault())

    /**
     * Date only; used for the briefing and agreement dates.
     */
    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    @Composable
    override fun FragmentContent() {
        // Each new value written to uiState recomposes the content below.
        val sUiState by uiState.collectAsState()

        VisitorManagementContent(
            sUiState,
            dateFormatter,
            dateFullFormatter,
            onScanClick = {
                scan(null)
            },
            onUpdateUiState = {
                uiState.value = it
            },
            onCheckIn = { selectedBuilding, plannedEndTime ->
                uiState.value = uiState.value.copy(showCheckInDialog = false)
                uiState.value.visitor?.let { visitor ->
                    visitor.planedEndTime = plannedEndTime
                    // Map keys are the building names shown in the dropdown, and values are what
                    // the service receives as building id.
                    doCheckIn(visitor, (selectedBuilding?.value as String))
                }
            },
            onCheckOut = {
                checkOutBtn()
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration here is matched by unregister in onDestroy; the post tells the menu host
        // which title to show for this screen.
        eventBus?.let {
            it.register(this)
            it.post(Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement IMenuParent fails at attach time, not later when scan is
        // pressed.
        wizard = context as? IMenuParent
            ?: throw IllegalStateException("Hosting Activity must implement IMenuParent")
    }

    override fun onResume() {
        super.onResume()
        // Covers a progress dialog still shown when the fragment returns to the foreground.
        progressDialog?.hide()
    }

    fun scan(view: View?) {
        wizard?.openVisitorScanMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData) {
        // getString needs an attached fragment, so menu-data requests that arrive after detach are
        // ignored.
        if (!isAdded) return
        try {
            eventBus?.post(Event.UpdateMenuData(getString(R.string.visitor_management_title), "VisitorManagement", fragmentPosition))
        } catch (e: Throwable) {
            LogWrapper.e("Imprint", "Imprint", e)
        }

    }

    /**
     * Checks out the visitor currently in the state. A permanent visitor is reloaded and stays on
     * screen; any other visitor is cleared, which switches the view to EmptyVisitorView.
     */
    private fun checkOutBtn() {

        progressDialog = MyProgressDialog(requireContext()).dialog
        progressDialog?.show()

        viewLifecycleOwner.lifecycleScope.launch {
            // With no visitor in the state, the coroutine only dismisses the dialogs.
            uiState.value.visitor?.let { visitor ->
                val newVisitor = withContext(Dispatchers.IO) {
                    // The check-out call must finish before the reload, so that the reloaded
                    // record already reflects the check-out.
                    WebServicesFactory.getInstance().wsTas.visitorCheckOut(visitor.id)

                    if (visitor.isPermanentVisitor) {
                        WebServicesFactory.getInstance().wsTas.getVisitorByExtID(visitor.externalId)?.visitor
                    } else {
                        null
                    }
                }

                // A null visitor here means either a non-permanent visitor or a permanent one the
                // lookup no longer returns.
                uiState.value = uiState.value.copy(visitor = newVisitor)
            }

            progressDialog?.dismiss()
            dialog?.dismiss()
        }
    }

    /**
     * id is the building id taken from the selected sector entry. The visitor's id and external id
     * are read from the current state, which holds the same visitor that onCheckIn updated.
     */
    private fun doCheckIn(visitor: NetVisitor, id: String) {
        progressDialog = MyProgressDialog(requireContext()).dialog
        progressDialog?.show()

        viewLifecycleOwner.lifecycleScope.launch {
            // Request body: only the building and the planned end time are sent.
            val netVisitor = NetVisitorCheckIn()
            netVisitor.buildingId = id
            netVisitor.planedEndTime = visitor.planedEndTime
            var checkInFailed = false
            val newVisitor = try {
                withContext(Dispatchers.IO) {
                    WebServicesFactory.getInstance().wsTas.visitorCheckIn(uiState.value.visitor?.id, netVisitor)
                    // Reloads the visitor after check-in so the screen shows the server's view of
                    // the check-in.
                    WebServicesFactory.getInstance().wsTas.getVisitorByExtID(uiState.value.visitor?.externalId)?.visitor
                }
            } catch (e: Exception) {
                // Cancellation, for example when the view lifecycle ends, is rethrown so the
                // coroutine stops instead of being reported as a failed check-in.
                if (e is CancellationException) throw e
                Log.e("VisitorManagement", "Check-in error: ${e.message}")
                showToast(getString(R.string.check_in_error))
                // Marks a failed call so the null result below does not also show the expired
                // message; one failure gives one toast.
                checkInFailed = true
                null
            }

            // Three outcomes: a call that throws gives the error toast and keeps the old state; a
            // successful call whose lookup returns null gives the expired toast; a returned
            // visitor replaces the one in the state.
            if (newVisitor == null) {
                if (!checkInFailed) view?.let {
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
        // Unregistering here ends event delivery before the fragment is gone.
        eventBus?.unregister(this)

        // Dismisses each dialog only if it is showing, so no dialog window outlives the fragment.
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
        // Scan results are ignored unless the fragment is both added and visible.
        if (!isAdded || !isVisible) return

        // Restarting loader 55 replaces any load still running for an earlier scan; the callbacks
        // carry this scan's chip id.
        LoaderManager.getInstance(this).restartLoader(55, null, VisitorLoaderCallbacks(event.id))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: Event.VisitorResponse) {
        // Closes both time dialogs so a newly loaded visitor never appears with a dialog left open
        // from the previous one.
        uiState.value = uiState.value.copy(visitor = event.visitor, isLoading = false
            , showEditEndTimeDialog = false, showCheckInDialog = false)
    }

    /**
     * Shows nothing once the view is gone, because the context is taken from the view.
     */
    fun showToast(msg: String) {
        view?.context?.let { context ->
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs one visitor lookup for a scanned chip id on a background loader thread and hands the
     * result to the EventBus.
     */
    private inner class VisitorLoaderCallbacks(private val chipID: String) :
        LoaderManager.LoaderCallbacks<NetVisitor?> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<NetVisitor?> {
            return object : AsyncTaskLoader<NetVisitor?>(requireActivity()) {

                override fun loadInBackground(): NetVisitor? {
                    // Trimming drops leading and trailing characters up to and including space, so
                    // " ABC12\n" is looked up as "ABC12".
                    return BarcodeQRScanDialogFragment.getVisitorByScanID(chipID.trim { it <= ' ' }) as NetVisitor?
                }

                override fun onStartLoading() {
                    super.onStartLoading()
                    // Without forceLoad, starting the loader would not run loadInBackground.
                    forceLoad()
                }

            }
        }

        override fun onLoadFinished(p0: Loader<NetVisitor?>, result: NetVisitor?) {
            // Nothing is shown or posted once the fragment has left its activity.
            if (activity == null) return

            // A deleted visitor is reported the same way as an unknown chip, with the chip id in
            // the message.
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
                // The result goes through the bus to onEventMainThread(Event.VisitorResponse),
                // which is the only place a scan result enters uiState.
                eventBus?.post(Event.VisitorResponse(result))
            }
            try {
                // Destroys loader 55 after each result, so a later scan does not receive a cached
                // earlier result.
                LoaderManager.getInstance(this@VisitorManagementComposeFragment).destroyLoader(55)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        override fun onLoaderReset(p0: Loader<NetVisitor?>) {}
    }

    companion object {
        val TAG = VisitorManagementComposeFragment::class.simpleName

        /**
         * Creates the fragment with no arguments; all state starts empty.
         */
        fun newInstance(): VisitorManagementComposeFragment {
            return VisitorManagementComposeFragment()
        }
    }

}

/**
 * Shown while the state holds no visitor; its only action starts a scan.
 */
@Composable
fun EmptyVisitorView(
    onScanClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(EVAlarmTheme.colors.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.scan_visitor),
                style = EVAlarmTheme.typography.headlineMedium,
                color = EVAlarmTheme.colors.onSurface,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            PrimaryButton(stringResource(R.string.scan), onClick = onScanClick)
        }
    }
}

/**
 * Picks a planned end time as an hour, a minute and a next-day flag. When sectors and an initial
 * entry are given, it also lets the user pick a building. Confirming is possible only while the
 * resulting time lies in the future.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckInTimeDialog(
    initialDateTime: Date,
    nextDay: Boolean,
    onDismiss: () -> Unit,
    onSuccess: (Map.Entry<String, String>?, NetVisitor.PlannedEndTime) -> Unit,
    initialEntry: Map.Entry<String, String>? = null,
    sectors: Map<String, String>? = null
) {
    val context = LocalContext.current
    // Only the hour and minute of initialDateTime reach the picker; its date is replaced by the
    // effect below.
    val timePickerState = rememberTimePickerState(
        initialHour = initialDateTime.hours,
        initialMinute = initialDateTime.minutes,
        is24Hour = true
    )
    var expanded by remember { mutableStateOf(false) }
    // With no initial entry the building section is hidden and onSuccess receives null.
    var selectedEntry by remember { mutableStateOf(initialEntry) }
    // The dialog keeps its own copy of the initial date in state.
    var selectedDateTime by remember { mutableStateOf(initialDateTime.clone() as Date) }
    var isOnNextDay by remember { mutableStateOf(nextDay) }
    // Recomputed only when selectedDateTime changes, because the clock is not a Compose state; an
    // open dialog does not notice time passing on its own.
    val isFutureTime by remember{ derivedStateOf { selectedDateTime.time > System.currentTimeMillis() }}

    ComposeBaseDialog(
        onDismissRequest = onDismiss,
        contentPadding = PaddingValues(12.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            selectedEntry?.let { currentEntry ->
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = stringResource(id = R.string.sector_title_building),
                        style = EVAlarmTheme.typography.bodyLarge
                    )
                    Row(
                        modifier = Modifier.clickable { expanded = true },
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = currentEntry.key,
                            style = EVAlarmTheme.typography.bodyLarge
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_drop_down),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = EVAlarmTheme.colors.onSurface
                        )
                    }
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Choosing an item replaces the selected entry, whose key is shown above
                        // and whose whole entry is passed to onSuccess.
                        sectors?.entries?.forEach { sectorEntry ->
                            DropdownMenuItem(
                                text = { Text(sectorEntry.key) },
                                onClick = { selectedEntry = sectorEntry; expanded = false }
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))
            }
            Text(text = stringResource(R.string.planned_visit_duration))
            Spacer(modifier = Modifier.height(12.dp))
            TimeInput(state = timePickerState)
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = stringResource(id = R.string.on_next_day),
                    style = EVAlarmTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.weight(1f))
                EvaToggle(
                    checked = isOnNextDay,
                    onCheckedChange = { isOnNextDay = it }
                )
            }
            // Shows the error text only while the chosen time is not in the future.
            Text(
                text = if (isFutureTime) "" else stringResource(R.string.time_in_feature),
                color = EVAlarmTheme.colors.onErrorContainer
            )
            Spacer(modifier = Modifier.height(8.dp))

            LaunchedEffect(
                timePickerState.hour,
                timePickerState.minute,
                isOnNextDay
            ) {
                // Today at the picked time, plus a day if toggled. At 14:00, picking 09:00 gives
                // today 09:00, which is past, so check-in is disabled; turning on the toggle gives
                // tomorrow 09:00 and enables it.
                selectedDateTime = timePickerState.toCalendar(isOnNextDay).time
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                TertiaryButton(
                    text = stringResource(R.string.accessibility_cancel),
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                // The button is disabled while the time is past, and the click repeats that check
                // with a toast. On success it sends the selected building and an end time built
                // from the hour, minute and toggle.
                SecondaryButton(
                    text = stringResource(R.string.checkin),
                    onClick = {
                        if (!isFutureTime) Toast.makeText(
                            context,
                            context.getString(R.string.time_in_feature),
                            Toast.LENGTH_LONG
                        ).show()
                        else onSuccess(selectedEntry, NetVisitor.PlannedEndTime(
                            selectedDateTime.hours,
                            selectedDateTime.minutes,
                            isOnNextDay
                        ))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isFutureTime,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * A null value shows the not-available text.
 */
@Composable
fun DetailRow(label: String, value: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            style = EVAlarmTheme.typography.bodyLarge,
            color = EVAlarmTheme.colors.onSurface
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = value ?: stringResource(R.string.not_available),
            style = EVAlarmTheme.typography.bodyLarge,
            color = EVAlarmTheme.colors.onSurface
        )
    }
}

/**
 * Draws one icon and text pair for the contact and vehicle lines.
 */
@Composable
fun InfoRow(iconResId: Int, text: String) {
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = EVAlarmTheme.colors.onSurface
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = text,
            style = EVAlarmTheme.typography.bodyLarge,
            color = EVAlarmTheme.colors.onSurface
        )
    }
}

/**
 * Shows a visitor's details. Its bottom row switches between check-out and check-in according to
 * visitor.checkedIn; all actions go to the callbacks.
 */
@Composable
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun VisitorDetailView(
    visitor: NetVisitor,
    sector: DbBuildingSector?,
    onEditTime: () -> Unit,
    onCheckInClicked: () -> Unit,
    onCheckOut: () -> Unit,
    onScan: () -> Unit,
    dateFormatter: SimpleDateFormat,
    dateFullFormatter: SimpleDateFormat
) {
    val notAvailable = stringResource(R.string.not_available)
    Column(
        modifier = Modifier
            .background(EVAlarmTheme.colors.background)
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 24.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                buildString{
                    // Missing parts become empty strings and the outer trim removes edge spaces,
                    // so a visitor with only a first name shows just that name.
                    append("${visitor.title ?: ""} ")
                    append("${visitor.firstName ?: ""} ${visitor.lastName ?: ""}")
                }.trim(),
                style = EVAlarmTheme.typography.titleLarge,
                color = EVAlarmTheme.colors.onSurface
            )
            // The company line is left out when the company is null, empty or blank.
            if (visitor.company.isNullOrBlank().not())
                Text(
                    visitor.company ?: "",
                    style = EVAlarmTheme.typography.titleLarge,
                    color = EVAlarmTheme.colors.onSurface
                )
        }

        Spacer(modifier = Modifier.height(24.dp))
        InfoRow(R.drawable.phone, visitor.phone ?: notAvailable)
        InfoRow(R.drawable.mobile_solid, visitor.cell ?: notAvailable)
        InfoRow(R.drawable.car, visitor.numberPlate ?: notAvailable)

        Spacer(modifier = Modifier.height(24.dp))
        DetailRow(
            stringResource(R.string.company_contact),
            visitor.companyContact
        )
        DetailRow(
            stringResource(R.string.sector_title_building),
            sector?.name ?: notAvailable
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            stringResource(R.string.visit_duration),
            style = EVAlarmTheme.typography.titleMedium,
            color = EVAlarmTheme.colors.onSurface
        )
        DetailRow(
            stringResource(R.string.from),
            visitor.startTime?.let { convertDate(dateFullFormatter, it) } ?: notAvailable
        )

        // A visitor without a start time shows no end time, even if a planned end is set.
        val plannedEndTime =
            if (visitor.startTime == null) null
            else visitor.planedEndTime

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                stringResource(R.string.till),
                color = EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.bodyLarge
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                plannedEndTime?.let {
                    // The date comes from the visit start, so the end of a visit that began on an
                    // earlier day is shown on that visit's day or the day after.
                    val date = it.toCalendar(visitor.startTime).time
                    convertDate(dateFullFormatter, date)
                } ?: notAvailable,
                color =
                    if (visitor.planedEndTime.toCalendar(visitor.startTime).time.before(Date()) && visitor.startTime != null)
                        EVAlarmTheme.colors.error
                    else EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.bodyLarge,
            )
            // End-time editing is offered only to checked-in visitors.
            if (visitor.checkedIn) {
                Spacer(modifier = Modifier.size(6.dp))
                EvaIconButton(
                    painter = painterResource(id = R.drawable.eva_edit),
                    contentDescription = "",
                    modifier = Modifier.height(40.dp).width(40.dp),
                    onClick = onEditTime
                )
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            stringResource(R.string.safety),
            style = EVAlarmTheme.typography.titleMedium,
            color = EVAlarmTheme.colors.onSurface
        )
        DetailRow(
            stringResource(R.string.safety_briefing),
            visitor.briefingAt?.let { convertDate(dateFormatter, it) } ?: notAvailable
        )
        DetailRow(
            stringResource(R.string.secrecy_agreement),
            visitor.ndaAt?.let { convertDate(dateFormatter, it) } ?: notAvailable
        )
        Spacer(modifier = Modifier.weight(1f))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            val modifier = Modifier.height(IntrinsicSize.Min).weight(1f)
            // A checked-in visitor gets the check-out button and any other gets check-in; scan is
            // always present.
            if (visitor.checkedIn) {
                PrimaryOutlineButton(
                    text = stringResource(R.string.check_out),
                    borderColor = EVAlarmTheme.colors.onErrorContainer,
                    contentColor = EVAlarmTheme.colors.onErrorContainer,
                    modifier = modifier,
                    onClick = onCheckOut,
                )
            } else {
                PrimaryButton(
                    text = stringResource(R.string.checkin),
                    containerColor = Color.hsl(127f,0.41f,0.49f),
                    onClick = onCheckInClicked,
                    modifier = modifier
                )
            }
            PrimaryButton(
                text = stringResource(R.string.scan),
                modifier = Modifier.weight(1f),
                onClick = onScan,
            )
        }
    }
}

/**
 * Resolves hh:mm against the day of start, or today's date without one, adding one day if nextDay
 * is set. 08:30 with nextDay, called on the 5th without a start, gives the 6th at 08:30:00.000.
 */
fun NetVisitor.PlannedEndTime.toCalendar(start: Date? = null): Calendar {
    return Calendar.getInstance().apply {
        // The date comes only from start, or today, and from nextDay. An end hour earlier than the
        // start hour stays on the start's day unless nextDay is set.
        start?.let { time = it }
        set(Calendar.HOUR_OF_DAY, hh)
        set(Calendar.MINUTE, mm)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (nextDay) add(Calendar.DAY_OF_MONTH, 1)
    }
}

/**
 * Today at the picker's hour and minute, with seconds and milliseconds zeroed, plus one day when
 * nextDay is set. Picking 08:30 with nextDay on the 5th gives the 6th at 08:30:00.000.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun TimePickerState.toCalendar(nextDay: Boolean): Calendar {
    return Calendar.getInstance().apply {
        time = Date()
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (nextDay) add(Calendar.DAY_OF_MONTH, 1)
    }
}

/**
 * Connects the state to the screens. It loads the visitor's building sector from the local
 * database, shows the empty or detail view, and opens the check-in or end-time dialog according to
 * the two flags in the state.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
fun VisitorManagementContent(
    uiState: VisitorUiState,
    dateFormatter: SimpleDateFormat,
    dateFullFormatter: SimpleDateFormat,
    onScanClick: () -> Unit,
    onUpdateUiState: (VisitorUiState) -> Unit,
    onCheckIn: (Map.Entry<String, String>?, NetVisitor.PlannedEndTime) -> Unit,
    onCheckOut: () -> Unit
) {
    val visitor = uiState.visitor
    val buildingSector = remember { mutableStateOf<DbBuildingSector?>(null) }
    // Runs again only when the sector id changes; the query runs in the effect's coroutine without
    // switching dispatcher, and a missing id or visitor clears the sector.
    LaunchedEffect(visitor?.visitBuildingSectorID) {
        buildingSector.value = if (visitor == null || visitor.visitBuildingSectorID == null) null
        else EVApplication.mInstance.databaseHelper
            .getDao<Dao<DbBuildingSector, *>, DbBuildingSector>(DbBuildingSector::class.java)
            .queryBuilder()
            .where()
            .eq("id", visitor.visitBuildingSectorID)
            .queryForFirst()
    }
    // The dialogs below are composed only while a visitor exists.
    if (visitor == null) EmptyVisitorView(onScanClick)
    else {
        VisitorDetailView(
            visitor,
            buildingSector.value,
            onEditTime = { onUpdateUiState(uiState.copy(showEditEndTimeDialog = true)) },
            onCheckInClicked = { onUpdateUiState(uiState.copy(showCheckInDialog = true)) },
            onCheckOut = onCheckOut,
            onScan = onScanClick,
            dateFormatter = dateFormatter,
            dateFullFormatter = dateFullFormatter
        )
        if (uiState.showCheckInDialog) {
            val sectorsMap =
                remember { mutableStateOf(mapOf<String, String>()) }
            // Re-read from the database helper on every composition while the dialog is open.
            sectorsMap.value = EVApplication.mInstance.databaseHelper.bsMap
            // Computed once, when the dialog opens: a state written on every composition would
            // recompose without end.
            val selectedDateTime = remember {
                var selectedDateTime = Date()
                // Starts one hour from now, plus one day if the visitor's current planned end is
                // on the next day; the dialog then keeps only the hour and minute.
                selectedDateTime = Date(selectedDateTime.time + (60 * 60 * 1000)) // +1h
                if (visitor.planedEndTime.nextDay) {
                    selectedDateTime = Date(selectedDateTime.time + (24 * 60 * 60 * 1000)) //+1d
                }
                selectedDateTime
            }
            // The initial building is the entry whose name matches the visitor's sector, otherwise
            // the first entry. onCheckIn runs only with a building chosen, so with no sectors a
            // confirm leaves the dialog open.
            CheckInTimeDialog(
                initialDateTime = selectedDateTime,
                nextDay = visitor.planedEndTime.nextDay,
                onDismiss = {
                    onUpdateUiState(
                        uiState.copy(
                            showCheckInDialog = false
                        )
                    )
                },
                onSuccess = { sectorEntry, plannedEndTime ->
                    if (sectorEntry != null)
                        onCheckIn(
                            sectorEntry,
                            plannedEndTime
                        )
                },
                initialEntry = sectorsMap.value.entries.find { it.key == buildingSector.value?.name }
                    ?: sectorsMap.value.entries.firstOrNull(),
                sectors = sectorsMap.value,
            )
        }
        if (uiState.showEditEndTimeDialog) {
            val scope = rememberCoroutineScope()
            // Resolves the current end time against today, so the picker opens on its hour and
            // minute; no sectors are passed, so the building row stays hidden.
            CheckInTimeDialog(
                initialDateTime = visitor.planedEndTime.toCalendar().time,
                nextDay = visitor.planedEndTime.nextDay,
                onDismiss = { onUpdateUiState(uiState.copy(showEditEndTimeDialog = false)) },
                onSuccess = { entry, plannedEndTime ->
                    scope.launch {
                        // Runs in a scope tied to this dialog's place in the composition, so the
                        // work is cancelled if the dialog leaves the composition first.
                        checkInAndRefresh(
                            onUpdateUiState,
                            uiState,
                            visitor,
                            plannedEndTime
                        )
                    }
                }
            )
        }
    }
}
