package com.gardevo.eva.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton
import com.gardevo.eva.ui.compose.components.SecondaryButton

/**
 * ComposableSingletons class for ComposeBaseDialog composables.
 * Contains static composable instances and demo content.
 *
 * The composables are created once and reused, so they are not recreated
 * on recomposition.
 */
public object `ComposableSingletons$ComposeBaseDialogKt` {

    /**
     * Empty composable content.
     */
    internal val `lambda$4437152`: @Composable () -> Unit = {
        // Empty composable - intentionally no content
        // This composable is cached and reused across recompositions
    }

    /**
     * Icon content for a button row.
     * Displays the close icon with a content description from string resources.
     */
    internal val `lambda$-1802110582`: @Composable (RowScope.() -> Unit) = {
        Icon(
            painter = painterResource(id = R.drawable.close),
            contentDescription = stringResource(R.string.close)
        )
    }

    /**
     * Demo dialog content.
     *
     * Layout Structure:
     * - Column with top arrangement and start alignment
     * - Centered 48dp info icon tinted with the primary color
     * - Demo text, followed by a row with "Cancel" and "Refresh" buttons
     */
    internal val `lambda$-78015065`: @Composable (BoxScope.() -> Unit) = {
        // Encapsulates the dialog's visual structure
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // align(CenterHorizontally) overrides the Column's Start alignment for this icon only.
            // The null contentDescription makes accessibility services skip it as decorative.
            Icon(
                painter = painterResource(R.drawable.info),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.CenterHorizontally),
                tint = MaterialTheme.colorScheme.primary
            )

            // This text is a literal, not a string resource, so it is not localized, unlike the
            // close label.
            Text(
                "This is a demo dialog. Built using ComposeBaseDialog",
                style = MaterialTheme.typography.bodyLarge
            )
            // The Column uses Arrangement.Top with no spacing, so this 16dp spacer is the only gap
            // between the text and the buttons.
            Spacer(modifier = Modifier.height(16.dp))
            // Both buttons are weighted, so they take all remaining width and SpaceEvenly has no
            // leftover space to distribute.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // With equal weights of 1, each button gets half of the row width left after the
                // 12dp spacer.
                PrimaryOutlineButton(
                    text = "Cancel",
                    modifier = Modifier.weight(1.0f),
                    onClick = { }
                )
                // This is a fixed 12dp gap. It is measured before the weighted buttons split what
                // remains.
                Spacer(modifier = Modifier.width(12.dp))
                SecondaryButton(
                    text = "Refresh",
                    modifier = Modifier.weight(1.0f),
                    onClick = { }
                )
            }
        }
    }
}
