/*
 * Applies a done, undone, report or comment action to the fragment's sendingObject on a loader
 * worker thread. It first records the action as a DbTaskInProgress row, then changes the item
 * state's status, pending and done fields and writes it back through the fragment's itemStateDao;
 * the callback afterwards reloads the list and pushes the queued rows to the server. All inputs
 * come from the fragment through the callback, so sendingObject, alarm, mHelper and itemStateDao
 * must be set before the loader starts.
 */
package com.gardevo.eva.fragments.alarm_details;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.model.tasks.DbTaskInProgress;
import com.gardevo.eva.database.model.tasks.DbTaskItem;
import com.gardevo.eva.database.model.tasks.DbTaskItem_State;
import com.gardevo.eva.network.model.response.session.NetSessionSettings;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Date;
import java.util.UUID;

import retrofit.RetrofitError;

public class TaskItemsSendLoader extends AsyncTaskLoader<Boolean> {
    public final TaskItemsSendLoaderCallback callback;
    /**
     * Holds the message, report, comment and attachment values put there by the result dialog.
     */
    public final Bundle args;

    public TaskItemsSendLoader(TaskItemsSendLoaderCallback callback, Context context, Bundle args) {
        super(context);
        this.callback = callback;
        this.args = args;
    }

    @Override
    protected void onStartLoading() {
        if (isStarted()) {
            forceLoad();
        }
    }

    @Override
    public Boolean loadInBackground() {
        // Stays true when there is no item or it is not of type TASK, so nothing is changed and
        // the send counts as successful.
        boolean success = true;
        if(callback.fragment.sendingObject != null && callback.fragment.sendingObject.getTaskItem() != null && callback.fragment.sendingObject.getTaskItem().itemType == DbTaskItem.ItemType.TASK) {
            try {
                // Normally the status flips (DONE to TO_DO, anything else to DONE); a report keeps
                // DONE and turns any other status into TO_DO; a comment always gives TO_DO, even
                // in a report.
                DbTaskItem_State.ItemStatus newStatus = (callback.fragment.sendingObject.status == DbTaskItem_State.ItemStatus.DONE ? DbTaskItem_State.ItemStatus.TO_DO : DbTaskItem_State.ItemStatus.DONE);
                if (args.getBoolean("report", false)) {
                    newStatus = (callback.fragment.lastItemState.status == DbTaskItem_State.ItemStatus.DONE ? DbTaskItem_State.ItemStatus.DONE : DbTaskItem_State.ItemStatus.TO_DO);
                }
                if (args.getBoolean("comment", false)) {
                    newStatus = DbTaskItem_State.ItemStatus.TO_DO;
                }
                callback.fragment.sendingObject.pendingAt = new Date(EVAUtils.getCurrentTime());
                String attachment = args.getString("attachment", null);
                try {
                    String message = args.getString("message");
                    // The photo is named in the message: a message "Broken" with short name N
                    // becomes "Broken", a line break, the attachment title, ": " and "N.jpg"; an
                    // empty message gets no line break.
                    if (!TextUtils.isEmpty(attachment) && callback.fragment.lastItemState != null) {
                        String shortAttachmentName = callback.fragment.lastItemState.getAttachmentShortName(callback.fragment.listState);
                        message = message + (message.isEmpty() ? "" : "\n")
                                + callback.fragment.getString(R.string.attachment_title) + ": " + shortAttachmentName + ".jpg";
                    }
                    DbTaskInProgress inProgress = new DbTaskInProgress();
                    inProgress.id = UUID.randomUUID().toString();
                    inProgress.taskItemID = callback.fragment.sendingObject._id;
                    inProgress.alarmId = callback.fragment.alarm.id;
                    inProgress.attachment = attachment;
                    inProgress.timestamp = System.currentTimeMillis();
                    inProgress.listId = callback.fragment.sendingObject.taskListServerId;
                    inProgress.taskId = callback.fragment.sendingObject.getTaskItem().id;
                    inProgress.message = message;
                    // The queued row carries action 0 for DONE and 1 for TO_DO, matching the
                    // pendingStatus set on the item.
                    if(newStatus == DbTaskItem_State.ItemStatus.DONE){
                        callback.fragment.sendingObject.pendingStatus = DbTaskItem_State.ItemStatus.DONE;
                        inProgress.action = 0;
                    } else {
                        callback.fragment.sendingObject.pendingStatus = DbTaskItem_State.ItemStatus.TO_DO;
                        inProgress.action = 1;
                    }
                    try {
                        // A failed insert is logged, the local state is not updated and the load fails.
                        callback.fragment.mHelper.getDao(DbTaskInProgress.class).create(inProgress);
                    } catch (Throwable e) {
                        LogWrapper.e(TaskItemsFragment.TAG, "createIfNotExists", e);
                        return false;
                    }
                    // If the session or its settings are unavailable, doneByUser is stored as an
                    // empty string.
                    String doneByUser = "";
                    try {
                        NetSessionSettings settings = EVApplication.mInstance.getConnection().getSession().userSettings;
                        doneByUser = settings.firstName + " " + settings.lastName;
                    } catch (Throwable e) {
                        LogWrapper.e(TaskItemsFragment.TAG, "Exception", e);
                    }
                    callback.fragment.sendingObject.doneByUser = doneByUser;
                    callback.fragment.sendingObject.status = newStatus;
                    callback.fragment.sendingObject.doneAt = callback.fragment.sendingObject.pendingAt;
                } catch (RetrofitError e) {
                    LogWrapper.e(TaskItemsFragment.TAG, "updating task state on server", e);
                    success = false;
                }
                // Reached whenever the queued row was created; a failing update makes the result
                // false.
                callback.fragment.itemStateDao.update(callback.fragment.sendingObject);
            } catch (Throwable  e) {
                LogWrapper.e("TaskItemDialog", "sql", e);
                success = false;
            }
        }
        return success;
    }
}
