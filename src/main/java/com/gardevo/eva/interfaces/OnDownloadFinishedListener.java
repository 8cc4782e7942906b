/*
 * Single callback that receives the DownloadResult when a download finishes.
 */
package com.gardevo.eva.interfaces;

import com.gardevo.eva.utils.files.DownloadResult;

public interface OnDownloadFinishedListener {
    void OnFinish(final DownloadResult downloadResult);
}
