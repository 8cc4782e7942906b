/*
 * Asks a camera app to take a photo into a temp image file and, on success, returns that file.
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

public abstract class ShootCameraPhotoAction {

    public static void start(final IAttachmentFileRequester fileRequester) {

        // Start the camera imageIntent
        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageIntent.putExtra("return-data", true);

        File attachmentFile = null;
        try {
            // On failure the file stays null, and the check below then skips launching the camera.
            attachmentFile = FileUtils.createTempImageFile(fileRequester.getActivity(), "attachment");
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }

        // Continue only if the File was successfully created
        if (imageIntent.resolveActivity(fileRequester.getActivity().getPackageManager()) != null
                && attachmentFile != null) {

            // The camera app gets a content URI from FileProvider rather than a file path, and the
            // authority string must match a provider the app declares or this call throws.
            Uri attachmentFileUri = FileProvider.getUriForFile(fileRequester.getActivity(),
                    "com.telrinix.evalarm.prod.provider2", attachmentFile);
            imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentFileUri);

            // Photo's id is the request code that routes the result back to this class.
            fileRequester.startIntent(imageIntent, AttachmentType.Photo.id(), attachmentFile);
        }
    }

    public static File onResult(int requestCode, int resultCode, File attachmentFile, Intent data, Context context) {

        // With EXTRA_OUTPUT set, the photo is written into the prepared file, so the result is
        // read from attachmentFile rather than data. A cancelled capture or a missing file yields
        // null.
        if (requestCode == AttachmentType.Photo.id() && resultCode == Activity.RESULT_OK) {
            // Image captured and saved to fileUri specified in the Intent
            if (attachmentFile != null && attachmentFile.exists()) {
                return attachmentFile;
            }
        }
        return null;
    }
}
