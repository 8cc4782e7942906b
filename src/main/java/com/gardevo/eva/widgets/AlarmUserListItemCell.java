/*
 * Shows one alarm recipient in a list: a formatted name, position and department, seen and push
 * icons, an accepted or rejected bar, a timestamp and a chosen participation option. setData and
 * initViews both call trySetData, which renders only when the views are bound and a user is set.
 * The option text is resolved off the main thread: database refreshes and JSON parsing run on a
 * one-shot executor. The result is posted back to the main looper and dropped if the cell has
 * meanwhile been given another user.
 */
package com.gardevo.eva.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.controllers.EncapsulatedAlarmEntitiesController;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmUser;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.model.ModelConverter;
import com.gardevo.eva.network.model.response.alarm.encapsulated.NetAlarmEncapsulated;
import com.gardevo.eva.utils.EVAUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmUserListItemCell extends RelativeLayout {

    public ImageView stateIcon;

    public ImageView seenIcon;

    public TextView name;

    public TextView details;

    public TextView timestamp;

    public TextView option;

    /**
     * Treated the same as an empty position or department when building the details line.
     */
    public final String       UNDEFINED = "undefined";
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
    public DbAlarmUser        user;
    public DbAlarm.Category   alarmCategory;

    public boolean initViews = false;

    public AlarmUserListItemCell(Context context) {
        super(context);
    }

    public void setData(DbAlarmUser user, DbAlarm.Category alarmCategory) {
        this.user = user;
        this.alarmCategory = alarmCategory;
        trySetData();
    }

    public void initViews(){
        initViews = true;
        trySetData();
    }

    private void trySetData() {
        if (initViews && user != null) {

            // Joins whichever parts are non-empty as "Title Lastname, Firstname". For example,
            // title T, last L and first F give "T L, F"; without a title the result is "L, F".
            String nameText = "";

            //Title
            if (!TextUtils.isEmpty(user.title)) {
                nameText = user.title;
            }

            //Lastname
            if (!TextUtils.isEmpty(user.lastName)) {
                if (!nameText.isEmpty()) {
                    nameText += " " + user.lastName;
                }
                else {
                    nameText = user.lastName;
                }
            }
            //Firstname
            if (!TextUtils.isEmpty(user.firstName)) {
                nameText += ", " + user.firstName;

            }

            name.setText(nameText);

            // Users whose location differs from the app's current one get an external marker left
            // of the name. The else branch clears any marker left from an earlier setData call.
            if (user.locationId != null && !user.locationId.equals(EVApplication.mInstance.getLocationId())) {
                name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.external, 0, 0, 0);
            } else {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Joins position and department with ", ", skipping empty or "undefined" values. For
            // example, P and D give "P, D", only D gives "D", and neither hides the details line.
            String work = null;

            if (!TextUtils.isEmpty(user.position) && !user.position.equals(UNDEFINED)) {
                work = user.position;
            }

            if (!TextUtils.isEmpty(user.department) && !user.department.equals(UNDEFINED)) {
                if (TextUtils.isEmpty(work)) {
                    work = user.department;
                }
                else {
                    work += ", " + user.department;
                }
            }

            if (!TextUtils.isEmpty(work)) {
                details.setText(work);
                details.setVisibility(VISIBLE);
            } else {
                details.setVisibility(GONE);
            }

            // For announcements the seen icon is left as it is. Otherwise a seen user gets
            // push_seen, and an unseen user gets one of two icons depending on whether the push
            // was received.
            if (alarmCategory != DbAlarm.Category.ANNOUNCEMENT) {
                if (user.hasSeen) {
                    seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.push_seen));
                }
                else {
                    seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), user.pushReceived ? R.drawable.not_seen_push_icon : R.drawable.no_push_not_seen));
                }
            }

            // Hidden first, so any state other than TRUE or FALSE shows no bar and a bar from a
            // previous user does not linger.
            stateIcon.setVisibility(INVISIBLE);
            switch (user.state) {
                case TRUE:
                    stateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_accepted_bar));
                    stateIcon.setVisibility(VISIBLE);
                    break;
                case FALSE:
                    stateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_rejected_bar));
                    stateIcon.setVisibility(VISIBLE);
                    break;
                default:
                    break;
            }

            // Both helpers read user and the bound views, so here they run only after the guard
            // above has passed.
            showTimestamp();

            showUserOption();
        }
    }

    /*
  Only shows selection option or additonal information, but not both.
   */
    public final void showUserOption() {
        // Hidden up front, so a cell rebound to another user does not show the old option while
        // the lookup runs.
        option.setVisibility(View.GONE);
        // Snapshot of the user this lookup belongs to; it is compared on the main thread to
        // discard stale results.
        final DbAlarmUser boundUser = user;
        // A fresh single-thread executor per call. The shutdown at the end still lets its one
        // queued task finish, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                DbParticipationOption alarmUserOption = null;
                // The DAO refresh reloads the related option and alarm rows from the database, so
                // this database access happens on the worker thread rather than the main thread.
                if (user.option != null) {
                    EVApplication.mInstance.getDatabaseHelper().getDao(DbParticipationOption.class).refresh(user.option);
                    alarmUserOption = user.option;
                }

                DbAlarm alarm = null;
                if (user.alarm != null) {
                    EVApplication.mInstance.getDatabaseHelper().getDao(DbAlarm.class).refresh(user.alarm);
                    alarm = user.alarm;
                }

                // Parsed on the worker thread; it stays null when the user has no alarm, and the
                // main-thread code only uses it when finalAlarm is non-null.
                NetAlarmEncapsulated encapsulated = alarm != null ? NetAlarmEncapsulated.fromJson(alarm.encapsulatedEntitiesJSON) : null;

                final DbParticipationOption finalAlarmUserOption = alarmUserOption;
                final DbAlarm finalAlarm = alarm;
                // View updates have to run on the main thread, so the result is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // If setData replaced the user in the meantime, this result belongs to the
                        // old user and is dropped.
                        if (user != boundUser) {
                            return;
                        }
                        // An option line appears only for users with a chosen option id.
                        if (user.optionId != null) {
                            DbParticipationOption userOption = null;


                            // First choice is the option with a matching id among those restored
                            // from the alarm's JSON. If that option is not found or has no name,
                            // the code falls back to the refreshed user.option below.
                            if (finalAlarm != null && !TextUtils.isEmpty(finalAlarm.encapsulatedEntitiesJSON)) {
                                for (DbParticipationOption option : (List<DbParticipationOption>) EncapsulatedAlarmEntitiesController.restoreParticipationOptions(ModelConverter.getLocalizableInstance(), encapsulated.participationOptions)) {
                                    if (option.id.equals(user.optionId)) {
                                        userOption = option;
                                        break;
                                    }
                                }

                                if (userOption != null && !TextUtils.isEmpty(userOption.name)) {
                                    option.setText(getContext().getString(R.string.information) + ": " + userOption.name);
                                    option.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            if (finalAlarmUserOption != null && !TextUtils.isEmpty(finalAlarmUserOption.name)) {
                                option.setText(getContext().getString(R.string.information) + ": " + finalAlarmUserOption.name);
                                option.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    catch (Throwable e) {
                        // Any failure is only logged. The option view keeps whatever state it had,
                        // which is hidden unless it was already set visible above.
                        e.printStackTrace();
                    }
                });
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    /**
     * Chooses the text by participation state. NON and seen gives the read-at string with the
     * formatted seenAt; NON and unseen gives the not-read string. Any other state gives the
     * formatted participateAt if it is set, and otherwise an empty string.
     */
    public final void showTimestamp() {
        String stringTimeStamp = "";

        if (user.state == DbAlarm.AlarmParticipationState.NON) {
            if (user.hasSeen) {
                String seenAt = EVAUtils.convertDate(getContext(), mDateFormater, user.seenAt);
                stringTimeStamp = getResources().getString(R.string.confirmation_read_at, seenAt);
            }
            else {
                stringTimeStamp = getResources().getString(R.string.alarn_not_read);
            }
        } else if (user.participateAt != null) {
            stringTimeStamp = EVAUtils.convertDate(getContext(), mDateFormater, user.participateAt);
        }

        Spannable spannable = new SpannableString(stringTimeStamp);
        // For seen users, bold runs from just after the first comma to the end. For example, "X,
        // Y" bolds " Y". With no comma, indexOf returns -1, so the span starts at 0 and the whole
        // text is bold.
        if (user.hasSeen) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), stringTimeStamp.indexOf(",") + 1, stringTimeStamp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Empty text hides the view instead of leaving a blank line.
        if (!stringTimeStamp.isEmpty()) {
            timestamp.setText(spannable);
            timestamp.setVisibility(View.VISIBLE);
        }
        else {
            timestamp.setVisibility(View.GONE);
        }

    }
}
