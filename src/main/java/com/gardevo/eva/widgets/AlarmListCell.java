/*
 * Binds one alarm to a list row: setAlarm parses the alarm's encapsulated JSON and, when it holds
 * an alarm type, restores that type on a background thread before calling setDataToUI on the main
 * thread; otherwise it fills the row at once. setDataToUI sets the read-state icon, status label
 * colour, location or message texts, date, selection checkbox and row height. buildLocation and
 * buildMessage are its two ways of filling the sector texts, and which one runs depends on whether
 * the alarm is an announcement, an SOS alarm or has a location. The view fields must be assigned
 * (as AlarmListCell_ does in onViewChanged) before setAlarm is called.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmType;
import com.gardevo.eva.database.model.location.DbLocationSettings;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.ui.VerticalLabelView;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.EVAUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmListCell extends RelativeLayout {

    public ImageView icon;
    public ImageView confirmRead;
    public ImageView arrow;
    public ImageView check;

    public ImageView attachmentIcon;

    public VerticalLabelView state;
    public LinearLayout bottomAlarmCell;
    public ProgressBar alarmDataLoad;
    public TextView sectorOne;
    public TextView location;
    public TextView sectorTwo;
    public TextView datetime;
    public TextView sectorThree;

    public TextView update;
    public TextView archiveHint;
    public TextView message;
    public TextView title;
    public TextView announcementsMessage;
    public ViewGroup sectorTopContainer;
    public ViewGroup verticalCentered;
    public ViewGroup alarmCellLayout;
    public ViewGroup locationContainer;

    /**
     * Formats publish dates as "dd.MM.yyyy, HH:mm" in the device locale; setDataToUI later bolds
     * the part after the comma.
     */
    public SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    /**
     * When true, setDataToUI may replace the arrow with a checkbox for eligible alarms.
     */
    public boolean isSelectedMode = false;
    public Context mContext;

    /**
     * Alarm most recently passed to setAlarm; the background load compares against it so a slow
     * result for an earlier alarm does not overwrite a row that has since been rebound.
     */
    private DbAlarm mBoundAlarm;

    public AlarmListCell(Context context) {
        super(context);

        this.mContext = context;
    }

    public AlarmListCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;
    }

    /**
     * Is the select mode in the alarm list activated?
     *
     * @param selectedMode whether the alarm list is in select mode
     */
    public void setSelectedMode(boolean selectedMode) {
        isSelectedMode = selectedMode;
    }

    /**
     * Precondition: the view fields are bound and dbAlarm is non-null; setDataToUI reads
     * dbAlarm.alarmType.name, so on the direct path alarmType should already be set.
     */
    public void setAlarm(final DbAlarm dbAlarm) {

        final NetAlarmEncapsulated netAlarmEncapsulated = NetAlarmEncapsulated.fromJson(dbAlarm.encapsulatedEntitiesJSON);
        final EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
        mBoundAlarm = dbAlarm;

        // Sets a first icon from the stored type icon so the row shows something right away; it is
        // replaced below when the JSON carries its own alarm type.
        icon.setImageDrawable(AlarmUtils.getBlueAlarmIcon(mContext, dbAlarm.alarmTypeIcon));

        if (netAlarmEncapsulated != null && netAlarmEncapsulated.alarmType != null) {
            // The spinner stays visible until setDataToUI hides it as its last step.
            alarmDataLoad.setVisibility(VISIBLE);
            icon.setImageDrawable(AlarmUtils.getBlueAlarmIcon(mContext, netAlarmEncapsulated.alarmType.icon));

            // Restore the alarm type off the main thread, then update the UI
            Thread loadDataThread = new Thread(() -> {
                try {
                    // Uses the first stored location settings row to localise the restored type;
                    // any exception is printed and the UI update below still runs with whatever
                    // alarmType already held.
                    dbAlarm.alarmType = EncapsulatedAlarmEntitiesController.restoreAlarmType(
                            databaseHelper,
                            ModelConverter.getLocalizableInstance((DbLocationSettings) databaseHelper
                                    .getDao(DbLocationSettings.class).queryBuilder().queryForFirst()),
                            netAlarmEncapsulated.alarmType);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    // Reference check: if setAlarm was called again with another alarm while this
                    // thread ran, the result is dropped.
                    if (mBoundAlarm == dbAlarm)
                        setDataToUI(dbAlarm, netAlarmEncapsulated);
                });
            });

            loadDataThread.start();
        } else
            setDataToUI(dbAlarm, netAlarmEncapsulated);

    }

    /**
     * Every visible element is reset or set here, so repeated calls on the same cell leave nothing
     * from an earlier alarm. A null read-confirmation state leaves the confirm icon empty.
     */
    public final void setDataToUI(final DbAlarm dbAlarm, final NetAlarmEncapsulated netAlarmEncapsulated) {

        Drawable icon = null;
        if (dbAlarm.alarmReadConfirmationState != null) {
            switch (dbAlarm.alarmReadConfirmationState) {
                case NOT_READ:
                    icon = dbAlarm.gotPush ?
                            ContextCompat.getDrawable(getContext(), R.drawable.not_seen_push_icon) :
                            ContextCompat.getDrawable(getContext(), R.drawable.no_push_not_seen);

                    // Announcement alarms get their label colour from the read state; other alarms
                    // get it from the status colour set further down.
                    if (dbAlarm.isAnnouncementAlarm())
                        state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_blue));
                    break;
                case READ:
                    icon = dbAlarm.confirmed ?
                            ContextCompat.getDrawable(getContext(), R.drawable.push_seen) :
                            ContextCompat.getDrawable(getContext(), R.drawable.no_push_seen);

                    if (dbAlarm.isAnnouncementAlarm())
                        state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_hint));
                    break;
                case CONFIRMED:
                    icon = ContextCompat.getDrawable(getContext(), R.drawable.push_seen);

                    if (dbAlarm.isAnnouncementAlarm())
                        state.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey_hint));
                    break;
            }
        }

        confirmRead.setImageDrawable(icon);
        confirmRead.setVisibility(VISIBLE);

        attachmentIcon.setVisibility(GONE);
        if (dbAlarm.getAttachmentList() != null && !dbAlarm.getAttachmentList().isEmpty())
            attachmentIcon.setVisibility(VISIBLE);

        update.setVisibility(GONE);

        // The "updated" badge appears only for a running alarm that reports changes, and is hidden
        // otherwise.
        if (dbAlarm.isRunning() && dbAlarm.hadChanges()) {
            update.setText(getContext().getString(R.string.alarm_state_updated).toUpperCase());
            update.setVisibility(VISIBLE);
        }

        if (!dbAlarm.isAnnouncementAlarm())
            state.setBackgroundColor(AlarmUtils.getStatusColorActionBar(mContext, dbAlarm));

        state.setText(dbAlarm.alarmType.name);

        if (dbAlarm.isExternal) {
            location.setText(formatLocationTitle(dbAlarm));
            location.setVisibility(VISIBLE);
        } else
            location.setVisibility(GONE);

        // Clears sector texts, their drawables and the message/title views left from a previous
        // bind before the branches below decide what to show.
        sectorOne.setText("");
        sectorTwo.setText("");
        sectorThree.setText("");
        sectorOne.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        sectorTwo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        sectorThree.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        message.setText("");
        message.setVisibility(GONE);
        title.setText("");
        title.setVisibility(GONE);
        announcementsMessage.setText("");
        announcementsMessage.setVisibility(GONE);
        locationContainer.setVisibility(VISIBLE);

        // Three cases: announcements show title and message and hide the location block; non-SOS
        // alarms with a location build the sector chips; anything else falls back to buildMessage
        // with a default text.
        if (dbAlarm.isAnnouncementAlarm()) {
            if(!TextUtils.isEmpty(dbAlarm.title)) {
                title.setText(dbAlarm.title);
                title.setVisibility(VISIBLE);
            }

            locationContainer.setVisibility(GONE);

            announcementsMessage.setText(dbAlarm.message);
            announcementsMessage.setVisibility(VISIBLE);
        } else if (!DbAlarmType.isSos(dbAlarm.alarmTypeId)) {
            if (dbAlarm.location != null) {
                buildLocation(dbAlarm);

                if(!TextUtils.isEmpty(dbAlarm.message)) {
                    message.setText(AlarmUtils.convertAlarmMessage(dbAlarm.message + " "));
                    message.setVisibility(VISIBLE);
                }
            } else {
                // The default text depends on category: ALARM gets the "without building" string,
                // any other category gets the empty SOS message string.
                buildMessage(dbAlarm, (dbAlarm.category == DbAlarm.Category.ALARM) ?
                    getResources().getString(R.string.alarm_without_building) :
                    getResources().getString(R.string.alarm_sos_message_empty));
            }
        } else
            buildMessage(dbAlarm, getResources().getString(R.string.alarm_sos_message_empty));

        // Prefers the update time over the creation time, so an edited alarm shows when it last
        // changed.
        Date publishDateTime = (dbAlarm.updatedAt == null) ? dbAlarm.createdAt : dbAlarm.updatedAt;
        
        if (publishDateTime != null) {
            String date = EVAUtils.convertDate(getContext(), mDateFormatter, publishDateTime);

            Spannable spanRange = new SpannableString(date);
            // The bold span runs from just after the first comma to the end; if the text has no
            // comma, indexOf returns -1, the span starts at 0 and the whole string is bold.
            spanRange.setSpan(new StyleSpan(Typeface.BOLD), date.indexOf(",") + 1, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            datetime.setText(spanRange);
        } else {
            datetime.setText("UNKNOWN DATE");
        }

        // The checkbox appears only in select mode, for an active alarm whose type priority key
        // equals 3, and only if it is an info alarm or the user may stop this alarm type;
        // otherwise the arrow is shown.
        if (isSelectedMode && netAlarmEncapsulated != null && netAlarmEncapsulated.alarmType != null
                && netAlarmEncapsulated.alarmType.prioKey == 3
                && dbAlarm.isActive() && (dbAlarm.isInfoAlarm() || EVApplication.mInstance.hasStopPermission(dbAlarm.alarmTypeId))) {
            arrow.setVisibility(INVISIBLE);
            check.setVisibility(VISIBLE);

            // Checked state comes from the application-wide list of selected alarms.
            if (EVApplication.mInstance.getCheckedAlarmsFromList().contains(dbAlarm))
                check.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox_checked));
            else
                check.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.checkbox));
        } else {
            arrow.setVisibility(VISIBLE);
            check.setVisibility(GONE);
        }

        try {
            // Hides the bottom line for a non-SOS alarm with no location and no sector structure
            // when it holds nothing or only the "without building" fallback; exceptions are
            // printed and the row is still completed.
            if (!DbAlarmType.isSos(dbAlarm.alarmTypeId) && TextUtils.isEmpty(dbAlarm.location) &&
                    !dbAlarm.hasSectorStructure &&
                    (sectorThree.getText().toString().isEmpty() ||
                            sectorThree.getText().toString().equals(getResources().getString(R.string.alarm_without_building))))
                sectorThree.setVisibility(GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // External alarms show the extra location line, so they use the taller height dimension.
        int height = getResources().getDimensionPixelSize(R.dimen.alarm_cell_height_internal);

        if (dbAlarm.isExternal)
            height = getResources().getDimensionPixelSize(R.dimen.alarm_cell_height_external);

        ViewGroup.LayoutParams layoutParams = verticalCentered.getLayoutParams();
        layoutParams.height = height;
        verticalCentered.setLayoutParams(layoutParams);

        alarmDataLoad.setVisibility(GONE);
    }

    /**
     * Fills the bottom line when no location is shown. The alarm's own message wins over the given
     * default: a converted message longer than 25 characters goes into the multi-line message view
     * and the bottom line is hidden, e.g. 30 characters; 25 or fewer stay in the bottom line. With
     * no message, an SOS alarm with an initiator name shows that name instead.
     */
    public final void buildMessage(DbAlarm alarm, String message) {
        sectorOne.setVisibility(GONE);
        sectorTwo.setVisibility(GONE);
        sectorThree.setVisibility(VISIBLE);

        if (!TextUtils.isEmpty(alarm.message)) {
            message = AlarmUtils.convertAlarmMessage(alarm.message);

            if (message.length() > 25) {
                this.message.setText(message + " ");
                this.message.setVisibility(VISIBLE);
                sectorThree.setVisibility(GONE);
                return;
            } else {
                this.message.setVisibility(GONE);
            }
        } else if(DbAlarmType.isSos(alarm.alarmTypeId) && !TextUtils.isEmpty(alarm.initiatorName)) {
            message = alarm.initiatorName;
        }

        sectorThree.setText(message);
    }

    /**
     * Returns the location name, or an empty string when it is null or empty.
     */
    public final String formatLocationTitle(DbAlarm dbAlarm) {
        if(dbAlarm.locationName != null && !dbAlarm.locationName.isEmpty()) {
            return  dbAlarm.locationName;
        }
        return "";
    }

    /**
     * Returns the location, or the "without building" string when it is null or empty; setDataToUI
     * compares against that same string to decide whether to hide the line.
     */
    public final String formatTitle(DbAlarm dbAlarm) {
        if(!TextUtils.isEmpty(dbAlarm.location))
            return dbAlarm.location;
        else {
            return getResources().getString(R.string.alarm_without_building);
        }
    }

    /**
     * Shows up to two grey chips above the location: sectorTwo for room sectors and sectorOne for
     * alarm sectors. A count of 1 shows that sector's single name, any other non-zero count shows
     * the formatted count string, e.g. 3 rooms gives the room string formatted with 3. The top
     * container is shown only if at least one count is non-zero.
     */
    private void buildLocation(DbAlarm alarm) {
        sectorTopContainer.setVisibility(GONE);
        sectorTwo.setVisibility(GONE);
        sectorOne.setVisibility(GONE);

        if (alarm.roomSectorsCount != 0) {
            sectorTopContainer.setVisibility(VISIBLE);

            String one = (alarm.roomSectorsCount == 1) ? alarm.singleRoomSectorName : getResources().getString(R.string.alarm_list_sector_room, alarm.roomSectorsCount);

            sectorTwo.setText(one);
            sectorTwo.setBackground(getBackgroundShape());
            // Padding is in pixels and is set after the background, since the chip shape is drawn
            // behind the text.
            sectorTwo.setPadding(20, 5, 20, 5);
            sectorTwo.setVisibility(VISIBLE);
        }

        if (alarm.alarmSectorsCount != 0) {
            sectorTopContainer.setVisibility(VISIBLE);
            String two = (alarm.alarmSectorsCount == 1) ? alarm.singleAlarmSectorName : getResources().getString(R.string.alarm_list_sector_alarm, alarm.alarmSectorsCount);

            sectorOne.setText(two);
            sectorOne.setBackground(getBackgroundShape());
            sectorOne.setPadding(20, 5, 20, 5);
            sectorOne.setVisibility(VISIBLE);
        }

        sectorThree.setText(formatTitle(alarm));
        sectorThree.setVisibility(VISIBLE);

    }

    public Drawable getBackgroundShape() {
        // Eight values give x and y radii for the four corners, all 20 px; no inner rectangle, so
        // the shape is filled.
        float[] outerRadii = new float[]{20, 20, 20, 20, 20, 20, 20, 20};

        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);

        // A new drawable is built on each call, so each chip gets its own instance.
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(Color.rgb(211, 211, 211));

        return shapeDrawable;
    }

    /**
     * Shows the archive hint for any signed-in user and hides it for guests.
     */
    public void showArchive() {
        if(EVApplication.mInstance.isGuestUser())
            archiveHint.setVisibility(GONE);
        else
            archiveHint.setVisibility(VISIBLE);
    }

}
