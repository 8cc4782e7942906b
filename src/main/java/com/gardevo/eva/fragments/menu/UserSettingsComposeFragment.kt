/*
 * Shows and saves a per-weekday notification schedule, where each of the seven days has an enabled
 * flag and an HH:mm from/till window. The fragment reads the DbUserNotificationSettings rows once
 * when its view is created and turns them into a remembered list of WeekDaySetting values for the
 * Compose screen. Every edit made on a row flows back through onSettingsChange into
 * persistSettings, which rewrites each day's row locally and posts the whole schedule as a
 * NetSetPushSchedule on the event bus. Time pickers and their error dialogs are tracked in
 * file-level variables so onDestroy can dismiss any that are still open.
 */
package com.gardevo.eva.fragments.menu

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.application.EVApplication
import com.gardevo.eva.database.EVADatabaseHelper
import com.gardevo.eva.database.model.DbUserNotificationSettings
import com.gardevo.eva.events.Event
import com.gardevo.eva.fragments.ComposeBaseFragment
import com.gardevo.eva.network.model.request.NetPushScheduleDayTime
import com.gardevo.eva.network.model.request.NetPushScheduleDays
import com.gardevo.eva.network.model.request.NetSetPushSchedule
import com.gardevo.eva.utils.LogWrapper
import com.j256.ormlite.dao.Dao
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaToggle
import com.gardevo.eva.ui.compose.utils.safeClickable

