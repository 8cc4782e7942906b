/*
 * Lets a component launch an intent with a request code and source file, and exposes its Activity.
 */
package com.gardevo.eva.interfaces;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

public interface IAttachmentFileRequester {
    void startIntent(Intent intent, int code, final File sourceFile);
    Activity getActivity();
}
