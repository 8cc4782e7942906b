/*
 * Shows the message as a long Toast in the cell's context; CellTranslatorCallbacks.onFailure runs
 * it on the UI thread.
 */
package com.gardevo.eva.widgets;

import android.widget.Toast;

public class ShowMessageRunnable implements Runnable {

    private final CellTranslatorCallbacks callbacks;
    private final String message;

    public ShowMessageRunnable(CellTranslatorCallbacks callbacks, String message) {
        this.callbacks = callbacks;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(callbacks.cell.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
