/*
 * Extends the user model with conference-call details: online or offline state, whether a call
 * number exists, whether the member is external, and which inherited number field to dial.
 * getCallNumber picks phone or cell by callType. getFullLastName builds a "Last, First" label. The
 * copy constructor duplicates the fields it names.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.response.user.NetUser;

public class NetAlarmTelcoMember extends NetUser {

  public TelcoMemberState state;
  public boolean hasCallNumber = false;
  public boolean isExternal = false;
  // 0 - unknown; 1 - phone, 2 - cell
  public int callType = 0;

  public enum TelcoMemberState {
    ONLINE,
    OFFLINE
  }

  public NetAlarmTelcoMember() {

  }

  /**
   * callType 1 gives phone and 2 gives cell; any other value, including the default 0, gives an
   * empty string.
   */
  public String getCallNumber(){
    switch (callType){
      case 1:
        return phone;
      case 2:
        return cell;
      default:
        return "";
    }
  }

  /**
   * Example: lastName "Doe" and firstName "Ann" give "Doe, Ann"; with only firstName set the
   * result is "Ann" with no comma; with both null or empty it is "".
   */
  public String getFullLastName() {

    String fullLastName = "";
    if (lastName != null && !lastName.isEmpty()) {

      fullLastName += lastName;
    }

    if (firstName != null && !firstName.isEmpty()) {

      fullLastName += fullLastName.isEmpty() ? firstName : (", " + firstName);
    }

    return fullLastName;
  }

  /**
   * Copies only the fields named below, one by one; any inherited field not listed keeps its
   * default value in the copy.
   */
  public NetAlarmTelcoMember(NetAlarmTelcoMember netAlarmTelcoMember) {

    id = netAlarmTelcoMember.id;
    title = netAlarmTelcoMember.title;
    firstName = netAlarmTelcoMember.firstName;
    lastName = netAlarmTelcoMember.lastName;
    position = netAlarmTelcoMember.position;
    department = netAlarmTelcoMember.department;
    email = netAlarmTelcoMember.email;
    phone = netAlarmTelcoMember.phone;
    cell = netAlarmTelcoMember.cell;
    additionalInfo = netAlarmTelcoMember.additionalInfo;
    locationName = netAlarmTelcoMember.locationName;
    companyName = netAlarmTelcoMember.companyName;
    state = netAlarmTelcoMember.state;
    hasCallNumber = netAlarmTelcoMember.hasCallNumber;
    isExternal = netAlarmTelcoMember.isExternal;
    callType = netAlarmTelcoMember.callType;
  }
}
