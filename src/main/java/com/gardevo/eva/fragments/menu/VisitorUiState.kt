/*
 * Holds the visitor screen's state, which checkInAndRefresh replaces with updated copies.
 */
package com.gardevo.eva.fragments.menu

import com.gardevo.eva.network.model.response.user.NetVisitor

data class VisitorUiState(
    var visitor: NetVisitor? = null,
    val isLoading: Boolean = false,
    var showCheckInDialog: Boolean = false,
    val showEditEndTimeDialog: Boolean = false
)
