/*
 * One permission row: title and icon resources, checked and enabled flags, and the tap action.
 */
package com.gardevo.eva.fragments.menu

import androidx.annotation.DrawableRes

data class AppPermission(
    val id: String,
    val title: Int,
    @param:DrawableRes val iconRes: Int,
    val checked: Boolean = false,
    val enabled: Boolean = true,
    val onToggle: (Boolean) -> Unit,
)
