/*
 * Launches the in-app recorder toward a fresh m4a temp file and reads the recorded file back when
 * it returns.
 */
package com.gardevo.eva.ui.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.gardevo.eva.interfaces.IAttachmentFileRequester;
import com.gardevo.eva.ui.filepicker.activities.MediaRecorderActivity_;
import com.gardevo.eva.ui.filepicker.enums.AttachmentType;
import com.gardevo.eva.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;

public abstract class RecordAudioAction {

    public static void start(final IAttachmentFileRequester fileRequester) {
        final File attachmentFile;
        try {
            attachmentFile = FileUtils.createTempFile(fileRequester.getActivity(), "audio", "m4a");

            Intent intent = new Intent(fileRequester.getActivity(), MediaRecorderActivity_.class);
            intent.putExtra("filePath", attachmentFile.getPath());
            // The SoundRecorder id is the request code, which GeneralFilePickerAction.onResult
            // uses to route the result back here.
            fileRequester.startIntent(intent, AttachmentType.SoundRecorder.id(), attachmentFile);
        } catch (IOException e) {
            // If the temp file cannot be created, the recorder is not started and only a log entry
            // records it.
            Log.e("RecordAudioAction", "Audio file couldn't be created!");
        }
    }

    public static File onResult(int requestCode, int resultCode, File attachmentFile, Intent data, Context context) {
        if (requestCode == AttachmentType.SoundRecorder.id() && resultCode == Activity.RESULT_OK) {
            // Unlike the camera actions, the result comes from the URI in the returned intent,
            // resolved to a path, rather than from attachmentFile. It is returned only if that
            // file exists.
            if (data != null && data.getData() != null) {
                final Uri audioUri = data.getData();
                final String filePath = FileUtils.getPath(context, audioUri);
                final File selectedFile = new File(filePath);
                if (selectedFile.exists()) {
                    return selectedFile;
                }
            }
        }
        return null;
    }
}
