/*
 * Alarm list fragment limited to external alarms that are not hidden, overriding the two ORMLite
 * query hooks of AlarmsListFragment. One builds the ordered list query and the other a count of
 * recent active alarms. On any failure both log the error, finish the hosting activity if there is
 * one and return null.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;

public class ExternalAlarmsListFragment
        extends AlarmsListFragment {

    @Override
    public PreparedQuery getAlarmsListPreparedQuery(Dao alarmsDao, boolean createIndex) {
        try {

            QueryBuilder builder = alarmsDao.queryBuilder();
            builder.where()
                    .eq("is_external", true).and()
                    .eq("is_hidden", false);

            // Status rank as the first sort key: CONFIRMED 0, AUTOCLOSED, CANCELLED and STOPPED 1,
            // any other status such as UNCONFIRMED 2. The orderBy calls below only order alarms
            // within the same rank.
            builder.orderByRaw(" CASE current_status WHEN '" + DbAlarm.State.CONFIRMED.name() + "'"
                    + " THEN  0 " + " WHEN '" + DbAlarm.State.AUTOCLOSED.name() + "'"
                    + " THEN  1 " + " WHEN '" + DbAlarm.State.CANCELLED.name() + "'"
                    + " THEN  1 " + " WHEN '" + DbAlarm.State.STOPPED.name() + "'"
                    + " THEN  1 " + " ELSE  2  END ");

            // isReverseOrderBy swaps the key order: by default ascending prio_key and then newest
            // updatedAt first, in reverse newest updatedAt first and then prio_key.
            if (!isReverseOrderBy()) {
                builder.orderBy("prio_key", true);
                builder.orderBy("updatedAt", false);
            } else {
                builder.orderBy("updatedAt", false);
                builder.orderBy("prio_key", true);
            }

            LogWrapper.d("sql", "alarms list: " + builder.prepareStatementString());
            return builder.prepare();
        } catch (Throwable e) {
            LogWrapper.e("ExternalAlarmList", "getQuery", e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return null;
        }
    }

    @Override
    public PreparedQuery getHotAlarmsListPreparedQuery(Dao alarmsDao, boolean isMultiClient) {
        try {

            // 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, i.e. seven days back from
            // EVAUtils.getCurrentTime().
            Date dateSince = new Date(EVAUtils.getCurrentTime() - 1000l * 60l * 60l * 24l * 7l); // 7 days ago


            QueryBuilder builder = alarmsDao.queryBuilder();
            //put all unconfirmed and confirmed alarm in the feed
            builder.where()
                    .eq("is_external", true).and()
                    .in("current_status", DbAlarm.State.UNCONFIRMED, DbAlarm.State.CONFIRMED, DbAlarm.State.AUTOCLOSED).and()
                    .ge("updatedAt", dateSince).and()
                    .eq("is_hidden", false);

            // With setCountOf the prepared query yields the number of matching rows instead of the
            // rows themselves.
            builder.setCountOf(true);
            return builder.prepare();
        } catch (Exception e) {
            LogWrapper.e("ExternalAlarmList", "getQuery", e);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return null;
        }
    }
}
