/*
 * Provides two themed selection controls that take all their colors from EVAlarmTheme, so they
 * follow the active palette. Both are stateless: the caller holds the checked value and must pass
 * the new value back through the callback for the control to change.
 */
package com.gardevo.eva.ui.compose.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.telrinix.evalarm.prod.R
import com.gardevo.eva.ui.compose.EVAlarmTheme
import com.gardevo.eva.ui.compose.utils.safeClickable

@Composable
fun EvaToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Track and thumb colors come from theme roles, while disabled-state colors stay at the Switch
    // defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = EVAlarmTheme.colors.onPrimary,
            checkedTrackColor = EVAlarmTheme.colors.primary,
            uncheckedThumbColor = EVAlarmTheme.colors.surface,
            uncheckedTrackColor = EVAlarmTheme.colors.outline
        )
    )
}

@Composable
fun EvaCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each click reports the inverted value, so checked=true sends false. The box is clipped to
    // the same 8dp rounded shape as its surface and border.
    Surface(
        modifier = modifier
            .size(24.dp)
            .clip(RoundedCornerShape(8.dp))
            .safeClickable { onCheckedChange(!checked) },
        shape = RoundedCornerShape(8.dp),
        color = if (checked) EVAlarmTheme.colors.primary else EVAlarmTheme.colors.surface,
        border = BorderStroke(
            2.dp,
            if (checked) EVAlarmTheme.colors.primary else EVAlarmTheme.customColors.grey
        )
    ) {
        // The check icon is drawn only when checked, so an unchecked box is empty with a grey
        // border.
        if (checked) {
            Icon(
                painter = painterResource(id = R.drawable.check),
                contentDescription = null,
                tint = EVAlarmTheme.colors.onPrimary
            )
        }
    }
}
