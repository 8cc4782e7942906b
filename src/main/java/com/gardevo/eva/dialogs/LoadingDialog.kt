package com.gardevo.eva.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Shows a loading dialog that cannot be dismissed.
 */
@Composable
fun LoadingDialog() {
    // The dialog cannot be dismissed, so the dismiss callback does nothing; it is remembered so
    // every recomposition passes the same instance.
    val onDismissRequest = remember { {} }
    ComposeBaseDialog(
        onDismissRequest = onDismissRequest,
        showCloseButton = false,
        content = `ComposableSingletons$LoadingDialogKt`.`lambda$1012125377`
    )
}
