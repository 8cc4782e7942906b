package com.gardevo.eva.dialogs;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class LoadingDialogKt {
    /**
     * Shows a loading dialog that cannot be dismissed. The flags in i are Compose change flags,
     * and bit 0 forces the body to run instead of skipping.
     */
    public static final void LoadingDialog(Composer composer, final int i) {
        Composer startRestartGroup = composer.startRestartGroup(-273383907);
        if (startRestartGroup.shouldExecute(i != 0, i & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-273383907, i, -1, "com.gardevo.eva.dialogs.LoadingDialog (LoadingDialog.kt:18)");
            }
            Object rememberedValue = startRestartGroup.rememberedValue();
            // The no-op callback is created once and remembered, so every recomposition passes the
            // same instance to the dialog.
            if (rememberedValue == Composer.Companion.getEmpty()) {
                // The dialog cannot be dismissed, so the dismiss callback does nothing
                rememberedValue = (Function0<Unit>) () -> Unit.INSTANCE;
                startRestartGroup.updateRememberedValue(rememberedValue);
            }
            ComposeBaseDialogKt.ComposeBaseDialog_fWhpE4E((Function0) rememberedValue, false, null, 0L, null, ComposableSingletons$LoadingDialogKt.INSTANCE.getLambda$1012125377$eVAcuation_productionRelease(), startRestartGroup, 196662, 28);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            startRestartGroup.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            // Re-running from the restart scope sets bit 0 (i | 1), so the body is forced to run
            // instead of skipping.
            endRestartGroup.updateScope((composer2, i2) -> {
                LoadingDialogKt.LoadingDialog(composer2, RecomposeScopeImplKt.updateChangedFlags(i | 1));
                return Unit.INSTANCE;
            });
        }
    }
}
