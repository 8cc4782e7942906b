/*
 * Wraps a Material 3 AlertDialog in a shared card frame. The dialog's own container is
 * transparent, and its text slot holds a Box that paints the rounded background, an optional
 * top-right close button and the caller's content inside padding. Every dismissal goes through the
 * single onDismissRequest callback: back presses, outside taps and the close button. The empty
 * confirmButton leaves the dialog with no action row of its own, so any buttons must come from
 * content.
 */
package com.gardevo.eva.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme

@Composable
fun ComposeBaseDialog(
    onDismissRequest: () -> Unit,
    showCloseButton: Boolean = true,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentPadding: PaddingValues = PaddingValues(20.dp),
    content: @Composable BoxScope.() -> Unit
) {
    // Platform default width is turned off so fillMaxWidth can span the window. systemBarsPadding
    // keeps the card clear of the status and navigation bars, and the extra 64dp of bottom padding
    // lifts it further above the bottom edge.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { },
        modifier = Modifier
            .systemBarsPadding()
            .padding(bottom = 64.dp)
            .fillMaxWidth(),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        text = {
            Box(modifier = Modifier
                .fillMaxWidth()
                .background(containerColor, shape)
                .padding(8.dp),
                contentAlignment = Alignment.Center) {

                // The close button calls the same onDismissRequest, so tapping it acts like
                // tapping outside the dialog or pressing back.
                if (showCloseButton) {
                    Button(
                        onClick = { onDismissRequest.invoke() },
                        Modifier
                            .size(44.dp)
                            .align(Alignment.TopEnd),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            contentColor = EVAlarmTheme.colors.onSurface
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // Tint is Unspecified so the drawable keeps its own colors instead of
                        // taking the button's onSurface content color.
                        Icon(
                            painter = painterResource(id = R.drawable.ic_cancel_dialog),
                            contentDescription = "Close Button Dialog",
                            tint = Color.Unspecified
                        )
                    }
                }

                Box(modifier = Modifier
                    .padding(contentPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // content runs with the inner Box's scope as its receiver, so callers can use
                    // align() on their children within the padded area.
                    content.invoke(this)
                }
            }
        },
        containerColor = Color.Transparent
    )
}
