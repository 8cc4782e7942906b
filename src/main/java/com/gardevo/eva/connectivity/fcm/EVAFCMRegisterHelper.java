/*
 * Keeps Firebase Cloud Messaging tokens in the local database and triggers their upload.
 * doRegister deletes the current token, records the old one as UNREGISTER, clears the stored
 * token, then fetches a new token and records it as REGISTER through register. Each record is
 * written on its own single-thread executor, after which SyncAdapter.sendFcmRegistrationIds is
 * called. Because each save has its own executor, two saves may run at the same time and their
 * order is not fixed.
 */
package com.gardevo.eva.connectivity.fcm;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gardevo.eva.application.EVApplication;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbFcmRegistrationId;
import com.gardevo.eva.syncadapter.SyncAdapter;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EVAFCMRegisterHelper {
    public static final String TAG = EVAFCMRegisterHelper.class.getSimpleName();

    public static void saveRegistrationIdToDatabase(final String token, final DbFcmRegistrationId.Action action) {
        // A fresh executor per call; shutdown below still lets the queued task run to completion
        // and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EVADatabaseHelper helper = EVApplication.mInstance.getDatabaseHelper();
                    DbFcmRegistrationId id = new DbFcmRegistrationId();
                    // Each save gets a new random UUID, while the row key _id is reused below when
                    // this token is already stored.
                    id.id = UUID.randomUUID().toString();
                    id.regID = token;
                    id.receivedFromFcmAt = new Date(EVAUtils.getCurrentTime());
                    id.action = action;
                    // If the token already has a row, its _id is copied so createOrUpdate can
                    // match that row rather than add a second one for the same token.
                    DbFcmRegistrationId dbFcmRegistrationId = (DbFcmRegistrationId) helper.getDao(DbFcmRegistrationId.class).queryBuilder().
                            where().eq("regid", id.regID).queryForFirst();
                    if (dbFcmRegistrationId != null) {
                        id._id = dbFcmRegistrationId._id;
                    }
                    helper.getDao(DbFcmRegistrationId.class).createOrUpdate(id);
                } catch (Throwable e) {
                    LogWrapper.e(EVAFCMRegisterHelper.TAG, action.toString(), e);
                }
                // The upload is attempted even if the save failed, and its own failure is logged
                // separately.
                try {
                    SyncAdapter.sendFcmRegistrationIds(EVApplication.mInstance.getDatabaseHelper());
                } catch (Throwable thr) {
                    LogWrapper.e(EVAFCMRegisterHelper.TAG, "sql", thr);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Null or empty tokens are ignored, so nothing is saved or synced for them.
     */
    public void register(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        saveRegistrationIdToDatabase(token, DbFcmRegistrationId.Action.REGISTER);
    }

    public void doRegister() {
        // Registration always begins with unregistering, so a new token is requested only after
        // the old one has been deleted.
        unregister(true);
    }

    public void unregister(final boolean startRegister) {
        // Read before deletion so the callback can still record the old token as UNREGISTER.
        String token = EVApplication.mInstance.getMyFCMToken();
        try {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // Runs whether deleteToken succeeded or failed, so the stored token is cleared
                    // either way.
                    EVApplication.mInstance.setMyFCMToken("");
                    if (!TextUtils.isEmpty(token)) {
                        EVAFCMRegisterHelper.saveRegistrationIdToDatabase(token, DbFcmRegistrationId.Action.UNREGISTER);
                    }
                    // With true, fetching the new token starts only after the deletion has
                    // completed.
                    if (startRegister) {
                        EVAFCMRegisterHelper.this.doRegisterID();
                    }
                }
            });
        } catch (Throwable thr) {
            // Catches only failures while starting the deletion; exceptions inside the callback
            // are not caught here.
            LogWrapper.e(EVAFCMRegisterHelper.TAG, "unregister", thr);
        }
    }

    public final void doRegisterID() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // A failed fetch is logged and nothing is saved.
                        if (!task.isSuccessful()) {
                            try {
                                LogWrapper.w(EVAFCMRegisterHelper.TAG, "getInstanceId failed", task.getException());
                                return;
                            } catch (Throwable thr) {
                                LogWrapper.e(EVAFCMRegisterHelper.TAG, "getException", thr);
                                return;
                            }
                        }
                        try {
                            // register ignores an empty result, so an empty token is never saved.
                            String token = (String) task.getResult();
                            EVAFCMRegisterHelper.this.register(token);
                        } catch (Throwable thr) {
                            LogWrapper.e(EVAFCMRegisterHelper.TAG, "getResult", thr);
                        }
                    }
                });
    }
}
