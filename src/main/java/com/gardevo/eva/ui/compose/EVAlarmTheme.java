package com.gardevo.eva.ui.compose;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.Shapes;
import androidx.compose.material3.Typography;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

/**
 * Single access point for theme values inside composables. Colours come from the app's own
 * composition locals, and typography and shapes come from MaterialTheme.
 */
public final class EVAlarmTheme {
    public static final EVAlarmTheme INSTANCE = new EVAlarmTheme();

    private EVAlarmTheme() {
    }

    /**
     * Must be called during composition with the current composer. It returns the scheme supplied
     * by the nearest enclosing provider of the local.
     */
    public final ColorScheme getColors(Composer composer, int changed) {
        // Trace events are emitted only while a composition trace is recording, and each start
        // must stay paired with its end.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2101774973, changed, -1, "com.gardevo.eva.ui.compose.EVAlarmTheme.<get-colors> (Theme.kt:135)");
        }
        ColorScheme colorScheme = (ColorScheme) composer.consume(ThemeKt.getLocalEVAlarmColors());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return colorScheme;
    }

    public final EVAlarmCustomColorSchemeLight getCustomColors(Composer composer, int changed) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-646817242, changed, -1, "com.gardevo.eva.ui.compose.EVAlarmTheme.<get-customColors> (Theme.kt:139)");
        }
        EVAlarmCustomColorSchemeLight customColors = (EVAlarmCustomColorSchemeLight) composer.consume(ThemeKt.getLocalEVAlarmCustomColors());
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return customColors;
    }

    public final Typography getTypography(Composer composer, int changed) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1970934724, changed, -1, "com.gardevo.eva.ui.compose.EVAlarmTheme.<get-typography> (Theme.kt:143)");
        }
        // Typography and shapes aren't overridden here and come straight from the current
        // MaterialTheme.
        Typography typography = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return typography;
    }

    public final Shapes getShapes(Composer composer, int changed) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(323073063, changed, -1, "com.gardevo.eva.ui.compose.EVAlarmTheme.<get-shapes> (Theme.kt:147)");
        }
        Shapes shapes = MaterialTheme.INSTANCE.getShapes(composer, MaterialTheme.$stable);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return shapes;
    }
}
