/*
 * Renders one alarm push notification as a card. setDataToUI reads the push and its
 * AlarmNotificationDTO and fills the header, state, type name, message, location, room and sector
 * rows, creator line and date. For kind 2 pushes it also lists the changed alarm parts through
 * buildLastChanges, and buildLocation fills the room and sector rows from counts on the alarm. The
 * view fields are assigned by AlarmNotificationCell_ in onViewChanged and must be bound before
 * setDataToUI runs. The statuses list and the tts engine are kept between calls.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.controllers.PushNotificationController;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.dto.AlarmNotificationDTO;
import com.gardevo.eva.utils.AlarmUtils;
import com.gardevo.eva.utils.ConversionUtils;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class AlarmNotificationCell extends RelativeLayout {
    /**
     * Day, month and four-digit year, then 24-hour hours and minutes; setDataToUI passes it to
     * EVAUtils.convertDate for the time row.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    /**
     * Status history of the alarm rendered last, sorted in place; each setDataToUI call replaces
     * it, and it is null when that call had no alarm.
     */
    public ArrayList<DbAlarmStatus> statuses;

    /**
     * Speech engine from the latest speaking call; the next speaking call shuts it down before
     * creating another.
     */
    public TextToSpeech tts = null;

    /**
     * Read by setDataToUI: when true and an alarm is present, the alarm is spoken after rendering,
     * so callers set it before that call.
     */
    public boolean speak = false;

    /**
     * Adds 5 dp of bottom padding. If layout params are already present as margin params, sets a
     * 15 dp margin on every side. For LinearLayout params it centres the cell and gives it a
     * weight of 1 in its parent.
     */
    public AlarmNotificationCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        //WE NEED SOME BOTTOM PADDING
        int padding = ConversionUtils.convertDpToPixel(5, getContext());

        setPadding(0, 0, 0, padding);

        ViewGroup.LayoutParams params = getLayoutParams();

        if (params instanceof ViewGroup.MarginLayoutParams) {
            int marginBottom = ConversionUtils.convertDpToPixel(15, getContext());

            ((ViewGroup.MarginLayoutParams) params).setMargins(marginBottom, marginBottom,marginBottom, marginBottom);

            setLayoutParams(params);
        }

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
            ((LinearLayout.LayoutParams) params).weight = 1;
        }
    }

    /**
     * Same setup as the attribute constructor, for cells created in code.
     */
    public AlarmNotificationCell(Context context) {
        super(context);

        //WE NEED SOME BOTTOM PADDING
        int padding = ConversionUtils.convertDpToPixel(5, getContext());
        setPadding(0, 0, 0, padding);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final int marginBottom = ConversionUtils.convertDpToPixel(15, getContext());
            ((ViewGroup.MarginLayoutParams) params).setMargins(marginBottom, marginBottom,marginBottom, marginBottom);
            setLayoutParams(params);
        }

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
            ((LinearLayout.LayoutParams) params).weight = 1;
        }
    }

    public View header;

    public View separator;

    public View messageContainer;

    public View titleContainer;

    public ImageView type;

    public TextView state;

    public TextView creatorName;

    public TextView title;

    public TextView room;

    public TextView sector;

    public TextView timeValue;

    public TextView updateTitle;

    public TextView updateList;

    public TextView alarmMessage;

    public TextView alarmEndHint;

    public TextView alarmStatus;

    public TextView alarmTypeName;

    public TextView timeTitle;

    public TextView locationName;

    public TextView roomTitle;

    public TextView sectorTitle;

    public TextView alarmMessageTitle;

    public ScrollView myScrollView;

    public TextView alarmTitleTitle;

    /**
     * Returns at once when dto is null. notification must not be null, because its kind is read
     * below. Each optional block has its visibility set on both paths, so a cell filled again
     * shows nothing left over from an earlier alarm.
     */
    public void setDataToUI(final DbPushNotification notification, final AlarmNotificationDTO dto) {
        if (dto == null) {
            return;
        }

        final DbAlarm alarm = dto.alarm;

        final Context context = getContext();

        // Default label for info, announcement or missing alarms; the check below swaps in the
        // system message label for every other alarm.
        String alarmMessageTitleText = context.getString(R.string.sos_message) + ": ";

        // alarm is system alarm
        if (alarm != null && !alarm.isInfoAlarm() && !alarm.isAnnouncementAlarm()) {
            alarmMessageTitleText = context.getString(R.string.alarm_system_message_title) + ": ";
        }

        // This method hides titleContainer first; it only shows it again for announcements with a
        // non-empty title.
        titleContainer.setVisibility(GONE);
        if(alarm != null && alarm.isAnnouncementAlarm()){
            final String alarmTitle = alarm.title;

            if(alarmTitle != null && !alarmTitle.isEmpty()) {
                alarmTitleTitle.setText(alarm.title);
                titleContainer.setVisibility(VISIBLE);
            }
        }

        alarmMessageTitle.setVisibility(GONE);
        // The text always ends with ": ", so it is never empty and the title is always shown.
        if(!TextUtils.isEmpty(alarmMessageTitleText)) {
            alarmMessageTitle.setText(alarmMessageTitleText);
            alarmMessageTitle.setVisibility(VISIBLE);
        }

        // SET TYPE
        if (alarm != null && !TextUtils.isEmpty(alarm.alarmTypeIcon)) {
            type.setImageDrawable(AlarmUtils.getAlarmIconActionBar(context, alarm.alarmTypeIcon));
        }

        // SET ALARM STATE
        if (alarm != null) {
            // Header colour and state text follow the alarm's current status; the kind 2 branch
            // below may replace the colour.
            header.setBackgroundColor(AlarmUtils.getStatusColorActionBar(context, alarm));
            state.setText(AlarmUtils.getStatusTitle(context, alarm.currentStatus));

            myScrollView.setVisibility(VISIBLE);
        } else {
            // Without an alarm, the state text comes from the push itself and the scroll area with
            // the details is hidden.
            state.setText(PushNotificationController.getPushStateString(context, notification, ""));

            myScrollView.setVisibility(GONE);
        }

        // Text colours are reset to their defaults here so the kind-specific branches below can
        // override them on a reused cell.
        alarmTypeName.setVisibility(VISIBLE);
        alarmTypeName.setTextColor(ContextCompat.getColor(context, R.color.white));
        alarmStatus.setTextColor(ContextCompat.getColor(context, R.color.white));
        state.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));
        creatorName.setTextColor(ContextCompat.getColor(context, R.color.white));

        // SET ALARM LOCATION NAME FOR EXTERNAL ALARM
        if (alarm != null && alarm.isExternal) {
            // Assumes externalAlarmBundle is set whenever the alarm is external.
            locationName.setText(dto.externalAlarmBundle.sourceOriginName);
            locationName.setVisibility(VISIBLE);
        } else {
            locationName.setVisibility(GONE);
        }

        // SET ALARM MESSAGE
        if (alarm != null && !TextUtils.isEmpty(alarm.message)) {
            alarmMessage.setText(AlarmUtils.convertAlarmMessage(alarm.message));
            messageContainer.setVisibility(VISIBLE);
        } else {
            messageContainer.setVisibility(GONE);
        }

        // statuses is a field and is cleared when alarm is null. The
        // list is sorted in place, and its last element is read as the end note and as the
        // update/close initiator.
        if (alarm != null) {
            if (alarm.isExternal) {
                statuses = dto.externalAlarmStatus;
            } else {
                statuses = dto.internalAlarmStatus;
            }

            if (statuses != null && !statuses.isEmpty()) {
                Collections.sort(statuses);
            }
        } else {
            statuses = null;
        }

        // Kinds 1, 2 and 3 set the status label; any other kind leaves alarmStatus with the text
        // it already had.
        switch (notification.kind) {
            case 1: // NEW PUSH

                alarmStatus.setText(getContext().getString(R.string.alarm_state_new));
                break;
            case 2: // STATUS PUSH

                final DbAlarmStatus status = dto.lastAlarmStatus;

                // Equal new and old values mean an update without a state change. Such cards get a
                // dark blue header with white state and creator text instead of the status colour
                // set above.
                if (status != null && status.statusNew == status.statusOld) {
                    header.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_blue));
                    state.setTextColor(ContextCompat.getColor(context, R.color.white));
                    creatorName.setTextColor(ContextCompat.getColor(context, R.color.white));
                }

                alarmStatus.setText(getContext().getString(R.string.alarm_state_updated));
                break;
            case 3: // STOP PUSH

                alarmStatus.setText(getContext().getString(R.string.alarm_state_completed));

                // On completion, the type name and status text stay white unless the alarm is
                // missing or cancelled, in which case they turn dark blue.
                alarmTypeName.setTextColor((alarm != null && alarm.currentStatus != DbAlarm.State.CANCELLED) ? ContextCompat.getColor(getContext(),R.color.white) : ContextCompat.getColor(getContext(), R.color.dark_blue));
                alarmStatus.setTextColor((alarm != null && alarm.currentStatus != DbAlarm.State.CANCELLED) ? ContextCompat.getColor(getContext(),R.color.white) : ContextCompat.getColor(getContext(),R.color.dark_blue));

                // A null or empty statuses list throws here; the catch logs it and hides the end
                // hint.
                try {
                    alarmEndHint.setText(statuses.get(statuses.size() - 1).note);
                    alarmEndHint.setVisibility(VISIBLE);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    alarmEndHint.setVisibility(GONE);
                }

                break;
        }

        // SET ALARM TYPE NAME
        alarmTypeName.setText((alarm != null && alarm.alarmTypeName != null) ? alarm.alarmTypeName : getContext().getString(R.string.active_alarm).toUpperCase());

        // SET LOCATION
        if (alarm != null && !TextUtils.isEmpty(alarm.location)) {
            // The location goes into the title view, and the separator is shown only together with
            // it.
            this.title.setText(alarm.location);
            this.title.setVisibility(VISIBLE);

            separator.setVisibility(VISIBLE);
        }
        else {
            separator.setVisibility(GONE);

            this.title.setVisibility(GONE);
        }

        // SET UPDATE DESCRIPTION
        updateTitle.setVisibility(GONE);
        // Both update views start hidden; buildLastChanges, run only for kind 2, shows them when
        // any change flag is set.
        updateList.setVisibility(GONE);

        // SET SUBTITLE
        if (dto.user != null) {
            // Creator line from the DTO user. For external alarms the block further down sets it
            // again from the status history.
            creatorName.setVisibility(VISIBLE);

            switch (notification.kind) {
                case 1:
                    creatorName.setText(getContext().getString(R.string.alarm_created_by_phrase_template_parentheses, dto.user.getFullName()));
                    break;
                case 2:
                    creatorName.setText(getContext().getString(R.string.alarm_updated_by_phrase_template_parentheses, dto.user.getFullName()));
                    break;
                case 3:
                    creatorName.setText(getContext().getString(R.string.alarm_closed_by_phrase_template_parentheses, dto.user.getFullName()));
                    break;
            }
        }
        else {
            creatorName.setVisibility(GONE);
        }

        //LastUpdate date
        Date lastDate = null;

        // BUILD LOCATION
        if (alarm != null) {
            // Needs a non-null alarm; its room and sector counts decide which rows appear.
            buildLocation(alarm);

            // updatedAt is preferred as the displayed date; createdAt and then the current time
            // are the fallbacks further down.
            lastDate = alarm.updatedAt;

            if (notification.kind == 2) {
                buildLastChanges(alarm);
            }
        }

        if (alarm != null && alarm.isExternal) {
            String creatorFullname;
            if (statuses != null && !statuses.isEmpty()) {
                creatorFullname = statuses.get(statuses.size() - 1).initiatorName;
            }
            else {
                // Used when there is no status history to take an initiator from.
                creatorFullname = alarm.initiatorName;
            }

            // WITHOUT AN INITIATOR NAME, FALL BACK TO THE INITIATOR'S FULL NAME
            if (TextUtils.isEmpty(creatorFullname) || creatorFullname.isEmpty()) {
                creatorFullname = alarm.initiator.getFullName();
            }

            switch (notification.kind) {
                case 1:
                    // New pushes use alarm.initiatorName when set, else the resolved name above;
                    // updates and stops use the resolved name above.
                    creatorName.setText(getContext().getString(R.string.alarm_created_by_phrase_template_parentheses, TextUtils.isEmpty(alarm.initiatorName) ? creatorFullname : alarm.initiatorName));
                    creatorName.setVisibility(VISIBLE);
                    break;
                case 2:
                    // A failure while formatting is only logged and leaves the creator line as it
                    // was set from the DTO user.
                    try {
                        creatorName.setText(getContext().getString(R.string.alarm_updated_by_phrase_template_parentheses, creatorFullname));
                        creatorName.setVisibility(VISIBLE);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        creatorName.setText(getContext().getString(R.string.alarm_closed_by_phrase_template_parentheses, creatorFullname));
                        creatorName.setVisibility(VISIBLE);
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // SET ALARM DATE (LAST UPDATE DATE)
        if (lastDate == null && alarm != null) {
            // Example: an alarm with no updatedAt but with a createdAt shows its creation time.
            lastDate = alarm.createdAt;
        }

        // WITHOUT ANY KNOWN DATE, USE THE CURRENT TIME
        if (lastDate == null) {
            lastDate = new Date(EVAUtils.getCurrentTime());
        }

        String dateString = EVAUtils.convertDate(context, mDateFormater, lastDate);

        timeValue.setText(dateString);

        // A new engine is created on each call with speak set, after shutting down the previous
        // one; the text is spoken in German after a successful init and queued behind pending speech.
        if (alarm != null && speak) {
            // TTS - SPEAK ALARM

            if (tts != null) {
                tts.shutdown();
            }

            // The one-element array lets the listener reach the engine, which is assigned only
            // after the constructor returns. onInit can fire before that, so the listener checks
            // for null and then speaks nothing.
            final TextToSpeech[] engine = new TextToSpeech[1];
            engine[0] = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS || engine[0] == null) {
                        return;
                    }
                    engine[0].setLanguage(Locale.GERMANY);
                    // The spoken text joins the type name, a fixed phrase and the message; alarm
                    // is final so the listener can capture it.
                    engine[0].speak(alarm.alarmTypeName + "die Nachricht ist" + alarm.message, TextToSpeech.QUEUE_ADD, null);
                }
            });
            // Kept so the next speaking call can shut this engine down.
            tts = engine[0];
        }

        // Logs at error level under the PUSH-READY tag with the alarm and atomic ids once the card
        // is filled.
        LogWrapper.e("PUSH-READY", "ALARM = " + notification.alarmId + "(ATOMIC = " + notification.atomicId + ")");
    }

    /**
     * Adds one "- " line for each change flag that is set, in the fixed order message, level,
     * location, info, attachment. Example: only the location and attachment flags set gives two
     * lines. It only ever shows the views; setDataToUI hides both first. The text is set in every
     * case and is empty when no flag is set.
     */
    public final void buildLastChanges(final DbAlarm alarm) {
        boolean hasChanges = false;

        final StringBuilder sb = new StringBuilder();

        final Context context = getContext();

        if (alarm.alarmMessage_changed) {
            hasChanges = true;

            // Uses the same label as the message title: the SOS message string for info alarms,
            // the system message title otherwise.
            sb.append("- ").append(
                    context.getString(
                            alarm.isInfoAlarm() ? R.string.sos_message : R.string.alarm_system_message_title
                    )
            ).append("\n");
        }

        if (alarm.alarmLevelsList_changed) {
            hasChanges = true;

            sb.append("- ").append(context.getString(R.string.alarm_level)).append("\n");
        }

        if (alarm.alarmLocation_changed) {
            hasChanges = true;

            sb.append("- ").append(context.getString(R.string.alarm_location)).append("\n");
        }

        if (alarm.infoItemsList_changed) {
            hasChanges = true;

            sb.append("- ").append(context.getString(R.string.alarm_info)).append("\n");
        }

        if (alarm.attachment_changed) {
            hasChanges = true;

            sb.append("- ").append(context.getString(R.string.alarm_details_attachment_title)).append("\n");
        }

        if (hasChanges) {
            updateTitle.setVisibility(VISIBLE);
            updateList.setVisibility(VISIBLE);
        }

        updateList.setText(sb.toString());
    }

    /**
     * Handles rooms and sectors the same way. A count of 1 shows the single name, a count above 1
     * shows a count string, and 0 or less hides the value together with its title. Example:
     * roomSectorsCount 3 formats alarm_list_sector_room with 3.
     */
    public void buildLocation(DbAlarm alarm) {
        // ROOMS (SINGLE INSTANCE)
        room.setVisibility(VISIBLE);
        roomTitle.setVisibility(VISIBLE);

        int roomSectorsCount = alarm.roomSectorsCount;
        if (roomSectorsCount == 1) {
            room.setText(alarm.singleRoomSectorName);
        } else if (roomSectorsCount > 1) {
            room.setText(getResources().getString(R.string.alarm_list_sector_room, alarm.roomSectorsCount));
        } else {
            room.setVisibility(GONE);
            roomTitle.setVisibility(GONE);
        }

        // SECTORS (SINGLE INSTANCE)
        sector.setVisibility(VISIBLE);
        sectorTitle.setVisibility(VISIBLE);

        int alarmSectorsCount = alarm.alarmSectorsCount;
        if (alarmSectorsCount == 1) //We have only one sector
        {
            sector.setText(alarm.singleAlarmSectorName);
        } else if (alarmSectorsCount > 1) {
            sector.setText(getResources().getString(R.string.alarm_list_sector_alarm, alarm.alarmSectorsCount));
        } else {
            sector.setVisibility(GONE);
            sectorTitle.setVisibility(GONE);
        }

    }

}
