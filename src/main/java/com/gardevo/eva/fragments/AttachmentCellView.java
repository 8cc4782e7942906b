/*
 * Row that lets the user attach one file or remove it. setFragment keeps a weak reference to the
 * owning fragment and builds the row through init. A tap, or a StartImagePickerActivity event,
 * launches the picker through AttachmentController using the launcher from
 * setAttachmentPickerLauncher. The owner forwards the picker result through handleActivityResult,
 * and the controller's callbacks then either show the chosen file through updateAttachment or
 * report an error.
 */
package com.gardevo.eva.fragments;

import com.gardevo.eva.events.Event;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.controllers.AttachmentController;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.events.Event.StartImagePickerActivity;
import com.gardevo.eva.interfaces.OnAttachmentSelectionErrorListener;
import com.gardevo.eva.ui.TextViewAbel;
import com.gardevo.eva.utils.LogWrapper;

import java.io.File;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AttachmentCellView extends LinearLayout implements View.OnClickListener {

    public static final String TAG = AttachmentCellView.class.getSimpleName();

    /**
     * The chosen file, or null when none is chosen; it decides whether a tap removes the file or
     * picks one.
     */
    public File attachmentFile;
    public TextViewAbel fileLabel;
    public ImageButton attachmentAddButton;
    public DbAlarmType alarmType;
    public ActivityResultLauncher attachmentPickerLauncher;
    public AttachmentController attachmentController;

    /**
     * Weak so the row does not keep its fragment alive; once get() returns null, no picker is
     * launched.
     */
    public WeakReference weakFragment;

    public AttachmentCellView(Context context) {
        super(context);
    }

    public AttachmentCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
        this.weakFragment = new WeakReference<>(fragment);
        // init runs only once the fragment has a context; otherwise the row stays empty and
        // updateAttachment does nothing.
        if (fragment.getContext() != null) {
            init(fragment.getContext());
        }
    }

    public void setAttachmentPickerLauncher(ActivityResultLauncher launcher) {
        this.attachmentPickerLauncher = launcher;
    }

    public void handleActivityResult(Intent data) {
        if (attachmentController != null) {
            attachmentController.handleActivityResult(data);
        }
    }

    public File getAttachmentFile() {
        return attachmentFile;
    }

    public void setAlarmType(DbAlarmType alarmType) {
        this.alarmType = alarmType;
    }

    public final void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and added at the end of init, after the button and the
        // controller callbacks are wired.
        View rootView = inflater.inflate(R.layout.fragment_attachment_cell, this, false);

        attachmentController = new AttachmentController(getContext());

        fileLabel = (TextViewAbel) rootView.findViewById(R.id.cell_attachment_title);
        attachmentAddButton = (ImageButton) rootView.findViewById(R.id.cell_attach_add);
        attachmentAddButton.setOnClickListener(this);

        // The controller reports the chosen path; that file becomes the attachment and the label
        // and button switch to the attached state.
        attachmentController.setOnAttachmentSelectionFinished((filePath, fileUri) -> {
		this.updateAttachment(new File(filePath));
	});

        attachmentController.setOnAttachmentSelectionError(new OnAttachmentSelectionErrorListener() {
            @Override
            public void OnError(String path) {
                Toast.makeText(getContext(), com.radaee.viewlib.R.string.file_not_exist, Toast.LENGTH_LONG).show();
            }

            @Override
            public void OnFileSizeTooBig(String path) {
                Toast.makeText(getContext(), R.string.file_size_limitation_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void OnFileInInaccessibleDirectory(String path) {
                // Guarded so that a failure to show the dialog is logged instead of thrown out of
                // the callback.
                try {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.file_in_inaccessible_directory)
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .show();
                } catch (Throwable ex) {
                    LogWrapper.e(TAG, "showDialog", ex);
                }
            }
        });

        addView(rootView);
    }

    public void updateAttachment(File attachment) {
        // A null button means init has not run, so there are no views to update.
        if (attachmentAddButton == null) {
            return;
        }

        attachmentFile = attachment;
        if (attachmentFile != null) {
            fileLabel.setText(attachmentFile.getName());
        } else {
            fileLabel.setText(getContext().getResources().getText(R.string.alarm_add_attachment));
        }

        // The button shows add while no file is set and a wastebin once one is, matching onClick,
        // which removes the file in that state; after choosing a.pdf the label reads a.pdf and the
        // next tap clears it.
        Drawable image = attachmentAddButton.getContext().getResources().getDrawable(R.drawable.add);
        image = attachmentFile != null ? attachmentAddButton.getContext().getResources().getDrawable(R.drawable.btn_delete_wastbin) : image;
        attachmentAddButton.setImageDrawable(image);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event.StartImagePickerActivity event) {
        // Same launch as onClick; it needs a live fragment and a launcher.
        if (weakFragment.get() != null && attachmentPickerLauncher != null) {
            attachmentController.startPickerActivity((Fragment) weakFragment.get(), attachmentPickerLauncher);
        }
    }

    @Override
    public void onClick(View v) {
        if (attachmentFile != null) {
            updateAttachment(null);
        } else if (weakFragment.get() != null && attachmentPickerLauncher != null) {
            attachmentController.startPickerActivity((Fragment) weakFragment.get(), attachmentPickerLauncher);
        }
    }
}
