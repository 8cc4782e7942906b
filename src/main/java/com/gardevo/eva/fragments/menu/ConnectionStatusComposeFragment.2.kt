package com.gardevo.eva.fragments.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.PrimaryButton
import com.gardevo.eva.ui.compose.components.PrimaryOutlineButton

/**
 * Stateless; the caller owns all push states and times and handles every click through the passed
 * callbacks.
 */
@Composable
fun ConnectionStatusContent(modifier: Modifier = Modifier,
                            googleLastPush: String?, evalarmLastPush: String?,
                            googleOnline: Boolean, evalarmOnline: Boolean,
                            googleState: PushTestState, evalarmState: PushTestState,
                            onPushTestClick: () -> Unit, onGooglePushCheck: () -> Unit,
                            onEvalarmPushCheck: () -> Unit,
) {
    Column(
        modifier = modifier
            .background(EVAlarmTheme.colors.background)
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A missing last-push time is shown as a dash rather than an empty value in the formatted
        // string.
        PushServiceCard(
            stringResource(R.string.google_push),
            googleLastPush ?: "–", googleOnline, googleState, onGooglePushCheck
        )

        PushServiceCard(
            stringResource(R.string.evalarm_push),
            evalarmLastPush ?: "–", evalarmOnline, evalarmState, onEvalarmPushCheck
        )

        // Shows loading while either service is in Testing, so a single button covers both cards'
        // test runs.
        PrimaryOutlineButton(
            stringResource(R.string.push_test),
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            isLoading = (googleState == PushTestState.Testing || evalarmState == PushTestState.Testing),
            onClick = onPushTestClick
        )
    }
}

@Composable
fun PushServiceCard(
    title: String,
    lastPush: String,
    online: Boolean,
    state: PushTestState,
    onCheck: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                EVAlarmTheme.colors.secondaryContainer,
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text column all width left over after the status icon, keeping
            // the icon at the right edge even when texts are long.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {

                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    stringResource(R.string.last_push_notification, lastPush),
                    style = MaterialTheme.typography.bodyLarge
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        stringResource(R.string.status),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Online and offline use separate string and color pairs; both keep the same 4
                    // dp gap after the status label.
                    if (online) {
                        Text(
                            stringResource(R.string.online), modifier = Modifier.padding(start = 4.dp),
                            color = EVAlarmTheme.customColors.onSuccess,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    } else {
                        Text(
                            stringResource(R.string.offline), modifier = Modifier.padding(start = 4.dp),
                            color = EVAlarmTheme.colors.error,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }


            PushTestStatusImage(state)
        }


        // The check button spins only in Refresh, but is disabled in both Testing and Refresh, so
        // no new check can start while a push test or a check is running for this service.
        PrimaryButton(
            stringResource(R.string.push_check), modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth(),
            isLoading = state == PushTestState.Refresh, enabled = (state != PushTestState.Testing && state != PushTestState.Refresh), onClick = onCheck
        )
    }
}

@Composable
fun PushTestStatusImage(state: PushTestState) {
    // Only Success and Error draw an icon; every other state draws nothing, leaving the right side
    // of the card's top row empty.
    when (state) {
        PushTestState.Success -> Image(
            painter = painterResource(R.drawable.ic_no_alarm),
            contentDescription = "",
            modifier = Modifier.size(24.dp)
        )

        PushTestState.Error -> Image(
            painter = painterResource(R.drawable.push_error_icon),
            contentDescription = "",
            modifier = Modifier.size(24.dp)
        )

        else -> {}
    }
}
