/*
 * Stores in endDate the time of the calendar built from the picked time and the current next-day
 * flag.
 */
package com.gardevo.eva.fragments.menu

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
suspend fun updateCheckInEndDate(
    timePickerState: TimePickerState,
    nextDay: MutableState<Boolean>,
    endDate: MutableState<Date>
) {
    var nextDay1 = nextDay.value
    endDate.value = timePickerState.toCalendar(nextDay1).time
}
