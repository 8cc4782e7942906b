package com.gardevo.eva.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme

/**
 * ComposableSingletons class for LoadingDialog composables.
 * Static composable instances for the loading dialog content and its preview.
 *
 * The composables are created once and reused, so they are not recreated
 * on recomposition.
 */
public object `ComposableSingletons$LoadingDialogKt` {

    /**
     * Main content composable for the LoadingDialog.
     * Displays a centered circular progress indicator with loading message.
     *
     * Layout Structure:
     * - Column with 16dp spacing between elements
     * - Center horizontal alignment
     * - 48dp circular progress indicator with 4dp stroke in the theme's primary color
     * - Centered text in the theme's onSurface color
     */
    internal val `lambda$1012125377`: @Composable (BoxScope.() -> Unit) = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // spacedBy(16.dp) puts 16dp only between the indicator and the text, not above or
            // below them.
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = EVAlarmTheme.colors.primary,
                strokeWidth = 4.dp
            )

            // The Column's CenterHorizontally centers the Text composable, and TextAlign.Center
            // centers each line inside it, so a wrapped message stays centered.
            Text(
                text = stringResource(R.string.please_wait),
                color = EVAlarmTheme.colors.onSurface,
                textAlign = TextAlign.Center,
                style = EVAlarmTheme.typography.bodyLarge
            )
        }
    }

    /**
     * Preview composable showing the LoadingDialog.
     */
    internal val `lambda$-907793982`: @Composable (() -> Unit) = {
        LoadingDialog()
    }
}
