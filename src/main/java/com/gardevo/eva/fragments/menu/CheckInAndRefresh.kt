/*
 * Checks a visitor in off the main thread, then publishes a copy of the UI state holding the
 * refreshed visitor and a closed end-time dialog.
 */
package com.gardevo.eva.fragments.menu

import com.gardevo.eva.network.model.response.user.NetVisitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkInAndRefresh(
    onUpdateUiState: (VisitorUiState) -> Unit,
    uiState: VisitorUiState,
    visitor: NetVisitor,
    endTime: NetVisitor.PlannedEndTime
) {
    // If the refetch returns null, the visitor in the new state becomes null.
    val checkedInVisitor = withContext(Dispatchers.IO) {
        checkInVisitor(
            visitor = visitor,
            endTime = endTime
        )
    }
    // Update the uiState with the latest data and hide the dialog.
    onUpdateUiState(
        uiState.copy(
            visitor = checkedInVisitor,
            showEditEndTimeDialog = false
        )
    )
}
