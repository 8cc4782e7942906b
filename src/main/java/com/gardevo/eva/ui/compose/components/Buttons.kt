/*
 * Defines themed Material 3 button composables whose colours come from EVAlarmTheme, plus
 * InsideText, which every text button uses to draw its centred label. Each button takes optional
 * colour arguments that fall back to theme colours through the elvis operator. Some buttons also
 * take a caller-driven loading flag that adds a spinner beside the text, and size-related
 * arguments that pass straight through to InsideText. The text buttons choose the label padding
 * themselves. InsideText's default padding applies only when no modifier is passed.
 */
package com.gardevo.eva.ui.compose.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardevo.eva.ui.compose.EVAlarmTheme

/**
 * Primary EVAlarm button composable.
 */
@Composable
fun PrimaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentColor: Color? = null,
    containerColor: Color? = null,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so the button always stretches to the
    // available width. Any width the caller sets comes first in the chain. A null containerColor
    // or contentColor falls back to primary or onPrimary.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor ?: EVAlarmTheme.colors.primary,
            contentColor = contentColor ?: EVAlarmTheme.colors.onPrimary
        )
    ) {
        // spacedBy with CenterHorizontally keeps the spinner and label grouped in the middle of
        // the full-width row, with a 16dp gap between them only when both are shown.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // loading does not change enabled, so onClick still fires while the spinner shows
            // unless the caller also passes enabled = false.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = EVAlarmTheme.colors.primary,
                    trackColor = EVAlarmTheme.colors.secondary
                )
            }
            InsideText(text = text)
        }
    }
}

/**
 * Primary EVAlarm outline button composable.
 */
@Composable
fun PrimaryOutlineButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentColor: Color? = null,
    borderColor: Color? = null,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // The container is transparent, so only the 1dp border marks the button. By default the border
    // is primary at half alpha and the content uses onSecondary.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor ?: EVAlarmTheme.colors.onSecondary
        ),
        border = BorderStroke(1.dp, borderColor ?: EVAlarmTheme.colors.primary.copy(alpha = 0.5f)),
    ) {
        // No Row wraps this content, so the spinner and label sit directly in the button's own
        // content row with no spacing between them.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = EVAlarmTheme.colors.secondary,
                trackColor = EVAlarmTheme.colors.primary.copy(alpha = 0.5f)
            )
        }
        InsideText(text = text)
    }
}

/**
 * Secondary EVAlarm button composable.
 */
@Composable
fun SecondaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentColor: Color? = null,
    fontSize: TextUnit = 16.sp,
    maxLines: Int = Int.MAX_VALUE,
    onClick: () -> Unit
) {
    // The caller's modifier is not widened here, so the button wraps its label unless the caller
    // sets a width. The border has the same colour as the container, so it does not show as a
    // separate outline.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = EVAlarmTheme.colors.secondaryContainer,
            contentColor = contentColor ?: EVAlarmTheme.colors.onSecondaryContainer
        ),
        border = BorderStroke(1.dp, EVAlarmTheme.colors.secondaryContainer),
    ) {
        // The caller's modifier applies only to the button. The text gets its own padding.
        InsideText(
            text = text,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp),
            fontSize = fontSize,
            maxLines = maxLines
        )
    }
}

/**
 * Error EVAlarm button composable.
 */
@Composable
fun ErrorButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Filled buttonColors on an OutlinedButton give an errorContainer fill, while the
    // onErrorContainer border matches the text colour.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = EVAlarmTheme.colors.errorContainer,
            contentColor = EVAlarmTheme.colors.onErrorContainer
        ),
        border = BorderStroke(1.dp, EVAlarmTheme.colors.onErrorContainer),
    ) {
        // Passing a modifier replaces InsideText's default padding entirely, leaving 4dp vertical
        // and 0dp horizontal padding.
        InsideText(
            text = text,
            modifier = Modifier.padding(vertical = 4.dp)
        )
    }
}

/**
 * EVAlarm icon button composable.
 */
@Composable
fun EvaIconButton(
    painter: Painter,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // There is no enabled argument, so this button is always clickable. Zero contentPadding lets
    // the caller's modifier alone decide how much room the icon gets.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = EVAlarmTheme.colors.errorContainer,
            contentColor = EVAlarmTheme.colors.onErrorContainer
        ),
        border = BorderStroke(
            1.dp,
            EVAlarmTheme.colors.primary.copy(alpha = 0.5f)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // The explicit tint overrides the onErrorContainer content colour that the button would
        // otherwise give the icon.
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            tint = EVAlarmTheme.customColors.interactable
        )
    }
}

/**
 * Inside text composable.
 */
@Composable
fun InsideText(
    text: String, modifier: Modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
    fontSize: TextUnit = 16.sp,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The default modifier value is the only source of the 6dp/10dp padding. A caller passing a
    // bare Modifier, as RoundedButton does, gets no extra padding. An explicit fontSize overrides
    // the size from bodyLarge, and Int.MAX_VALUE maxLines means the text is not limited in lines.
    Text(
        text = text,
        modifier = modifier,
        fontSize = fontSize,
        textAlign = TextAlign.Center,
        maxLines = maxLines,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * EVAlarm Tertiary button composable.
 */
@Composable
fun TertiaryButton(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    contentColor: Color? = null,
    border: BorderStroke? = BorderStroke(3.dp, EVAlarmTheme.colors.secondaryContainer),
    showBorder: Boolean = true,
    fontSize: TextUnit = 16.sp,
    maxLines: Int = Int.MAX_VALUE,
    onClick: () -> Unit
) {
    // The default border is built during composition from the current theme's secondaryContainer,
    // 3dp wide.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = EVAlarmTheme.colors.tertiaryContainer,
            contentColor = contentColor ?: EVAlarmTheme.colors.onTertiaryContainer
        ),
        border = if (showBorder) {
            // The outline is removed both when showBorder is false and when the caller passes
            // border = null.
            border
        } else null,
    ) {
        // As in SecondaryButton, the caller's modifier shapes only the button. The text gets its
        // own padding.
        InsideText(
            text = text,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 10.dp),
            fontSize = fontSize,
            maxLines = maxLines
        )
    }
}

/**
 * EVAlarm rounded button composable.
 */
@Composable
fun RoundedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // RoundedCornerShape(50) is a percentage of the smaller side, so a 40dp-tall button gets 20dp
    // corners, which gives a pill shape at any height.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(
            containerColor = EVAlarmTheme.colors.secondaryContainer,
            contentColor = EVAlarmTheme.colors.onSurface,
        )
    ) {
        // A bare Modifier drops InsideText's default padding, so only the Button's own content
        // padding surrounds the label.
        InsideText(
            text = text,
            modifier = Modifier
        )
    }
}
