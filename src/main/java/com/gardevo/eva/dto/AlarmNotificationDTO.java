/*
 * Carries one alarm with its external bundle, status lists, last status and user. Only
 * infoItemsList starts as an empty list, and the other fields start null.
 */
package com.gardevo.eva.dto;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbUser;
import com.gardevo.eva.database.model.external.DbExternalAlarmBundle;

import java.util.ArrayList;

public class AlarmNotificationDTO {
    public DbAlarm alarm;
    public ArrayList infoItemsList = new ArrayList();
    public DbExternalAlarmBundle externalAlarmBundle;
    public ArrayList internalAlarmStatus;
    public ArrayList externalAlarmStatus;
    public DbAlarmStatus lastAlarmStatus;
    public DbUser user;
}
