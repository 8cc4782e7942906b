/*
 * Bundles the text of a confirmation prompt with the callbacks to run when it is confirmed or
 * cancelled.
 */
package com.gardevo.eva.fragments.menu

data class ConfirmationData(
    val message: String,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit
)
