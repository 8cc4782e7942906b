/*
 * Shows a choice of attachment source and remembers which one the user tapped. onCreate inflates
 * the layout and looks up the close button and the four option rows. setupUI then wires each row
 * to store its AttachmentType and dismiss the dialog. The choice is kept in attachmentType, and a
 * caller reads it through getAttachmentType from a dismiss listener to learn what was picked.
 */
package com.gardevo.eva.ui.filepicker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.ui.filepicker.enums.AttachmentType;

public class AttachmentTypeDialog extends AppCompatDialog {

    public FrameLayout flClose;
    public LinearLayout llPhotoAttachment;
    public LinearLayout llCameraAttachment;
    public LinearLayout llSoundRecorderAttachment;
    public LinearLayout llFileAttachment;

    /**
     * Starts as None and is only changed by setAttachmentTypeAndCloseDialog, so the close button,
     * or any other dismissal that bypasses a row, leaves None.
     */
    public AttachmentType attachmentType = AttachmentType.None;

    public AttachmentTypeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_attachment_type);

        flClose = findViewById(R.id.flClose);
        llPhotoAttachment = findViewById(R.id.llPhotoAttachment);
        llCameraAttachment = findViewById(R.id.llCameraAttachment);
        llSoundRecorderAttachment = findViewById(R.id.llSoundRecorderAttachment);
        llFileAttachment = findViewById(R.id.llFileAttachment);

        // Needs the view fields assigned just above, since it sets a click listener on each of
        // them.
        setupUI();
    }

    public final void setupUI() {
        flClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        llPhotoAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAttachmentTypeAndCloseDialog(AttachmentType.Photo);
            }
        });

        llCameraAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAttachmentTypeAndCloseDialog(AttachmentType.Camera);
            }
        });

        llSoundRecorderAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAttachmentTypeAndCloseDialog(AttachmentType.SoundRecorder);
            }
        });

        llFileAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAttachmentTypeAndCloseDialog(AttachmentType.File);
            }
        });
    }

    /**
     * Stores the choice before dismissing, so a dismiss listener reading getAttachmentType already
     * sees the new value.
     */
    public final void setAttachmentTypeAndCloseDialog(AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
        dismiss();
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }
}
