/*
 * Tracks which stored push notifications have been shown, using the showed_at column of
 * DbPushNotification rows matched by atomic_id and alarm_id. isPushProcessed reads that column,
 * and markPushAsProcessed fills it and cancels the system notification. getPendingPushesByType
 * gathers the rows still unshown, grouped by push type, without those for hidden alarms.
 * getPushStateStringResource picks the notification text from the push's kind. The first two
 * methods log and swallow database errors, while getPendingPushesByType passes them to the caller.
 */
package com.gardevo.eva.controllers;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.database.EVABaseDaoImpl;
import com.gardevo.eva.database.EVADatabaseHelper;
import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbHiddenAlarm;
import com.gardevo.eva.database.model.DbPushNotification;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.map.MultiValueMap;

public abstract class PushNotificationController {
    /**
     * True when at least one row with the same atomic and alarm id already has a showed_at date. A
     * null push, a null alarm id or any database error gives false, so a failed check treats the
     * push as not yet shown.
     */
    public static boolean isPushProcessed(EVADatabaseHelper dbHelper, DbPushNotification push) {
        try {
            if (push != null && push.alarmId != null) {
                return dbHelper.getDao(DbPushNotification.class).queryBuilder().where().eq("atomic_id", push.atomicId).and().eq("alarm_id", push.alarmId).and().isNotNull("showed_at").countOf() != 0;
            }
        } catch (Throwable th) {
            LogWrapper.e("PushNotificationController", "sql", th);
        }

        return false;
    }

    public static void markPushAsProcessed(EVADatabaseHelper dbHelper, DbPushNotification push, Context context) {
        try {
            if (push != null && push.alarmId != null) {
                EVABaseDaoImpl<DbPushNotification, Object> daoImpl = (EVABaseDaoImpl<DbPushNotification, Object>) dbHelper.getDao(DbPushNotification.class);
                UpdateBuilder<DbPushNotification, Object> updateBuilder = daoImpl.updateBuilder();
                updateBuilder.where().eq("atomic_id", push.atomicId).and().eq("alarm_id", push.alarmId);
                // Every row matching both ids gets the same current time, so all duplicates of one
                // push are marked at once.
                updateBuilder.updateColumnValue("showed_at", new Date(EVAUtils.getCurrentTime()));
                // If the update throws, the notification cancel after it is skipped and the error
                // is only logged, so the notification stays visible.
                updateBuilder.update();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(push.getNotificationID());
            }
        } catch (Throwable th) {
            LogWrapper.e("PushNotificationController", "sql", th);
        }
    }

    public static MultiValueMap<Integer, DbPushNotification> getPendingPushesByType(EVADatabaseHelper dbHelper) throws IOException, SQLException {
        // Only rows without a showed_at date are read, ordered by push_type ascending.
        List<DbPushNotification> pushNotificationList = ((EVABaseDaoImpl<DbPushNotification, Object>) dbHelper.getDao(DbPushNotification.class)).queryBuilder().orderBy("push_type", true).where().isNull("showed_at").query();
        MultiValueMap<Integer, DbPushNotification> multiValueMap = new MultiValueMap<>();
        Set<String> alarmIds = new HashSet<String>();

        for (DbPushNotification push : pushNotificationList) {
            // Rows without an alarm id are dropped, so every grouped push has an id to check
            // against hidden alarms.
            if (push.alarmId != null) {
                // MultiValueMap keeps a collection for each key, so every push of one type lands
                // under that type.
                multiValueMap.put(push.pushType, push);
                alarmIds.add(push.alarmId);
            }
        }

        GenericRawResults<String[]> alarmResults = ((EVABaseDaoImpl<DbAlarm, Object>) dbHelper.getDao(DbAlarm.class)).queryBuilder().selectColumns("id").where().in("id", alarmIds).queryRaw();
        Set<String> existingAlarmIds = new HashSet<String>();
        for (String[] values : alarmResults.getResults()) {
            existingAlarmIds.add(values[0]);
        }
        // Closing happens after the rows are read; a failure to close is only printed and does not
        // stop the method.
        try {
            alarmResults.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Collects which of the pushes' alarms are hidden; pushes for those alarms are taken out
        // below.
        GenericRawResults<String[]> hiddenAlarmResults = ((EVABaseDaoImpl<DbHiddenAlarm, Object>) dbHelper.getDao(DbHiddenAlarm.class)).queryBuilder().selectColumns("id").where().in("id", alarmIds).queryRaw();
        Set<String> hiddenAlarmIds = new HashSet<String>();
        for (String[] values : hiddenAlarmResults.getResults()) {
            hiddenAlarmIds.add(values[0]);
        }
        hiddenAlarmResults.close();

        for (Integer pushType : multiValueMap.keySet()) {
            Iterator<DbPushNotification> valuesIterator = multiValueMap.getCollection(pushType).iterator();
            while (valuesIterator.hasNext()) {
                DbPushNotification pn = valuesIterator.next();
                // Removal goes through the iterator, so the map's collection can shrink while it
                // is being walked.
                if (hiddenAlarmIds.contains(pn.alarmId)) {
                    LogWrapper.i("PushNotificationController", "getPendingPushesByType: Removing hidden alarm: " + pn.alarmId);
                    valuesIterator.remove();
                }
            }
        }

        return multiValueMap;
    }

    /**
     * Delegates to getPushStateStringResource unchanged.
     */
    public static String getPushStateString(Context context, DbPushNotification push, String title) {
        return getPushStateStringResource(context, push, title);
    }

    /**
     * Chooses the text by push.kind. Kind 0 gives the missed-alarm text without a title, and kinds
     * 1 to 3 format the title into the new, update and finish texts. Any other kind, or a null
     * push, returns the title itself. Example: a null push with an empty title returns the
     * active-alarm string in upper case.
     */
    public static String getPushStateStringResource(Context context, DbPushNotification push, String title) {
        if (TextUtils.isEmpty(title)) {
            // toUpperCase uses the device's default locale.
            title = context.getString(R.string.active_alarm).toUpperCase();
        }

        if (push != null) {
            int kind = push.kind;
            if (kind == 0) {
                return context.getString(R.string.notification_missed_alarm);
            }
            if (kind == 1) {
                return context.getString(R.string.notification_new_alarm, title);
            }
            if (kind == 2) {
                return context.getString(R.string.notification_update_alarm, title);
            }
            if (kind == 3) {
                return context.getString(R.string.notification_finish_alarm, title);
            }
        }

        return title;
    }
}
