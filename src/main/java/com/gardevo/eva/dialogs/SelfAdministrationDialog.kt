/*
 * Shows a dialog where the user ticks or unticks responsibilities and then submits the changes.
 * Pending changes collect in one remembered NetIDListModify: addList holds ids to add and
 * removeList ids to remove. Each list row keeps its own checked flag, which the toggle callback
 * flips after updating those lists. Update passes the collected object to onRefresh, Cancel calls
 * onDismiss, and isLoading disables the rows and both buttons. ResponsibilityItem holds no state;
 * it only shows the flag it is given and reports clicks.
 */
package com.gardevo.eva.dialogs

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.database.model.DbResponsibility
import com.gardevo.eva.network.model.request.NetIDListModify
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.components.EvaCheckbox
import com.gardevo.eva.ui.compose.components.SecondaryButton
import com.gardevo.eva.ui.compose.components.TertiaryButton
import com.gardevo.eva.ui.compose.utils.safeClickable

@Composable
fun SelfAdministrationDialog(
    availableResponsibilities: () -> List<DbResponsibility>,
    userResponsibilities: () -> List<String>,
    onDismiss: () -> Unit,
    onRefresh: (NetIDListModify) -> Unit,
    isLoading: Boolean = false
) {
    // This state is never reassigned. Toggles change its addList and removeList in place, so
    // onRefresh always receives this same instance.
    val updatedResponsibilities = remember { mutableStateOf(NetIDListModify()) }

    ComposeBaseDialog(
        onDismissRequest = onDismiss
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(
                painter = painterResource(R.drawable.account_box),
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .align(Alignment.CenterHorizontally),
                tint = EVAlarmTheme.colors.primary,
            )

            Text(
                text = stringResource(
                    R.string.responsibility_title
                ),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = EVAlarmTheme.colors.onSurface,
                style = EVAlarmTheme.typography.titleMedium
            )

            Text(
                text = stringResource(
                    R.string.responsibility_hint
                ),
                color = EVAlarmTheme.colors.onSurfaceVariant,
                style = EVAlarmTheme.typography.bodyMedium
            )

            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both lambdas are called again on each composition of the list.
                // userResponsibilities() is called once for every item.
                items(availableResponsibilities()) { responsibility ->
                    val isChecked =  userResponsibilities().contains(responsibility.id)
                    // Seeded from userResponsibilities and the pending changes each time this item
                    // enters composition; later changes to that list do not reset it.
                    val isCheckedInternal = remember {
                        // For example, an id the user already holds starts checked. After one
                        // untick it sits in removeList, so if the row is composed again it starts
                        // unchecked.
                        mutableStateOf(
                            (isChecked || updatedResponsibilities.value.addList.contains(responsibility.id)) &&
                                !updatedResponsibilities.value.removeList.contains(responsibility.id)
                        )
                    }
                    ResponsibilityItem(
                        responsibility = responsibility,
                        isChecked = isCheckedInternal.value,
                        onUpdateResponsibility = {
                            if (!isCheckedInternal.value) {
                                // Ticking moves the id into addList and out of removeList, so an
                                // id is never in both. The lists record the last action, not the
                                // difference from the start. An id that was held, then unticked
                                // and ticked again, ends up in addList.
                                updatedResponsibilities.value.addList.add(it.id)
                                updatedResponsibilities.value.removeList.remove(it.id)
                            } else {
                                // Unticking moves the id from addList into removeList.
                                updatedResponsibilities.value.addList.remove(it.id)
                                updatedResponsibilities.value.removeList.add(it.id)
                            }
                            isCheckedInternal.value = !isCheckedInternal.value
                        },
                        enabled = !isLoading  // Pass isLoading to disable checkboxes during loading
                    )
                }
            }

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss and never hands the pending changes to the caller.
                TertiaryButton(
                    text = stringResource(R.string.notification_self_out_cancel),
                    onClick = onDismiss,
                    enabled = !isLoading,  // Disable cancel button during loading
                    fontSize = 14.5.sp
                )

                // The dialog does not close itself after Update. The caller receives the pending
                // changes and controls isLoading, which switches this label and disables both
                // buttons.
                SecondaryButton(
                    text = stringResource(if (isLoading) R.string.please_wait else R.string.update),  // Update button text with loading state
                    onClick = { onRefresh(updatedResponsibilities.value) },
                    enabled = !isLoading,  // Disable update button during loading
                    fontSize = 14.5.sp
                )
            }
        }
    }
}

/**
 * Row clicks and checkbox clicks both call onUpdateResponsibility with this row's responsibility.
 * The row click is gated through safeClickable, and the checkbox checks enabled inside its own
 * lambda.
 */
@SuppressLint("ModifierWithoutAt")
@Composable
fun ResponsibilityItem(
    responsibility: DbResponsibility,
    isChecked:  Boolean,
    onUpdateResponsibility: (DbResponsibility) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.Companion,
) = Row(
    modifier = modifier
        .fillMaxWidth()
        .safeClickable(enabled = enabled, onClick = { onUpdateResponsibility(responsibility) }),  // Disable row click if not enabled
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Companion.CenterVertically
) {
    Text(
        text = responsibility.name,
        modifier = Modifier.Companion.weight(1f),
        color = if (enabled) EVAlarmTheme.colors.onSurface else EVAlarmTheme.colors.onSurfaceVariant,  // Adjust text color based on enabled state
        style = EVAlarmTheme.typography.bodyLarge
    )

    // The new value from the checkbox is ignored. The callback toggles, and the displayed state
    // comes only from isChecked, so the parent decides what is shown.
    EvaCheckbox(
        checked = isChecked,
        onCheckedChange = { if (enabled) onUpdateResponsibility(responsibility) }
    )
}
