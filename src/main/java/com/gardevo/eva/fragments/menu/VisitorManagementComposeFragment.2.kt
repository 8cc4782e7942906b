package com.gardevo.eva.fragments.menu

import android.os.Build
import android.widget.Toast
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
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
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.model.sectors.DbBuildingSector
import com.gardevo.eva.dialogs.ComposeBaseDialog
import com.gardevo.eva.network.model.response.user.NetVisitor
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaIconButton
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.ui.compose.components.PrimaryButton
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton
import com.gardevo.eva.ui.compose.components.SecondaryButton
import com.gardevo.eva.ui.compose.components.TertiaryButton
import com.gardevo.eva.utils.convertDate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Placeholder shown when no visitor is loaded; its only action is to start a scan.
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
 * Requires API level 33, like its callers VisitorDetailView and VisitorManagementContent.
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
    // The deprecated Date getters read hour and minute in the device's default time zone.
    val timePickerState = rememberTimePickerState(
        initialHour = initialDateTime.hours,
        initialMinute = initialDateTime.minutes,
        is24Hour = true
    )
    var expanded by remember { mutableStateOf(false) }
    var selectedEntry by remember { mutableStateOf(initialEntry) }
    // A copy, so the dialog state never shares the caller's Date instance.
    var selectedDateTime by remember { mutableStateOf(initialDateTime.clone() as Date) }
    var isOnNextDay by remember { mutableStateOf(nextDay) }
    // Only selectedDateTime is observed here, not the clock. The flag is re-evaluated when the
    // picked time or toggle changes, not just because time passes while the dialog stays open.
    val isFutureTime by remember{ derivedStateOf { selectedDateTime.time > System.currentTimeMillis() }}

    ComposeBaseDialog(
        onDismiss = onDismiss,
        contentPadding = PaddingValues(12.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The building selector is shown only when there is an initial entry. Otherwise
            // onSuccess receives whatever selectedEntry holds, which is null.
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
                        // A null sectors map leaves the dropdown empty.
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
                    isChecked = isOnNextDay,
                    onCheckedChange = { isOnNextDay = it }
                )
            }
            // An empty string keeps the line present when the time is valid.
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
                // Always today's date at the picked time, plus one day if the toggle is on. At
                // 22:00, picking 09:00 gives a past time and check-in is disabled; with the toggle
                // on it gives tomorrow 09:00.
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
                // The button is disabled while the time is not in the future. The click handler
                // checks again before calling onSuccess.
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
 * Label on the left and value on the right. A null value shows the not-available text.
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
 * Icon followed by text. The icon is decorative, so it has no content description.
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
 * Read-only view of one visitor. Every missing field falls back to the not-available text, and the
 * actions are delegated to the callbacks.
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
                    // A null title leaves a leading space, which trim() removes. For example, "
                    // first last" becomes "first last".
                    append("${visitor.title ?: ""} ")
                    append("${visitor.firstName} ${visitor.lastName}")
                }.trim(),
                style = EVAlarmTheme.typography.titleLarge,
                color = EVAlarmTheme.colors.onSurface
            )
            // The company line is omitted when it is null or blank, instead of showing the
            // not-available text.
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

        // Without a start time, no end time is shown, even if planedEndTime holds a value.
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
                    // The date comes from the current day, not from the visit start, so a stored
                    // end time is always shown as today or tomorrow.
                    val date = it.toCalendar().time
                    convertDate(dateFullFormatter, date)
                } ?: notAvailable,
                color =
                    if (visitor.planedEndTime.toCalendar().time.before(Date()) && visitor.startTime != null)
                        EVAlarmTheme.colors.error
                    else EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.bodyLarge,
            )
            // Editing the end time is offered only for checked-in visitors.
            if (visitor.checkedIn) {
                Spacer(modifier = Modifier.size(6.dp))
                EvaIconButton(
                    icon = painterResource(id = R.drawable.eva_edit),
                    accessibilityDescription = "",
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
            // Check-out replaces the check-in button once the visitor is checked in, so only one
            // of the two is ever shown.
            if (visitor.checkedIn) {
                PrimaryOutlineButton(
                    text = stringResource(R.string.check_out),
                    color = EVAlarmTheme.colors.onErrorContainer,
                    textColor = EVAlarmTheme.colors.onErrorContainer,
                    modifier = modifier,
                    onClick = onCheckOut,
                )
            } else {
                PrimaryButton(
                    text = stringResource(R.string.checkin),
                    buttonColor = Color.hsl(127f,0.41f,0.49f),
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
 * Resolves hh:mm against today's date whenever it is called, adding one day if nextDay is set.
 * 08:30 with nextDay, called on the 5th, gives the 6th at 08:30:00.000.
 */
fun NetVisitor.PlannedEndTime.toCalendar(): Calendar {
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hh)
        set(Calendar.MINUTE, mm)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        if (nextDay) add(Calendar.DAY_OF_MONTH, 1)
    }
}

/**
 * Same rule as PlannedEndTime.toCalendar, but reads the picker's current hour and minute. Seconds
 * and milliseconds are zeroed so the comparison with now is minute-exact.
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
 * Switches between the empty view and the detail view, and shows the check-in and edit dialogs
 * according to the flags in uiState.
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
    // Keyed on the sector ID, so the database is queried again only when that ID changes.
    // queryForFirst yields null when no row matches.
    LaunchedEffect(visitor?.visitBuildingSectorID) {
        buildingSector.value = if (visitor == null || visitor.visitBuildingSectorID == null) null
        else EVApplication.mInstance.databaseHelper
            .getDao(DbBuildingSector::class.java)
            .queryBuilder()
            .where()
            .eq("id", visitor.visitBuildingSectorID)
            .queryForFirst()
    }
    // A null visitor always shows the empty view, so neither dialog can appear without a visitor.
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
            // The map keys are sector names; those keys are what the dropdown displays and what
            // gets compared with the building sector's name.
            val sectorsMap =
                remember { mutableStateOf(mapOf<String, String>()) }
            var selectedDateTime by remember { mutableStateOf(Date()) }
            // Only the value from the dialog's first composition counts, because CheckInTimeDialog
            // remembers its initial time. Opened at 14:20, the picker starts at 15:20.
            selectedDateTime = Date(selectedDateTime.time + (60 * 60 * 1000)) // +1h
            sectorsMap.value = EVApplication.mInstance.databaseHelper.bsMap
            if (visitor.planedEndTime.nextDay) {
                // Adding a day changes only the date, not the hour or minute. The dialog rebuilds
                // the date from the picker and its toggle, so the day is really carried by the
                // nextDay argument.
                selectedDateTime = Date(selectedDateTime.time + (24 * 60 * 60 * 1000)) //+1d
            }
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
            // This scope belongs to this branch of the composition and is cancelled when the
            // branch leaves it.
            val scope = rememberCoroutineScope()
            // No sectors are passed, so the selector is hidden and the entry arrives as null. Only
            // the planned end time is edited here.
            CheckInTimeDialog(
                initialDateTime = visitor.planedEndTime.toCalendar().time,
                nextDay = visitor.planedEndTime.nextDay,
                onDismiss = { onUpdateUiState(uiState.copy(showEditEndTimeDialog = false)) },
                onSuccess = { entry, plannedEndTime ->
                    scope.launch {
                        updateVisitorEndTime(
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
