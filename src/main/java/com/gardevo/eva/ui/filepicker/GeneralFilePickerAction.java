/*
 * Routes an attachment request to the matching capture or picker action in two steps. start shows
 * the type dialog and, once it closes, calls the start method of the action for the chosen type.
 * onResult later turns the request code back into a type and hands the result to that same
 * action's onResult.
 */
package com.gardevo.eva.ui.filepicker;

import android.content.Context;
import android.content.Intent;

import com.gardevo.eva.interfaces.IAttachmentFileRequester;
import com.gardevo.eva.ui.filepicker.enums.AttachmentType;

import java.io.File;

public abstract class GeneralFilePickerAction {

    public static void start(final IAttachmentFileRequester fileRequester) {
        final AttachmentTypeDialog attachmentTypeDialog = new AttachmentTypeDialog(fileRequester.getActivity());
        // The choice is read only when the dialog closes, and None, from the close button, starts
        // nothing.
        attachmentTypeDialog.setOnDismissListener(dialog -> {
            switch (attachmentTypeDialog.getAttachmentType()) {
                case Photo:
                    ShootCameraPhotoAction.start(fileRequester);
                    break;
                case Camera:
                    ShootCameraVideoAction.start(fileRequester);
                    break;
                case SoundRecorder:
                    RecordAudioAction.start(fileRequester);
                    break;
                case File:
                    SelectFileAction.start(fileRequester);
                    break;
                case None:
            }
        });
        attachmentTypeDialog.show();
    }

    public static File onResult(int requestCode, int resultCode, File attachmentFile, Intent data, Context context) {

        // Each action sends its type's id as the request code, so this recovers which action made
        // the request.
        final AttachmentType attachmentType = AttachmentType.fromId(requestCode);

        switch (attachmentType) {
            case Photo:
                return ShootCameraPhotoAction.onResult(requestCode, resultCode, attachmentFile, data, context);
            case Camera:
                return ShootCameraVideoAction.onResult(requestCode, resultCode, attachmentFile, data, context);
            case SoundRecorder:
                return RecordAudioAction.onResult(requestCode, resultCode, attachmentFile, data, context);
            case File:
                // SelectFileAction.onResult takes no prepared file, so only the returned intent
                // data is passed on.
                return SelectFileAction.onResult(requestCode, resultCode, data, context);
            case None:
        }

        // Reached for None, which yields no file.
        return null;
    }
}
