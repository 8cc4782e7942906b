/*
 * Shows one alarm-level history entry: the level name, a created-by or added-by label chosen by
 * isNew, the addedAt time with its time part bold, and the underlined user name. It fills its
 * views only after both afterViews and setData have run, whichever comes last. Tapping the info
 * icon opens an InfoDialogFragment with the level name and description. Tapping the user name
 * reports the level's contact to the listener.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.BaseActivity;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.fragments.InfoDialogFragment;
import com.gardevo.eva.interfaces.OnUserClickedListener;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlarmLevelHistoryCell extends LinearLayout {
    public TextView cellLevelValue;
    
    public TextView cellLogsValue;
    
    public TextView cellLogsType;
    
    public TextView timestamp;

    public ImageView openInfo;
    
    public OnUserClickedListener mListener;
    public LnkAlarmLevel_Alarm alarmLevel;
    public boolean isNew;
    public boolean afterViews = false;
    /**
     * Formats addedAt with the default locale. The comma in the pattern is what the bold span keys
     * on.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    public InfoDialogFragment infoDialogFragment;

    public AlarmLevelHistoryCell(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.setOrientation(HORIZONTAL);
        this.setPadding(10, 10, 10, 10);
    }

    public void afterViews() {
        this.afterViews = true;
        trySetDataToUI();
    }

    public void setData(LnkAlarmLevel_Alarm alarmLevel, boolean isNew) {
        this.alarmLevel = alarmLevel;
        this.isNew = isNew;
        trySetDataToUI();
    }

    public void setListener(OnUserClickedListener listener) {
        this.mListener = listener;
    }


    public void openInfo(View v) {
        try {
            // Display the fragment as a dialog
            infoDialogFragment = InfoDialogFragment.newInstance(alarmLevel.levelName, alarmLevel.levelDescription);
            // Needs the context to be a BaseActivity for its fragment manager. Any other context
            // makes the cast throw, which is logged, and no dialog appears.
            infoDialogFragment.show(
                    ((BaseActivity) getContext()).getSupportFragmentManager(),
                    "info_dialog"
            );
        } catch (Throwable t) {
            LogWrapper.e("AlarmLevelHistory", "showDialog", t);
        }
    }

    @SuppressWarnings("all")
    private void trySetDataToUI() {
        if (afterViews && alarmLevel != null) {
            try {
                cellLevelValue.setText(alarmLevel.levelName);
                cellLogsType.setText(this.getResources().getString(isNew ? R.string.alarm_created_by : R.string.alarm_added_by));
                String alarmDate = EVAUtils.convertDate(getContext(), mDateFormater, alarmLevel.addedAt);
                Spannable spannable = new SpannableString(alarmDate);
                // Bold starts after the first comma, so only the time part is bold. With no comma
                // the start is 0 and the whole text is bold.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), alarmDate.indexOf(",") + 1, alarmDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                timestamp.setText(spannable);

                // A null user name becomes an empty string, so the SpannableString and the span
                // get a valid length.
                SpannableString sUser = new SpannableString(alarmLevel.userName == null ? "" : alarmLevel.userName);
                sUser.setSpan(new UnderlineSpan(), 0, sUser.length(), 0);
                cellLogsValue.setText(sUser);

                // The click listener is set only when a contact exists, and mListener is checked
                // at click time.
                if (alarmLevel.contact != null) {
                    cellLogsValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.onUserClick(alarmLevel.contact);
                            }

                        }
                    });
                }

                // Both the label and the name are hidden for a null or empty user name, even when
                // a contact listener was set above.
                if (alarmLevel.userName == null || alarmLevel.userName.isEmpty()) {
                    cellLogsType.setVisibility(GONE);
                    cellLogsValue.setVisibility(GONE);
                }

            } catch (Throwable t) {
                LogWrapper.e(this.getClass().getSimpleName(), "AfterViews", t);
            }
        }

    }
}
