/*
 * Bundles data for creating alarms: the evacuation and SOS alarm types and the alarm type list,
 * which start null, plus five raw maps that start empty.
 */
package com.gardevo.eva.dto;

import com.gardevo.eva.database.model.DbAlarmType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmCreateDTO {
    public DbAlarmType evacuationAlarmType;
    public DbAlarmType sosAlarmType;
    public Map alarmLevelByTypeMap = new HashMap();
    public Map infoItemByAlarmTypeMap = new HashMap();
    public Map buildingSectorByTypeMap = new HashMap();
    public Map buildingSectorHasChild = new HashMap();
    public Map buildingSectorsMap = new HashMap();
    public List<DbAlarmType> alarmTypesList;
}
