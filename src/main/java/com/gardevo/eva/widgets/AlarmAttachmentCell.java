/*
 * Shows one alarm attachment: its timestamp with the time part in bold, an underlined filename cut
 * to 25 characters plus the extension, the uploader's name, and a label that depends on the
 * attachment kind. Views and data can arrive in either order, so setData and afterViews both call
 * trySetDataToUI, which does nothing until the views are bound and an attachment is present.
 * Clicks on the filename and the uploader name go to the listener, which is read at click time.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.interfaces.OnAttachmentDetailClickListener;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class AlarmAttachmentCell extends LinearLayout {

    public TextView value;

    public TextView kind;

    public TextView timestamp;

    public View uploaderInfo;

    public TextView attachUploaderName;

    public Context mContext;
    /**
     * Uses the default locale. The comma in the pattern is what the bold span in trySetDataToUI
     * keys on.
     */
    public SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    public boolean afterViews = false;
    public OnAttachmentDetailClickListener mListener;
    public DbAttachment attachment;

    public AlarmAttachmentCell(Context context) {
        super(context);
        init(context);
    }

    public final void init(Context context) {
        this.setOrientation(HORIZONTAL);
        this.setPadding(10, 10, 10, 10);
        this.mContext = context;
    }

    public void afterViews() {
        this.afterViews = true;
        trySetDataToUI();
    }

    public void setListener(OnAttachmentDetailClickListener listener) {
        this.mListener = listener;
    }

    public void setData(DbAttachment dbAttachment) {
        this.attachment = dbAttachment;

        trySetDataToUI();
    }

    @SuppressWarnings("all")
    private void trySetDataToUI() {
        // For example, setData called before afterViews stores the attachment and returns here,
        // and the later afterViews call then fills the views.
        if (!afterViews || attachment == null) {
            return;
        }

        try {
            this.setVisibility(VISIBLE);

            if (attachment.timestamp != null) {
                String alarmDate = EVAUtils.convertDate(getContext(), mDateFormatter, attachment.timestamp);
                Spannable spannable = new SpannableString(alarmDate);
                // Bold runs from just after the first comma to the end, so with the "dd.MM.yyyy,
                // HH:mm" pattern it covers the time. Without a comma, indexOf gives -1, the start
                // becomes 0 and the whole string is bold.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), alarmDate.indexOf(",") + 1, alarmDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                timestamp.setText(spannable);
            } else {
                timestamp.setVisibility(GONE);
            }

            // shorten long filenames, keeping the extension at the end
            String tmp = attachment.filename;
            // For a 40-character name ending in ".pdf", the text becomes its first 25 characters,
            // then "..." and "pdf", 31 characters in all, because the dot before the extension is
            // dropped. A null filename throws here and is caught below.
            if (attachment.filename.length() > 25) {
                tmp = attachment.filename.substring(0, 25) + "..." + FilenameUtils.getExtension(attachment.filename);
            }
            SpannableString content = new SpannableString(tmp);
            content.setSpan(new UnderlineSpan(), 0, tmp.length(), 0);
            value.setText(content);

            // Default set it to gone
            uploaderInfo.setVisibility(GONE);

            // Only set data into this if we have an uploader name
            if (attachment.getUploadedBy() != null) {
                SpannableString sUser = new SpannableString(attachment.getUploadedBy());
                sUser.setSpan(new UnderlineSpan(), 0, attachment.getUploadedBy().length(), 0);
                attachUploaderName.setText(sUser);
                // mListener is read when the click happens, so setListener may be called after
                // setData.
                attachUploaderName.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onUserClick(attachment);
                        }
                    }
                });
                uploaderInfo.setVisibility(VISIBLE);
            }

            // set Kind
            if (attachment.kind.equals("alarm_type")) {
                // For the "alarm_type" kind the uploader row and timestamp are hidden again even
                // if they were shown above. A kind other than this or "custom" hides the label.
                kind.setText(mContext.getString(R.string.attachment_title) + ": ");
                uploaderInfo.setVisibility(GONE);
                timestamp.setVisibility(GONE);
            } else if (attachment.kind.equals("custom")) {
                kind.setText(mContext.getString(R.string.added));
            } else {
                kind.setVisibility(GONE);
            }
        } catch (Throwable t) {
            // Any failure, such as a null kind or filename, is logged and skips the remaining
            // steps, leaving the views partly filled.
            LogWrapper.e(this.getClass().getSimpleName(), "AfterViews", t);
        }
    }

    public void cellAttachValue() {
        if (mListener != null) {
            mListener.onDetailClick(attachment);
        }
    }

    public void cellAttachValueLongClick() {
        // Shows the full filename, since the displayed value may be shortened.
        Toast.makeText(getContext(), attachment.filename, Toast.LENGTH_LONG).show();
    }
}
