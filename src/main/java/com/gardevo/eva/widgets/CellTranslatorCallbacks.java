/*
 * Carries the results of a TextTranslator back into one InfoItemCell, moving its translate button
 * between translate, loading and revert modes. Each callback wraps its view changes in post() on
 * the button or answer view, so they run on that view's UI thread whatever thread calls back.
 * Success saves a true translation state under the cell's uniqueId, and onIsTranslatable reads it
 * to translate again on its own. Failure callbacks hide the button, and onFailure also shows a
 * non-empty message as a toast through ShowMessageRunnable.
 */
package com.gardevo.eva.widgets;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.interfaces.TranslatorCallbacks;
import com.gardevo.eva.utils.LogWrapper;
import com.gardevo.eva.utils.TranslationUtils;

public class CellTranslatorCallbacks implements TranslatorCallbacks {

    /**
     * The cell whose views these callbacks change; ShowMessageRunnable also reads its context
     * through this field.
     */
    final InfoItemCell cell;

    public CellTranslatorCallbacks(InfoItemCell cell) {
        this.cell = cell;
    }

    @Override
    public void onSuccess(String translatedText) {
        // The translated text goes into the answer view with the same apply label as the original
        // text.
        cell.answer.post(() -> cell.answer.setAutoLinkText(translatedText, cell.getContext().getString(R.string.info_alarm_apply)));

        cell.translateButton.post(() -> {
            cell.translateButton.setText(cell.getContext().getString(R.string.translate_revert));
            cell.translateButton.setOnClickListener(cell.getRevertClickListener());
            // Saving true makes onIsTranslatable request a translation again for a cell bound with
            // this id.
            TranslationUtils.saveTranslationState(cell.translateButton.getContext(), cell.uniqueId, true);
        });
    }

    @Override
    public void onIdentificationFailure(Exception e) {
        // INVISIBLE keeps the button's space in the layout, while the not-translatable case uses
        // GONE.
        cell.translateButton.post(() -> cell.translateButton.setVisibility(View.INVISIBLE));
        LogWrapper.e(this.getClass().getSimpleName(), "onFailure while initializing TextTranslator", e);
    }

    @Override
    public void onFailure(String message) {
        cell.translateButton.post(() -> cell.translateButton.setVisibility(View.INVISIBLE));

        try {
            if (!TextUtils.isEmpty(message)) {
                // The cast needs an Activity context; a ClassCastException is caught below and
                // only printed, so no toast appears.
                Activity a = (Activity) cell.getContext();
                a.runOnUiThread(new ShowMessageRunnable(this, message));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTranslationFailure(Exception e) {
        // Puts the button back in translate mode so the user can retry; the saved translation
        // state is left unchanged.
        cell.translateButton.post(() -> {
            cell.translateButton.setText(cell.getContext().getString(R.string.translate));
            cell.translateButton.setOnClickListener(cell.getTranslateClickListener());
            LogWrapper.e(this.getClass().getSimpleName(), "Failed to translate with TextTranslator", e);
        });
    }

    @Override
    public void onIsTranslatable(boolean isTranslatable) {
        cell.translateButton.post(() -> {
            if (isTranslatable) {
                cell.translateButton.setVisibility(View.VISIBLE);
                cell.translateButton.setOnClickListener(cell.getTranslateClickListener());
                // Translates again only when the saved state for this id is true, and shows
                // loading only if translate() returns true.
                if (TranslationUtils.getTranslationState(cell.getContext(), cell.uniqueId)) {
                    if (cell.translator.translate()) {
                        cell.setLoading();
                    }
                }
            } else {
                cell.translateButton.setVisibility(View.GONE);
                // Clearing the listener means a button that later becomes visible does nothing
                // until onIsTranslatable sets a listener again.
                cell.translateButton.setOnClickListener(null);
            }
        });
    }
}
