/*
 * Receives an updated telco member list for an alarm.
 */
package com.gardevo.eva.interfaces;

import com.gardevo.eva.network.model.response.alarm.NetAlarmTelcoMemberList;

public interface ITelco {
    void updateTelcoMemberList(NetAlarmTelcoMemberList teclo);
}
