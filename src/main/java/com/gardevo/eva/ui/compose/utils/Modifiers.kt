/*
 * Wraps Compose's clickable so that clicks are disabled while the hosting view is not attached to
 * a window, and a detached-view IllegalStateException thrown by the handler is swallowed.
 */
package com.gardevo.eva.ui.compose.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role

@Composable
fun Modifier.safeClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit
): Modifier {
    val view = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    // Read once per composition, so the click handler checks this snapshot rather than the view's
    // state at the moment of the click.
    val isAttached = view.isAttachedToWindow

    return this.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled && isAttached,
        onClickLabel = onClickLabel,
        role = role
    ) {
        if (isAttached) {
            try {
                onClick()
            } catch (e: IllegalStateException) {
                // Swallow IllegalStateException caused by clicks on detached views, rethrow anything else
                if (e.message?.contains("detached view") != true) {
                    // Any other IllegalStateException, including one with a null message,
                    // propagates to the caller.
                    throw e
                }
            }
        }
    }
}
