/*
 * Lays out the terms page as a web view that takes the height left above a row with an agreement
 * checkbox and its label. Checking the box reports true at once. Unchecking never clears the box;
 * it opens a confirmation dialog instead. In that dialog, the Cancel button or dismissing the
 * dialog restores agreement and reports true, while the Logout button reports false and leaves the
 * rest to the caller. The agreed flag survives recreation through rememberSaveable, but the dialog
 * flag uses plain remember and resets.
 */
@file:JvmName("TermsComposeFragmentKt")

package com.gardevo.eva.fragments.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaCheckbox

@Composable
internal fun TermsContent(
    url: String?,
    rawResourceId: Int?,
    initialAgreed: Boolean,
    onAgreeChange: (Boolean) -> Unit
) {
    // initialAgreed only seeds the first composition; after that the saved value wins over later
    // arguments.
    var userAgreed by rememberSaveable { mutableStateOf(initialAgreed) }
    val alterLogoutDialog = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the page the leftover height, so the checkbox row stays pinned below
        // it.
        EVWebView(
            url = url,
            rawResId = rawResourceId,
            modifier = Modifier.weight(1f)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            EvaCheckbox(
                checked = userAgreed,
                onCheckedChange = { checked ->
                    if (checked) {
                        userAgreed = true
                        onAgreeChange(true)
                    } else {
                        // userAgreed stays true here, so the box remains checked while the user
                        // decides.
                        alterLogoutDialog.value = true
                    }
                }
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.terms_agree),
                modifier = Modifier.weight(1f),
                color = EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.bodyLarge
            )
        }

        if (alterLogoutDialog.value) {
            // Example: the user unchecks the box, this dialog appears, and tapping outside it runs
            // onDismissRequest, which reports true and hides the dialog.
            AlertDialog(
                onDismissRequest = {
                    userAgreed = true
                    onAgreeChange(true)
                    alterLogoutDialog.value = false
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            userAgreed = true
                            onAgreeChange(true)
                            alterLogoutDialog.value = false
                        }
                    ) {
                        // The confirm slot holds Cancel, which keeps the agreement; the dismiss
                        // slot below holds Logout.
                        Text(text = stringResource(android.R.string.cancel))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            onAgreeChange(false)
                            alterLogoutDialog.value = false
                        }
                    ) {
                        // Does not reset userAgreed; the fragment's handler for false stores the
                        // refusal and logs out.
                        Text(text = stringResource(R.string.logout))
                    }
                },
                text = {
                    Text(text = stringResource(R.string.alter_user_aggree))
                }
            )
        }
    }
}
