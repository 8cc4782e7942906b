/*
 * Builds a two-button confirmation dialog on ComposeBaseDialog: a centered message above a row
 * with No on the left and Yes on the right. Any dismissal of the dialog, including the close
 * button, calls onNo, so callers only ever see two outcomes.
 */
package com.gardevo.eva.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton
import com.gardevo.eva.ui.compose.components.SecondaryButton

@Composable
fun YesNoDialog(
    text: String,
    onYes: () -> Unit,
    onNo: () -> Unit,
) {
    // Passing onNo as the dismiss handler makes back presses, outside taps and the close button
    // all count as No. The dialog does not hide itself, so visibility stays with the caller.
    ComposeBaseDialog(onDismissRequest = onNo) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The Column aligns children to Start, so the message overrides that with
            // CenterHorizontally and also centers its lines across the full width.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                color = EVAlarmTheme.colors.onSurface,
                textAlign = TextAlign.Center,
                style = EVAlarmTheme.typography.bodyLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row width left after the 12dp
                // spacer evenly and match in width whatever their labels. That leaves SpaceEvenly
                // no free space to distribute.
                PrimaryOutlineButton(
                    text = stringResource(id = R.string.no),
                    modifier = Modifier
                        .weight(1f),
                    onClick = { onNo() }
                )
                Spacer(Modifier.width(12.dp))
                SecondaryButton(
                    text = stringResource(id = R.string.yes),
                    modifier = Modifier
                        .weight(1f),
                    onClick = { onYes() }
                )
            }
        }
    }
}
