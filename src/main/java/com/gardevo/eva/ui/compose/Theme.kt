/*
 * Supplies the app's colours to Compose content: the composable EVAlarmTheme puts a light Material
 * scheme and a custom light scheme into two composition locals and into MaterialTheme. The object
 * EVAlarmTheme reads them back, with MaterialTheme's typography and shapes, for composables inside
 * it.
 */
package com.gardevo.eva.ui.compose

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The defaults give content outside EVAlarmTheme light schemes too, so reading these locals never
 * fails.
 */
val LocalEVAlarmColors = staticCompositionLocalOf { lightColorScheme() }
val LocalEVAlarmCustomColors = staticCompositionLocalOf { EVAlarmCustomColorSchemeLight() }

/**
 * Provides the app's light colour schemes to the content, inside a MaterialTheme using the same
 * Material scheme.
 */
@Composable
fun EVAlarmTheme(content: @Composable () -> Unit) {
    // One instance feeds both the local and MaterialTheme, so EVAlarmTheme.colors matches
    // MaterialTheme.colorScheme.
    val colors = lightColorScheme()
    CompositionLocalProvider(
        LocalEVAlarmColors provides colors,
        LocalEVAlarmCustomColors provides EVAlarmCustomColorSchemeLight()
    ) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

object EVAlarmTheme {
    val colors: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalEVAlarmColors.current

    val customColors: EVAlarmCustomColorSchemeLight
        @Composable @ReadOnlyComposable get() = LocalEVAlarmCustomColors.current

    val typography: Typography
        @Composable @ReadOnlyComposable get() = MaterialTheme.typography

    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = MaterialTheme.shapes
}
