/*
 * Holds one weekday's name, its enabled flag and its from and to times as text.
 */
package com.gardevo.eva.fragments.menu

data class WeekDaySetting(
    val dayName: String, var isEnabled: Boolean,
    var from: String,
    var to: String
)
