/*
 * Provides the animated container for dialog content: a full-size box in the surface colour,
 * holding a Surface that slides up and fades in when visible turns true.
 */
@file:JvmName("ComposeBaseDialogFragmentKt")

package com.gardevo.eva.fragments

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.gardevo.eva.ui.compose.EVAlarmTheme

/**
 * The caller's modifier applies only to the inner Surface. With visible false the content sits
 * 80.dp lower at alpha 0, and with visible true it settles at 0.dp and alpha 1.
 */
@Composable
fun BaseDialog(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    content: @Composable () -> Unit
) {
    // Bouncy slide-in from below, combined with a fade-in
    val slideOffset by animateDpAsState(
        targetValue = if (visible) 0.dp else 80.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "dialogBounce"
    )
    // The fade uses the default spec, not the bouncy spring, so it ends at a different time than
    // the slide.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        label = "dialogAlpha"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(EVAlarmTheme.colors.surface),
        contentAlignment = Alignment.TopStart
    ) {
        // The offset lambda reads slideOffset during placement and converts dp to pixels, so the
        // slide moves the Surface without recomposing it.
        Surface(
            modifier = modifier
                .offset { IntOffset(0, slideOffset.roundToPx()) }
                .alpha(alpha),
            color = EVAlarmTheme.colors.surface,
            content = content
        )
    }
}