class UserSettingsComposeFragment : ComposeBaseFragment() {
    /**
     * Opened lazily because requireContext() only works once the fragment is attached; private
     * mode keeps the file to this app.
     */
    val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("user.settings", Context.MODE_PRIVATE)
    }
    val helper: EVADatabaseHelper by lazy { EVApplication.mInstance.databaseHelper }

    private var fragmentPosition = 0
    private var soundActivated = false
    private var routeMapsInform = false
    /**
     * Snapshot of all rows loaded in onViewCreated, and null until that query has run. It is a
     * plain field, not Compose state, and persistSettings does not reload it, so later reads see
     * the rows as they were at view creation.
     */
    private var settingsList: List<DbUserNotificationSettings>? = null
    /**
     * Taken from the application when the fragment object is constructed; every use below is
     * null-safe.
     */
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    private var timePicker: TimePickerDialog? = null

    private var alertDialog: AlertDialog? = null

    companion object {
        val TAG: String = UserSettingsComposeFragment::class.java.simpleName

        fun newInstance() = UserSettingsComposeFragment()
    }

    @Composable
    override fun FragmentContent() {
        // Stays false while settingsList is null or empty, because getLimitSoundFromDatabase falls
        // back to false.
        soundActivated = getLimitSoundFromDatabase()
        routeMapsInform = prefs.getBoolean("route_maps_settings", true)
        
        // remember builds the list once for this composition. A later change to settingsList does
        // not rebuild it, because settingsList is not observable state.
        val weekSettings = remember { getInitialWeekSettings() }
        
        // Every edit made on the screen persists with save = true, so persistSettings only
        // receives the true case from here.
        UserSettingsContent(
            soundActivated = soundActivated,
            settings = weekSettings,
            onSettingsChange = { updatedSettings ->
                persistSettings(updatedSettings, save = true)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering first lets onEventMainThread receive GetMenuData. The immediate post
        // announces the title and position 0 to event bus subscribers.
        eventBus?.run {
            register(this@UserSettingsComposeFragment)
            post(Event.UpdateMenuData(getString(R.string.settings_title), "Settings", fragmentPosition))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // lifecycleScope cancels this if the view is destroyed first. Its main dispatcher means
        // the blocking queryForAll runs on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            settingsList = helper
                .getDao<Dao<DbUserNotificationSettings, *>, DbUserNotificationSettings>(DbUserNotificationSettings::class.java)
                .queryForAll()
        }
    }

    /**
     * Answers menu-data requests with the same event as onCreate; isAdded guards getString, which
     * needs an attached fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData) {
        if (isAdded) {
            eventBus?.post(Event.UpdateMenuData(getString(R.string.settings_title), "Settings", fragmentPosition))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)
        // The class only assigns these private fields here, so they fall back to the file-level
        // references kept by the dialog helpers.
        timePicker = timePicker ?: shownTimePicker
        alertDialog = alertDialog ?: shownErrorDialog
        // Dismissing fires each dialog's dismiss listener, which clears the matching file-level
        // reference; otherwise an open dialog would outlive the fragment whose context it holds.
        timePicker?.run {
            if (isShowing) {
                dismiss()
                this@UserSettingsComposeFragment.timePicker = null
            }
        }
        alertDialog?.run {
            if (isShowing) {
                dismiss()
                alertDialog = null
            }
        }
    }

    /**
     * Reads limitSound from the first loaded row only; with no rows, or before the load, the
     * answer is false.
     */
    fun getLimitSoundFromDatabase(): Boolean {
        return settingsList?.firstOrNull()?.limitSound ?: false
    }

    /**
     * Builds exactly seven entries, one per DayOfWeek constant in enum order, since the when below
     * has no else and must cover every constant. persistSettings relies on that order, mapping
     * list index i back to entries[i].
     */
    fun getInitialWeekSettings(): List<WeekDaySetting> {
        // If two rows share a day, associateBy keeps the last one.
        val entitiesMap = settingsList?.associateBy { it.dayOfWeek } ?: emptyMap()
        val currentLimitSound = getLimitSoundFromDatabase()
        
        return DbUserNotificationSettings.DayOfWeek.entries.map { day ->
            val entity = entitiesMap[day]
            val label = requireContext().getString(when(day) {
                DbUserNotificationSettings.DayOfWeek.MONDAY -> R.string.settings_monday
                DbUserNotificationSettings.DayOfWeek.TUESDAY -> R.string.settings_tuesday
                DbUserNotificationSettings.DayOfWeek.WEDNESDAY -> R.string.settings_wednesday
                DbUserNotificationSettings.DayOfWeek.THURSDAY -> R.string.settings_thursday
                DbUserNotificationSettings.DayOfWeek.FRIDAY -> R.string.settings_friday
                DbUserNotificationSettings.DayOfWeek.SATURDAY -> R.string.settings_saturday
                DbUserNotificationSettings.DayOfWeek.SUNDAY -> R.string.settings_sunday
            })
            
            // With limitSound false every day is shown enabled for the whole day, whatever is
            // stored; a stored Monday row disabled for 08:00–17:00 still appears as enabled
            // 00:00–23:59.
            if (!currentLimitSound) {
                WeekDaySetting(label, true, "00:00", "23:59")
            } else {
                // Missing rows or fields default to enabled, 00:00–23:59, and noMessage true shows
                // the day as disabled.
                WeekDaySetting(
                    label,
                    !(entity?.noMessage ?: false),
                    entity?.from ?: "00:00",
                    entity?.till ?: "23:59"
                )
            }
        }
    }
    
    /**
     * For each list index i it finds the row for DayOfWeek.entries[i] and writes a fresh entity
     * carrying that row's id, then builds the server request from the same list. The database
     * calls run synchronously on the caller's thread, which for the screen callbacks is the main
     * thread.
     */
    fun persistSettings(weekSettings: List<WeekDaySetting>, save: Boolean) {
        val currentLimitSound = getLimitSoundFromDatabase()
        // If it was disabled and now enabled (soundOn == true), the whole array should be stored with limitSound = true
        // If it was enabled and now disabled (soundOn == false), the whole array should be stored with limitSound = false, 
        // and only timings as default (00:00 to 23:59, enabled = true).
        
        val wasEnabled = !currentLimitSound
        val isBecomingEnabled = wasEnabled && save
        // Worked cases: stored false with save true gives true and the edited times; stored false
        // with save false still gives true but the default times; stored true with save false
        // gives false and default times; stored true with save true gives true and the edited
        // times.
        val newLimitSoundToStore = if (!currentLimitSound) true else save
        
        LogWrapper.d("UserSettings", "currentLimitSound: $currentLimitSound, soundOn: $save, serverLimitSound: $newLimitSoundToStore")

        // Update local database for each day
        weekSettings.forEachIndexed { index, setting ->
            val day = DbUserNotificationSettings.DayOfWeek.entries[index]
            // The row is found by its day_of_week column rather than by id, so an existing row
            // keeps its own id even if it differs from the ordinal.
            val entity = helper.getDao<Dao<DbUserNotificationSettings, *>, DbUserNotificationSettings>(DbUserNotificationSettings::class.java)
                .queryBuilder().where().eq("day_of_week", day).queryForFirst()
            val isWeekday = day in listOf(
                DbUserNotificationSettings.DayOfWeek.MONDAY,
                DbUserNotificationSettings.DayOfWeek.TUESDAY,
                DbUserNotificationSettings.DayOfWeek.WEDNESDAY,
                DbUserNotificationSettings.DayOfWeek.THURSDAY,
                DbUserNotificationSettings.DayOfWeek.FRIDAY
            )
            
            // Determine the times to store
            val (from, till, isDayEnabled) = if (isBecomingEnabled) {
                // The first and last branches yield the same values; only save = false swaps in
                // the full-day defaults.
                Triple(setting.from, setting.to, setting.isEnabled)
            } else if (!save) {
                Triple("00:00", "23:59", true)
            } else {
                Triple(setting.from, setting.to, setting.isEnabled)
            }
            
            // The day's constructor gives a new row its id (the day's ordinal).
            val updated = DbUserNotificationSettings(day).apply {
                this.from = from
                this.till = till
                // noMessage stores the inverse of the enabled flag, matching the inversion in
                // getInitialWeekSettings.
                this.noMessage = !isDayEnabled
                this.limitSound = newLimitSoundToStore
            }
            
            LogWrapper.d("UserSettings", "Saving to DB - Day: ${day.name}, limitSound: $newLimitSoundToStore, from: $from, till: $till, enabled: $isDayEnabled")
            
            // Copying the found row's id makes the write target that existing row rather than the
            // id set by the constructor.
            if (entity != null) {
                updated.id = entity.id
                helper.createOrUpdateEntityForId(DbUserNotificationSettings::class.java, updated)
            } else {
                helper.createOrUpdateEntityForId(DbUserNotificationSettings::class.java, updated)
            }
        }

        // Send to server
        val postSchedule = NetSetPushSchedule().apply {
            // The server gets newLimitSoundToStore but always the times and flags from
            // weekSettings, never the defaults the database may receive.
            limitSound = newLimitSoundToStore
        }
        
        LogWrapper.d("UserSettings", "Sending to server - limitSound: $newLimitSoundToStore")
        
        weekSettings.forEachIndexed { index, setting ->
            val day = index + 1
            // Days are numbered 1 to 7 in DayOfWeek enum order, and entireDay is the inverse of
            // the enabled flag.
            postSchedule.dayList.add(NetPushScheduleDays().apply {
                dayOfWeek = day
                entireDay = !setting.isEnabled
                // HH:mm is split at the colon, so 07:30 becomes hour 7, minute 30; toInt throws if
                // either part is not numeric.
                from = NetPushScheduleDayTime(
                    setting.from.substringBefore(":").toInt(),
                    setting.from.substringAfter(":").toInt()
                )
                to = NetPushScheduleDayTime(
                    setting.to.substringBefore(":").toInt(),
                    setting.to.substringAfter(":").toInt()
                )
            })
        }
        // Delivery goes through the event bus only; nothing here waits for or checks a result.
        eventBus?.post(Event.PushScheduleEvent(postSchedule))
    }
}

/**
 * Owns the editable copy of the week. settings only seeds that state on first composition, so
 * values passed in later are ignored.
 */
@Composable
fun UserSettingsContent(
    soundActivated: Boolean = false,
    settings: List<WeekDaySetting>,
    onSettingsChange: (List<WeekDaySetting>) -> Unit = {}
) {
    // Seeded once and never changed on this screen, so the effect below runs only at first
    // composition.
    val soundActivatedState = remember { mutableStateOf(soundActivated) }
    val weekSettings = remember { mutableStateListOf(*settings.toTypedArray()) }
    val hasUserChanges = remember { mutableStateOf(false) }
    
    // When sound is not activated it resets every day to enabled 00:00–23:59. On that first run
    // hasUserChanges is still false, so opening the screen never triggers a save.
    LaunchedEffect(soundActivatedState.value) {
        weekSettings.forEachIndexed { index, setting ->
            if (!soundActivatedState.value) {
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
                // The heading semantics let screen readers announce this title as a section
                // heading.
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
            // Each callback replaces the item at its index with a copy of the setting captured in
            // this composition, marks the screen as changed and passes a snapshot copy of the
            // whole list, so a single edit saves all seven days.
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
 * Top-level, so only the most recently shown picker and error dialog are remembered, shared by
 * every fragment instance; onDestroy reads them.
 */
private var shownTimePicker: TimePickerDialog? = null
private var shownErrorDialog: AlertDialog? = null

/**
 * Opens a 24-hour picker at the given time, parsed leniently: a missing or non-numeric part
 * becomes 0, so 08 alone opens at 08:00. A rejected choice shows the error and reopens the picker
 * at the original time, repeating until a valid time is picked or the error dialog is closed
 * without OK.
 */
fun showLegacyTimePicker(
    context: Context,
    time: String,
    isValid: (Int, Int) -> Boolean,
    onTimeSet: (hour: Int, minute: Int) -> Unit
) {
    val parts = time.split(":").mapNotNull { it.toIntOrNull() }
    val hour = parts.getOrNull(0) ?: 0
    val minute = parts.getOrNull(1) ?: 0

    val dialog = TimePickerDialog(
        context,
        { _, selectedHour: Int, selectedMinute: Int ->
            if (isValid(selectedHour, selectedMinute)) {
                onTimeSet(selectedHour, selectedMinute)
            } else {
                // The same message is shown whichever field's check failed.
                showError(context, context.getString(R.string.from_time_not_possible)) {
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

    // The identity check keeps a newer picker's reference from being cleared when an older one
    // closes later.
    dialog.setOnDismissListener { if (shownTimePicker === dialog) shownTimePicker = null }
    shownTimePicker = dialog
    dialog.show()
}

/**
 * Only the OK button retries; closing the dialog any other way just drops it.
 */
fun showError(context: Context, message: String, onRetry: () -> Unit) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            onRetry()
        }
        .show()
        .also { shown ->
            shownErrorDialog = shown
            // The listener is attached to the dialog returned by show(), and the identity check
            // works as in showLegacyTimePicker.
            shown.setOnDismissListener { if (shownErrorDialog === shown) shownErrorDialog = null }
        }
}

@Composable
fun TimeField(
    time: String,
    isValid: (Int, Int) -> Boolean,
    onTimeChange: (String) -> Unit
) {
    // Read during composition and captured by the click handler, since showLegacyTimePicker needs
    // a Context outside composition.
    val context = LocalContext.current

    Text(
        text = time,
        modifier = Modifier
            .safeClickable(onClick = {
                showLegacyTimePicker(context, time, isValid) { hour, minute ->
                    val newFrom = String.format("%02d:%02d", hour, minute)
                    // %02d pads both parts, so hour 7 and minute 5 become 07:05, the HH:mm form
                    // that the validators and persistSettings parse.
                    onTimeChange(newFrom)
                }
            })
            .background(EVAlarmTheme.customColors.grey, RoundedCornerShape(4.dp))
            .padding(8.dp)
    )
}

/**
 * Draws one day: the border, icon and text colour follow isEnabled, and the time fields appear
 * only for an enabled day.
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

            if (setting.isEnabled) {
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                        8.dp
                    ),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Text(text = stringResource(R.string.from))
                    // A from time is valid when it is not after the current till time, so equal
                    // times pass: with till 17:00, 17:00 is accepted and 17:01 rejected.
                    TimeField(
                        time = setting.from,
                        isValid = { hour, minute ->
                            val (toHour, toMinute) = setting.to.split(":").map { it.toInt() }
                            hour < toHour || (hour == toHour && minute <= toMinute)
                        },
                        onTimeChange = { selected -> onFromChange(selected) }
                    )
                    Text(text = stringResource(R.string.till))
                    // Mirror check for till, which must not be before from; with from 08:30, 08:29
                    // is rejected. Both checks parse with toInt and throw if the other time is not
                    // in HH:mm form.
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
