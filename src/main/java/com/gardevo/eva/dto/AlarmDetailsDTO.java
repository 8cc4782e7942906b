package com.gardevo.eva.dto;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Details for one alarm. Every collection starts empty, so readers can iterate without null
 * checks, while alarm and buildingSector start null.
 */
public class AlarmDetailsDTO {
    public DbAlarm alarm;
    public DbBuildingSector buildingSector;
    public List infoItemsList = new ArrayList();
    public List statuses = new ArrayList();
    public List alarmLevels = new ArrayList();
    public List participationOptions = new ArrayList();
    public List sectorsMapEntryList = new ArrayList();
    public List possibleAlarmLevels = new ArrayList();
    public Map additionalInfoItemAnswers = new HashMap();
    public List availableInfoItems = new ArrayList();
    public Map infoItemsAnswers = new HashMap();
    public List alarmLevelsChange = new ArrayList();
}
