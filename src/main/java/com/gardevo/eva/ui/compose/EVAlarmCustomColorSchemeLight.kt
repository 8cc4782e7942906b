/*
 * Bundles a light palette of extra named colors that sit beside the theme's standard color roles.
 */
package com.gardevo.eva.ui.compose

import androidx.compose.ui.graphics.Color

/**
 * Every field has a default, so a no-argument instance is a full palette, and copy() can swap
 * single entries.
 */
data class EVAlarmCustomColorSchemeLight(
    val success: Color = Color(0xFFFFFFFF),
    val onSuccess: Color = Color(0xFF1FC304),
    val interactable: Color = Color(0xFF69B4E5),
    val onInteractable: Color = Color(0xFFFFFFFF),
    val grey: Color = Color(0xFFF1F2F6),
    val lightBlue: Color = Color(0xFF3CBDED),
    val headerBackground: Color = Color(0xFFF2F2F7),
    val cardBackground: Color = Color(0xFFFFFFFF),
    val cardBorder: Color = Color(0xFFD9D9D9),
    val badgeActiveBackground: Color = Color(0xFF7AD288),
    val badgeInactiveBackground: Color = Color(0xFFDE6667),
    val badgeTextColor: Color = Color(0xFFFFFFFF),
    val disabled: Color = Color(0xFFA7A6AB)
)
