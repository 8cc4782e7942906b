/*
 * Archived alarm list: it shows internal, non-hidden, non-announcement alarms that are finished or
 * archived and were updated in the last week, and it defines no hot-alarm count, so its badge
 * stays 0.
 */
package com.gardevo.eva.fragments;

import android.app.Activity;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.utils.EVAUtils;
import com.gardevo.eva.utils.LogWrapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Date;

public class ArchivedAlarmsListFragment extends AlarmsListFragment {

    @Override
    public PreparedQuery getAlarmsListPreparedQuery(Dao alarmDao, boolean forAnnouncements) {
        try {
            // one week in milliseconds
            Date weekAgo = new Date(EVAUtils.getCurrentTime() - 604800000L);
            QueryBuilder query = alarmDao.queryBuilder();
            // Where keeps a stack of clauses: or(2) joins the status test and is_archived into one
            // OR, and(4) ANDs is_external, that OR, is_hidden and the date test, and the final
            // and() adds the category exclusion.
            Where clause = query.where();

            //internal alarms
            clause.eq("is_external", false);
            //finished status or archived
            clause.in("current_status", DbAlarm.State.CANCELLED, DbAlarm.State.STOPPED, DbAlarm.State.AUTOCLOSED);
            clause.eq("is_archived", true);
            clause.or(2);
            //not hidden
            clause.eq("is_hidden", false);
            //updated within the last week
            clause.ge("updatedAt", weekAgo);
            clause.and(4);
            //no announcements
            clause.and().notIn("alarm_category", DbAlarm.Category.ANNOUNCEMENT);

            // By default rows sort by prio_key ascending, then newest first; the reversed setting
            // sorts newest first and uses prio_key only to break ties.
            if (!isReverseOrderBy()) {
                query.orderBy("prio_key", true);
                query.orderBy("updatedAt", false);
            } else {
                query.orderBy("updatedAt", false);
                query.orderBy("prio_key", true);
            }
            LogWrapper.d("sql", "alarms list: " + query.prepareStatementString());
            return query.prepare();
        } catch (Exception error) {
            // If the query cannot be built, the hosting activity is closed and null is returned,
            // so the loader leaves the alarm list empty.
            LogWrapper.e("ActiveAlarmList", "getQuery", error);
            Activity currentActivity = getActivity();
            if (currentActivity != null) {
                currentActivity.finish();
            }
        }
        return null;
    }

    @Override
    public PreparedQuery getHotAlarmsListPreparedQuery(Dao alarmDao, boolean forAnnouncements) {
        return null;
    }
}
