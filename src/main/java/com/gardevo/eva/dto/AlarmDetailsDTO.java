/*
 * Bundles data about one alarm: the alarm and its building sector, statuses, alarm levels,
 * participation options, sector map entries, and info items with their answers.
 */
package com.gardevo.eva.dto;

import com.gardevo.eva.database.model.DbAlarm;
import com.gardevo.eva.database.model.DbAlarmInfoItem;
import com.gardevo.eva.database.model.DbAlarmLevel;
import com.gardevo.eva.database.model.DbAlarmStatus;
import com.gardevo.eva.database.model.DbParticipationOption;
import com.gardevo.eva.database.model.relation.LnkAlarmLevel_Alarm;
import com.gardevo.eva.database.model.sectors.DbSectorsMapEntry;
import com.gardevo.eva.database.model.sectors.DbBuildingSector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmDetailsDTO {
    public DbAlarm alarm;
    public DbBuildingSector buildingSector;
    /**
     * Each collection starts empty rather than null, so readers can iterate without a null check,
     * while alarm and buildingSector stay null until set.
     */
    public List<DbAlarmInfoItem> infoItemsList = new ArrayList<>();
    public List<DbAlarmStatus> statuses = new ArrayList<>();
    public List<LnkAlarmLevel_Alarm> alarmLevels = new ArrayList<>();
    public List<DbParticipationOption> participationOptions = new ArrayList<>();
    public List<DbSectorsMapEntry> sectorsMapEntryList = new ArrayList<>();
    public List<DbAlarmLevel> possibleAlarmLevels = new ArrayList<>();
    public Map<String, String> additionalInfoItemAnswers = new HashMap<>();
    /**
     * These are a raw List and Map, so their element types are unchecked.
     */
    public List availableInfoItems = new ArrayList();
    public Map infoItemsAnswers = new HashMap();
    public List<DbAlarmLevel> alarmLevelsChange = new ArrayList<>();
}
