/*
 * Reports attachment selection errors: a general alert text, an inaccessible location, or an
 * oversized file.
 */
package com.gardevo.eva.interfaces;

public interface OnAttachmentSelectionErrorListener {
    void OnError(String alertText);

    void OnFileInInaccessibleDirectory(String inaccessebaleUri);

    void OnFileSizeTooBig(String fileName);
}
