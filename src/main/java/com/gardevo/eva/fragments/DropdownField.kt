/*
 * Holds a dropdown's label and its mutable selected index.
 */
package com.gardevo.eva.fragments

data class DropdownField(
    val label: String,
    var selectedIndex: Int,
)
