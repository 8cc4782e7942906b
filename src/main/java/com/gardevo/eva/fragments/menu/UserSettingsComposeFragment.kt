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
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserSettingsComposeFragment : ComposeBaseFragment() {
    val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("user.settings", Context.MODE_PRIVATE)
    }
    val helper: EVADatabaseHelper by lazy { EVApplication.mInstance.databaseHelper }

    private var fragmentPosition = 0
    private var soundActivated = false
    private var routeMapsInform = false
    private var settingsList: List<DbUserNotificationSettings>? = null
    private var eventBus: EventBus? = EVApplication.mInstance.eventBus
    private var timePicker: TimePickerDialog? = null

    private var alertDialog: AlertDialog? = null

    companion object {
        val TAG: String = UserSettingsComposeFragment::class.java.simpleName

        fun newInstance() = UserSettingsComposeFragment()
    }

    @Composable
    override fun FragmentContent() {
        soundActivated = getLimitSoundFromDatabase()
        routeMapsInform = prefs.getBoolean("route_maps_settings", true)
        
        // remember keeps the list from the first composition, so later changes to settingsList do
        // not rebuild it.
        val weekSettings = remember { getInitialWeekSettings() }
        
        UserSettingsContent(
            soundActivated = soundActivated,
            weekSettings = weekSettings,
            onUpdateSettings = { updatedSettings ->
                persistSettings(updatedSettings, save = true)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with the unregister in onDestroy.
        eventBus?.run {
            register(this@UserSettingsComposeFragment)
            post(Event.UpdateMenuData(getString(R.string.settings_title), "Settings", fragmentPosition))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Until this query fills settingsList, the getters above return the defaults.
            settingsList = helper
                .getDao(DbUserNotificationSettings::class.java)
                .queryForAll()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: Event.GetMenuData) {
        // getString needs the fragment attached, so events arriving while detached are dropped.
        if (isAdded) {
            eventBus?.post(Event.UpdateMenuData(getString(R.string.settings_title), "Settings", fragmentPosition))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventBus?.unregister(this)
        // Dialogs still showing are dismissed so their windows do not outlive the fragment. The
        // field is cleared only when the dialog was showing.
        timePicker?.run {
            if (isShowing) {
                dismiss()
                timePicker = null
            }
        }
        alertDialog?.run {
            if (isShowing) {
                dismiss()
                alertDialog = null
            }
        }
    }

    fun getLimitSoundFromDatabase(): Boolean {
        // A null or empty list reads as false, so the limit counts as off until rows are loaded.
        return settingsList?.firstOrNull()?.limitSound ?: false
    }

    fun getInitialWeekSettings(): List<WeekDaySetting> {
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
            
            // While the limit is off, stored per-day values are ignored and every day shows
            // enabled from 00:00 to 23:59.
            if (!currentLimitSound) {
                WeekDaySetting(label, true, "00:00", "23:59")
            } else {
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
     * Every row is rewritten with the same limitSound, so reading only the first row elsewhere is
     * enough. If limitSound is currently off, true is stored whatever save is; otherwise save is
     * stored.
     */
    fun persistSettings(weekSettings: List<WeekDaySetting>, save: Boolean) {
        val currentLimitSound = getLimitSoundFromDatabase()
        // If it was disabled and now enabled (soundOn == true), the whole array should be stored with limitSound = true
        // If it was enabled and now disabled (soundOn == false), the whole array should be stored with limitSound = false, 
        // and only timings as default (00:00 to 23:59, enabled = true).
        
        val wasEnabled = !currentLimitSound
        val isBecomingEnabled = wasEnabled && save
        val newLimitSoundToStore = if (!currentLimitSound) true else save
        
        LogWrapper.d("UserSettings", "currentLimitSound: $currentLimitSound, soundOn: $save, serverLimitSound: $newLimitSoundToStore")

        // Update local database for each day
        weekSettings.forEachIndexed { index, setting ->
            val day = DbUserNotificationSettings.DayOfWeek.entries[index]
            val entity = helper.getDao(DbUserNotificationSettings::class.java)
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
                // This branch and the final else store the same values. Only save == false resets
                // every day.
                Triple(setting.from, setting.to, setting.isEnabled)
            } else if (!save) {
                // With save false, every day goes back to the whole-day default (enabled, 00:00 to
                // 23:59).
                Triple("00:00", "23:59", true)
            } else {
                Triple(setting.from, setting.to, setting.isEnabled)
            }
            
            val updated = DbUserNotificationSettings().apply {
                this.dayOfWeek = day
                this.from = from
                this.till = till
                this.noMessage = !isDayEnabled
                this.limitSound = newLimitSoundToStore
            }
            
            LogWrapper.d("UserSettings", "Saving to DB - Day: ${day.name}, limitSound: $newLimitSoundToStore, from: $from, till: $till, enabled: $isDayEnabled")
            
            // Reusing the stored id makes the call update the existing row for this day instead of
            // adding a second one.
            if (entity != null) {
                updated.id = entity.id
                helper.createOrUpdateEntityForId(DbUserNotificationSettings::class.java, updated)
            } else {
                helper.createOrUpdateEntityForId(DbUserNotificationSettings::class.java, updated)
            }
        }

        // Send to server
        val postSchedule = NetSetPushSchedule().apply {
            limitSound = newLimitSoundToStore
        }
        
        LogWrapper.d("UserSettings", "Sending to server - limitSound: $newLimitSoundToStore")
        
        weekSettings.forEachIndexed { index, setting ->
            val day = index + 1
            postSchedule.dayList.add(NetPushScheduleDays().apply {
                dayOfWeek = day
                // A disabled day is sent as entireDay = true.
                entireDay = !setting.isEnabled
                // Times must be "HH:MM". For example, "07:30" becomes hour 7, minute 30. Any
                // non-numeric part throws NumberFormatException.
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
        eventBus?.post(Event.PushScheduleEvent(postSchedule))
    }
}
