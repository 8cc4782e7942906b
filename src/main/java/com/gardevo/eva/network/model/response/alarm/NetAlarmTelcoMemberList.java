/*
 * Collects conference members into online, offline and combined lists, next to a runtime string
 * and an ableToJoin flag that starts true. Each add method appends a member only when contains,
 * which compares with equals, does not already find it in that list. This keeps duplicates out of
 * each list.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.ArrayList;
import java.util.List;

public class NetAlarmTelcoMemberList extends EvaNetBaseObject {
  public List<NetAlarmTelcoMember>  telcoMemberOnlineList  = new ArrayList<>();
  public List<NetAlarmTelcoMember>  telcoMemberOfflineList = new ArrayList<>();
  public List<NetAlarmTelcoMember>  allMemberList = new ArrayList<>();
  public String runTime;
  public boolean ableToJoin=true;

  public NetAlarmTelcoMemberList() {}

  /**
   * The contains check is linear, so each add costs time proportional to the current list size.
   */
  public void addTelcoOnlineList(NetAlarmTelcoMember netAlarmTelcoMember) {
    if (!telcoMemberOnlineList.contains(netAlarmTelcoMember)) {
      telcoMemberOnlineList.add(netAlarmTelcoMember);
    }

  }

  public void addAllMemberList(NetAlarmTelcoMember netAlarmTelcoMember) {
    if (!allMemberList.contains(netAlarmTelcoMember)) {
      allMemberList.add(netAlarmTelcoMember);
    }

  }

  public void addTelcoOfflineList(NetAlarmTelcoMember netAlarmTelcoMember) {
    if (!telcoMemberOfflineList.contains(netAlarmTelcoMember)) {
      telcoMemberOfflineList.add(netAlarmTelcoMember);
    }
  }
}
