package com.gardevo.eva.ui.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gardevo.eva.interfaces.IAttachmentFileRequester;
import com.gardevo.eva.ui.filepicker.enums.AttachmentType;
import com.gardevo.eva.utils.files.FileUtils;

import java.io.File;

public abstract class SelectFileAction {

    public static void start(final IAttachmentFileRequester fileRequester) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("*/*");
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // The chosen file is copied into the cache folder on return, so that folder is passed as
        // the source.
        fileRequester.startIntent(fileIntent, AttachmentType.File.id(), fileRequester.getActivity().getCacheDir());
    }

    public static File onResult(int requestCode, int resultCode, Intent data, Context context) {
        // The chosen uri is turned into a readable file path; a uri that can't be read yields null.
        if (requestCode == AttachmentType.File.id() && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                final String filePath = FileUtils.getPath(context, data.getData());
                if (filePath != null && new File(filePath).exists()) {
                    return new File(filePath);
                }
            }
        }
        return null;
    }
}
