/*
 * Shows one entry of an alarm's status history: a label for the kind of change, the initiator name
 * underlined, the server timestamp with its time part bold, and a note marker. Rendering runs only
 * once afterViews has been called and setData has supplied a status, in either order, through
 * trySetDataToUI. Entries without an initiator name are hidden. onInfoClick opens a dialog with
 * the note, and cellLogsValue passes the initiator's details to the listener.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.BaseActivity;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.fragments.InfoDialogFragment;
import com.gardevo.eva.interfaces.IUserDetailsClick;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlarmStatusHistoryCell extends LinearLayout {

    /**
     * Set by afterViews; together with a non-null status it lets trySetDataToUI render.
     */
    public boolean afterViews = false;

    public IUserDetailsClick mListener;

    public DbAlarmStatus status;
    public boolean isAlarmExternal;

    public AlarmStatusHistoryCell(Context context) {
        super(context);
        init();
    }

    public TextView cellLogsType;

    public TextView cellLogsValue;

    public TextView timestamp;

    public View cellStatusNote;

    /**
     * Same day, month, year and 24-hour time pattern used for the timestamp; the comma after the
     * year marks where the bold part starts.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat(
            "dd.MM.yyyy, HH:mm", Locale.getDefault());

    public InfoDialogFragment infoDialogFragment;

    private void init() {
        this.setOrientation(LinearLayout.HORIZONTAL);
        // These padding values are raw pixels, not dp.
        this.setPadding(10, 10, 10, 10);

    }

    /**
     * Called once the child views are bound; renders at once if setData already ran.
     */
    public void afterViews() {
        afterViews = true;
        trySetDataToUI();
    }

    public void setListener(IUserDetailsClick listener) {
        this.mListener = listener;
    }

    /**
     * May be called before or after afterViews; a later call with a new status renders again.
     */
    public void setData(DbAlarmStatus status, boolean isAlarmExternal) {
        this.status = status;
        this.isAlarmExternal = isAlarmExternal;

        trySetDataToUI();
    }

    private void trySetDataToUI() {
        if (afterViews && status != null) {
            try {
                if (TextUtils.isEmpty(status.initiatorName)) {
                    this.setVisibility(GONE);
                } else {
                    this.setVisibility(VISIBLE);

                    // A null classification means a plain update. CONFIRMED and UNCONFIRMED both
                    // read as "created by", STOPPED as "stopped by", and other states leave the
                    // label unchanged.
                    DbAlarm.State classified = DbAlarmStatus
                            .classifyAlarmStatus(status);
                    if (classified != null) {
                        switch (classified) {
                            case CONFIRMED:
                                cellLogsType.setText(getContext().getString(
                                        R.string.alarm_created_by));
                                break;
                            case STOPPED:
                                cellLogsType.setText(getContext().getString(
                                        R.string.alarm_stopped_by));
                                break;
                            case UNCONFIRMED:
                                cellLogsType.setText(getContext().getString(
                                        R.string.alarm_created_by));
                                break;
                            default:
                                break;
                        }
                    } else
                        cellLogsType.setText(getContext().getString(
                                R.string.alarm_updated_by));

                    String dateString = EVAUtils.convertDate(getContext(),
                            mDateFormater, status.timestampServer);
                    // Bold starts just after the first comma, so with this pattern only the time
                    // part and its leading space are bold. For a 17-character string with the
                    // comma at index 10, the span covers 11 to 17. Without a comma, indexOf gives
                    // -1, so the whole string is bold.
                    Spannable sb = new SpannableString(dateString);
                    StyleSpan bold = new StyleSpan(
                            android.graphics.Typeface.BOLD); // Span to make text
                    // bold
                    sb.setSpan(bold, dateString.indexOf(",") + 1,
                            dateString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    timestamp.setText(sb);

                    SpannableString content = new SpannableString(
                            status.initiatorName);
                    // The underline spans the whole initiator name.
                    content.setSpan(new UnderlineSpan(), 0,
                            status.initiatorName.length(), 0);

                    cellLogsValue.setText(content);

                    if (!TextUtils.isEmpty(status.note)) {
                        cellStatusNote.setVisibility(VISIBLE);
                    } else {
                        cellStatusNote.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable e) {
                // Any failure is logged and leaves the cell only partly filled.
                LogWrapper.e(getClass().getSimpleName(), "AfterViews", e);
            }
        }
    }

    /**
     * Does nothing when the note is empty. status must already be set. Showing the dialog casts
     * the context to BaseActivity, and any failure there is logged.
     */
    public void onInfoClick(View view) {
        if (!TextUtils.isEmpty(status.note)) {
            try {
                String title = getContext().getString(R.string.alarm_info);
                infoDialogFragment = InfoDialogFragment
                        .newInstance(title, status.note);
                infoDialogFragment.show(((BaseActivity) getContext())
                        .getSupportFragmentManager(), "info_dialog");
            } catch (Throwable e) {
                LogWrapper.e("AlarmStatusCell", "showDialog", e);
            }
        }
    }

    /**
     * Hands the initiator's stored JSON to the listener with an empty second argument; nothing
     * happens without a listener, and status must already be set.
     */
    public void cellLogsValue() {
        if (mListener != null) {
            mListener.onContactDetailsClick(status.initiatorInfoJSON, "");
        }
    }

}
