/*
 * Gson model of a user's contact settings; sms_type and call_type arrive as ints and stay 0 when
 * absent, while the string fields stay null.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetUserSettings extends EvaNetBaseObject {

    public String cell;

    public String phone;

    @SerializedName("sms_type")
    public int smsType;

    @SerializedName("call_type")
    public int callType;

    @SerializedName("additional_information")
    public String additionalInformation;
}
