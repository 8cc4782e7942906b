/*
 * Gson model of one user's confirmation of an alarm. It records the user's identity and contact
 * details, whether and when the push arrived and the alarm was read, the participation answer with
 * its option, and optional telco data.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.Date;

public class NetAlarmConfirmation extends EvaNetBaseObject {
    public String id;
    public String alarm;
    @SerializedName("orig_location")
    public String origLocationId;
    @SerializedName("location_name")
    public String locationName;
    @SerializedName("alarm_read")
    public boolean alarmRead;
    @SerializedName("alarm_read_at")
    public Date alarmReadAt;
    public String title;
    public String user;
    @SerializedName("call_type")
    public int callType;
    public String position;
    public String department;
    public String email;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String phone;
    public String cell;
    public String participate;
    @SerializedName("participation_option")
    public String participationOptionId;
    @SerializedName("participate_at")
    public Date participateAt;
    @SerializedName("push_received")
    public boolean pushReceived;
    @SerializedName("push_received_at")
    public Date pushReceivedAt;
    @SerializedName("company_name")
    public String companyName;
    @SerializedName("telco")
    public NetTelco telco;
    @SerializedName("additional_information")
    public String additionalInformation;

    /**
     * Returns true only when telco is present and its active flag holds. Any Throwable raised
     * during the check is printed and yields false, so this method never throws.
     */
    public boolean hasTelcoAccess() {
        try {
            return ((telco != null) && (telco.active));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return false;
    }
}
