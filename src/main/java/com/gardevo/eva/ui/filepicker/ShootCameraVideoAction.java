/*
 * Asks a camera app to record a video into a temp mp4 file and, on success, returns that file. It
 * follows the same flow as the photo action but uses the Camera type.
 */
package com.gardevo.eva.ui.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.gardevo.eva.interfaces.IAttachmentFileRequester;
import com.gardevo.eva.ui.filepicker.enums.AttachmentType;
import com.gardevo.eva.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;

public abstract class ShootCameraVideoAction {

    public static void start(final IAttachmentFileRequester fileRequester) {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoIntent.putExtra("return-data", true);
        // A quality value of 0 requests low quality from the capture app.
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        File attachmentFile = null;
        try {
            // After a creation error the file stays null, which stops the launch below.
            attachmentFile = FileUtils.createTempFile(fileRequester.getActivity(), "attachment", "mp4");
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }

        // Continue only if the File was successfully created
        if (videoIntent.resolveActivity(fileRequester.getActivity().getPackageManager()) != null
                && attachmentFile != null) {

            // FileProvider supplies the content URI that the capture app writes to, and the
            // authority must match a declared provider.
            Uri attachmentFileUri = FileProvider.getUriForFile(fileRequester.getActivity(),
                    "com.telrinix.evalarm.prod.provider2", attachmentFile);
            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentFileUri);

            // Camera's id is the request code, which lets GeneralFilePickerAction send the result
            // back to this class.
            fileRequester.startIntent(videoIntent, AttachmentType.Camera.id(), attachmentFile);
        }
    }

    public static File onResult(int requestCode, int resultCode, File resultFile, Intent data, Context context) {
        // The data intent is ignored and the prepared file is the result, with null on cancel or
        // when the file is gone.
        if (requestCode == AttachmentType.Camera.id() && resultCode == Activity.RESULT_OK) {
            if (resultFile != null && resultFile.exists()) {
                return resultFile;
            }
        }
        return null;
    }
}
