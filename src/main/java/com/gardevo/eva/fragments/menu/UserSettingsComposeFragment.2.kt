package com.gardevo.eva.fragments.menu

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.ui.compose.utils.safeClickable

@Composable
fun UserSettingsContent(
    soundActivated: Boolean = false,
    settings: List<WeekDaySetting>,
    onSettingsChange: (List<WeekDaySetting>) -> Unit = {}
) {
    val soundActivatedState = remember { mutableStateOf(soundActivated) }
    // The list is copied once and not keyed on settings, so later changes to that parameter are
    // not picked up here; all edits go to this local copy.
    val weekSettings = remember { mutableStateListOf(*settings.toTypedArray()) }
    val hasUserChanges = remember { mutableStateOf(false) }
    
    // Runs on first composition as well. Nothing here writes soundActivatedState after it is
    // created, so this runs once, with the initial value.
    LaunchedEffect(soundActivatedState.value) {
        weekSettings.forEachIndexed { index, setting ->
            if (!soundActivatedState.value) {
                // With sound off, every day is forced on for the whole day, 00:00 to 23:59,
                // whatever was passed in.
                weekSettings[index] = setting.copy(isEnabled = true, from = "00:00", to = "23:59")
            }
        }
        // Call onSettingsChange when sound activation state changes
        if (hasUserChanges.value) {
            onSettingsChange(weekSettings.toList())
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EVAlarmTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp)
    ) {
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp)
                .background(EVAlarmTheme.colors.primary, RoundedCornerShape(12.dp))
                .fillMaxWidth()
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_sound),
                    style = EVAlarmTheme.typography.titleMedium,
                    color = EVAlarmTheme.colors.onPrimary,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() }
                )
            }
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Column {
            // Each callback copies from the setting captured in this pass and reports a snapshot
            // of the whole list, not only the changed day.
            weekSettings.forEachIndexed { index, setting ->
                WeekDaySettingRow(
                    setting = setting,
                    onEnabledChange = { enabled ->
                        weekSettings[index] = setting.copy(isEnabled = enabled)
                        hasUserChanges.value = true
                        // Call onSettingsChange directly when user changes enabled state
                        onSettingsChange(weekSettings.toList())
                    },
                    onFromChange = { newFrom ->
                        weekSettings[index] = setting.copy(from = newFrom)
                        hasUserChanges.value = true
                        // Call onSettingsChange directly when user changes from time
                        onSettingsChange(weekSettings.toList())
                    },
                    onToChange = { newTo ->
                        weekSettings[index] = setting.copy(to = newTo)
                        hasUserChanges.value = true
                        // Call onSettingsChange directly when user changes to time
                        onSettingsChange(weekSettings.toList())
                    }
                )
            }
        }
    }
}

/**
 * Opens a picker in 24-hour mode and passes a selection on only when isValid accepts it. Otherwise
 * it shows an error and offers the picker again.
 */
fun showLegacyTimePicker(
    context: Context,
    time: String,
    isValid: (Int, Int) -> Boolean,
    onTimeSet: (hour: Int, minute: Int) -> Unit
) {
    // Parts that are not numbers are dropped, and missing parts become 0, so "7" opens at 07:00.
    val parts = time.split(":").mapNotNull { it.toIntOrNull() }
    val hour = parts.getOrNull(0) ?: 0
    val minute = parts.getOrNull(1) ?: 0

    val dialog = TimePickerDialog(
        context,
        { _, selectedHour: Int, selectedMinute: Int ->
            if (isValid(selectedHour, selectedMinute)) {
                onTimeSet(selectedHour, selectedMinute)
            } else {
                showError(context, context.getString(R.string.from_time_not_possible)) {
                    // A rejected choice reopens the picker at the time it was first opened with,
                    // not at the rejected selection. Each retry is a new dialog.
                    showLegacyTimePicker(context, time, isValid, onTimeSet)
                }
            }
        },
        hour,
        minute,
        true
    ).apply {
        setTitle(context.getString(R.string.select_time))
    }

    dialog.show()
}

fun showError(context: Context, message: String, onRetry: () -> Unit) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            // The retry runs only from the OK button. Cancelling the dialog closes it without
            // reopening the picker.
            onRetry()
        }
        .show()
}

@Composable
fun TimeField(
    time: String,
    isValid: (Int, Int) -> Boolean,
    onTimeChange: (String) -> Unit
) {
    val context = LocalContext.current

    Text(
        text = time,
        modifier = Modifier
            .safeClickable(onClick = {
                showLegacyTimePicker(context, time, isValid) { hour, minute ->
                    val newFrom = String.format("%02d:%02d", hour, minute)
                    // The value is zero-padded, so 7 and 5 become "07:05", the shape the range
                    // checks split on ':'.
                    onTimeChange(newFrom)
                }
            })
            .background(EVAlarmTheme.customColors.grey, RoundedCornerShape(4.dp))
            .padding(8.dp)
    )
}

/**
 * A single day card. The toggle and the two time fields only report changes through callbacks; the
 * row holds no state of its own.
 */
@Composable
fun WeekDaySettingRow(
    setting: WeekDaySetting,
    onEnabledChange: (Boolean) -> Unit,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = EVAlarmTheme.customColors.cardBackground,
            contentColor = EVAlarmTheme.colors.onSurface,
        ),
        border = BorderStroke(
            1.dp, if (setting.isEnabled) {
                EVAlarmTheme.colors.primary
            } else {
                EVAlarmTheme.customColors.disabled
            }
        )
    ) {
        Column(
            modifier = androidx.compose.ui.Modifier.padding(16.dp)
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The muted icon appears only for disabled days and has an empty content
                // description.
                if (!setting.isEnabled) {
                    Icon(
                        painterResource(R.drawable.icon_muted), "",
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(24.dp),
                        tint = EVAlarmTheme.customColors.disabled,
                    )
                }
                Text(
                    text = setting.dayName,
                    style = EVAlarmTheme.typography.titleLarge,
                    color = if (setting.isEnabled) EVAlarmTheme.colors.onSurface else EVAlarmTheme.customColors.disabled,
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                )
                EvaToggle(
                    checked = setting.isEnabled,
                    onCheckedChange = { onEnabledChange(it) }
                )
            }

            // Time fields are shown only for enabled days. A disabled day keeps its stored times.
            if (setting.isEnabled) {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                        8.dp
                    ),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Text(text = stringResource(R.string.from))
                    // A start time equal to the end time is accepted. For example, with an end of
                    // 17:30, a start of 17:30 passes and 17:31 is rejected. The check expects
                    // setting.to to be "HH:mm" digits, or toInt throws.
                    TimeField(
                        time = setting.from,
                        isValid = { hour, minute ->
                            val (toHour, toMinute) = setting.to.split(":").map { it.toInt() }
                            hour < toHour || (hour == toHour && minute <= toMinute)
                        },
                        onTimeChange = { selected -> onFromChange(selected) }
                    )
                    Text(text = stringResource(R.string.till))
                    // A mirror of the start check: the end may equal the start but not come before
                    // it.
                    TimeField(
                        time = setting.to,
                        isValid = { hour, minute ->
                            val (fromHour, fromMinute) = setting.from.split(":").map { it.toInt() }
                            hour > fromHour || (hour == fromHour && minute >= fromMinute)
                        },
                        onTimeChange = { selected -> onToChange(selected) }
                    )
                }
            }
        }
    }
}
