/*
 * Called with the chosen file's name and Uri once selection finishes.
 */
package com.gardevo.eva.interfaces;

import android.net.Uri;

public interface OnAttachmentSelectionFinishedListener {
    void OnFinished(String fileName, Uri uri);
}
