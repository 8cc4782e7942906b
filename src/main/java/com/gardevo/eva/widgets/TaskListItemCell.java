/*
 * Renders one task-state row in a list: setData takes a DbTaskItem_State and shows or hides the
 * title, status icons, completion text, date, last comment and pending marker. The view fields
 * stay null until TaskListItemCell_ binds the layout, so setData must run on a cell made by that
 * class's build. Reminders show a read or not-read icon and the read time. Other items show a done
 * or rejected bar, who did, commented on or undid the task, when, and a scan-type icon. info opens
 * TaskCommentsDialogFragment for the stored item on the current AlarmDetailsActivity.
 */
package com.gardevo.eva.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.activities.AlarmDetailsActivity;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_Comments;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.utils.EVAUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TaskListItemCell extends RelativeLayout {

    public final Context mContext;

    public TextView title;

    public TextView doneBy;

    public TextView message;

    public TextView doneAt;

    public TextView comment;

    public TextView pendingStatus;

    public ImageView stateIcon;

    public ImageView seenIcon;

    public ImageView info;

    public ViewGroup pendingView;

    /**
     * Last item passed to setData; info hands it to the comments dialog, so it is null until
     * setData receives a non-null item.
     */
    public DbTaskItem_State item;

    public TaskListItemCell(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Pattern handed to EVAUtils.convertDate for every date shown here; the bold spans below start
     * at its ", " separator.
     */
    public SimpleDateFormat mDateFormater = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    @SuppressLint("SetTextI18n")
    public void setData(DbTaskItem_State item) {
        // A null item leaves every view as an earlier call left it.
        if (item == null) return;

        this.item = item;

        if (item.getTaskItem() != null) {
            title.setText(item.getTaskItem().name);
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        info.setVisibility(item.hasComments ? View.VISIBLE : View.INVISIBLE);

        // Hidden first; only the non-reminder branch shows it again, so reminders never show the
        // state bar.
        stateIcon.setVisibility(View.INVISIBLE);
        if (item.itemType == DbTaskItem.ItemType.REMINDER) {
            doneBy.setVisibility(View.GONE);
            seenIcon.setVisibility(View.VISIBLE);
            comment.setVisibility(View.GONE);
            pendingView.setVisibility(View.GONE);
            pendingStatus.setVisibility(View.GONE);

            // Only NOT_READ and READ are handled; any other value leaves the seen icon's drawable
            // and doneAt as they were.
            switch (item.read) {
                case NOT_READ:
                    seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.not_read_icon));
                    doneAt.setVisibility(View.GONE);
                    break;
                case READ:
                    seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.read_green));
                    if (item.readAt != null) {
                        String date = EVAUtils.convertDate(mContext, mDateFormater, item.readAt);
                        Spannable spannable = new SpannableString(date);
                        // Bolds from the first ", " to the end, which with mDateFormater's pattern
                        // is the ", HH:mm" time part.
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), date.indexOf(", "), date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        doneAt.setText(mContext.getString(R.string.confirmation_read_at, spannable));

                        doneAt.setVisibility(View.VISIBLE);
                    } else {
                        doneAt.setVisibility(View.GONE);
                    }

                    break;
            }
        } else {
            seenIcon.setVisibility(View.INVISIBLE);
            // Any status other than DONE gets the rejected bar.
            stateIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), item.status == DbTaskItem_State.ItemStatus.DONE ? R.drawable.list_accepted_bar : R.drawable.list_rejected_bar));
            stateIcon.setVisibility(View.VISIBLE);

            // A done item with a known user gets the plain done line; otherwise the text comes
            // from the last comment.
            if (!TextUtils.isEmpty(item.doneByUser) && item.status == DbTaskItem_State.ItemStatus.DONE) {
                doneBy.setVisibility(View.VISIBLE);
                doneBy.setText(mContext.getString(R.string.task_done_by, item.doneByUser));

                if (item.doneAt != null) {
                    String date = EVAUtils.convertDate(mContext, mDateFormater, item.doneAt);
                    Spannable spannable = new SpannableString(date);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), date.indexOf(", "), date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    doneAt.setText(spannable);
                    doneAt.setVisibility(View.VISIBLE);
                } else {
                    doneAt.setVisibility(View.GONE);
                }

                comment.setVisibility(View.GONE);
                if (item.lastComment != null && !TextUtils.isEmpty(item.lastComment.message)) {
                    comment.setText(item.lastComment.message);
                    comment.setVisibility(View.VISIBLE);
                }
            } else if (item.lastComment != null) {
                // a done comment in the history means a later non-done comment undid the task
                boolean isDone = false;
                EVADatabaseHelper databaseHelper = EVApplication.mInstance.getDatabaseHelper();
                try {
                    QueryBuilder<DbTaskItem_Comments, ?> commentsQuery = databaseHelper.getDao(DbTaskItem_Comments.class).queryBuilder();
                    commentsQuery.orderBy("done_at", false);
                    Where<DbTaskItem_Comments, ?> where = commentsQuery.where();
                    where.eq("task_item_id", item._id)
                            .and().eq("isDone", true);
                    // True when any comment for this item's _id was ever marked done; a failed
                    // query leaves it false and the row reads as merely commented.
                    isDone = where.countOf() != 0;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Wording is chosen in order: if the last comment is itself done, "done by"; else
                // if an earlier comment was done, "undone by"; else "commented by".
                if (item.lastComment.isDone)
                    doneBy.setText(mContext.getString(R.string.task_done_by, item.lastComment.doneByUser));
                else {

                    if (!isDone)
                        doneBy.setText(mContext.getString(R.string.task_commented_by, item.lastComment.doneByUser));
                    else
                        doneBy.setText(mContext.getString(R.string.task_undone_by, item.lastComment.doneByUser));
                }


                doneBy.setVisibility(View.VISIBLE);
                String date = EVAUtils.convertDate(mContext, mDateFormater, item.lastComment.doneAt);
                Spannable spannable = new SpannableString(date);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), date.indexOf(", "), date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                doneAt.setText(spannable);
                doneAt.setVisibility(View.VISIBLE);

                comment.setVisibility(View.GONE);
                if (item.lastComment != null && !TextUtils.isEmpty(item.lastComment.message)) {
                    comment.setText(item.lastComment.message);
                    comment.setVisibility(View.VISIBLE);
                }
            } else {
                // No done user and no comment, so the row shows only the title and the state bar.
                doneBy.setVisibility(View.GONE);
                doneAt.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
            }


            // For non-reminders seenIcon is reused as a scan hint: QR and barcode share one icon,
            // NFC has its own, and any other scan type hides it.
            if (item.getTaskItem() != null && item.getTaskItem().scanRequired) {
                seenIcon.setVisibility(VISIBLE);

                switch (item.getTaskItem().scanType) {
                    case QR_CODE:
                    case BARCODE:
                        seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_code_info));
                        break;
                    case NFC:
                        seenIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_nfc_info));
                        break;
                    default:
                        seenIcon.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            // Any non-null pendingStatus shows the pending marker; the pendingStatus view's text
            // is not set here.
            if (item.pendingStatus != null) {
                pendingView.setVisibility(View.VISIBLE);
                pendingStatus.setVisibility(View.VISIBLE);
            } else {
                pendingView.setVisibility(View.GONE);
                pendingStatus.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Click handler wired to the info icon by TaskListItemCell_. It takes the fragment manager
     * from AlarmDetailsActivity.mInstance, and any failure, including a missing activity, is only
     * logged.
     */
    public void info(View v) {
        try {
            TaskCommentsDialogFragment dialogFragment = TaskCommentsDialogFragment_.builder()
                    .build();
            dialogFragment.setData(item);
            dialogFragment.show(AlarmDetailsActivity.mInstance.getSupportFragmentManager(), "task comment");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
