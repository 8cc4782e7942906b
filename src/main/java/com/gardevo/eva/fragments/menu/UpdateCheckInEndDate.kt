package com.gardevo.eva.fragments.menu

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState
import java.util.Date

/**
 * The next-day flag is read first, then combined with the picked time to build the end date.
 */
suspend fun updateCheckInEndDate(
    timePickerState: TimePickerState,
    nextDay: MutableState<Boolean>,
    endDate: MutableState<Date>
) {
    var nextDay1 = checkInTimeDialogNextDay(nextDay)
    setCheckInTimeDialogEndDate(endDate, toCalendar(timePickerState, nextDay1).time)
}
