/*
 * One alarm message: body text, a sender id read from sender, and a user name read from name.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

public class NetAlarmMessage extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper {
    public String body;
    @SerializedName("sender")
    public String senderId;
    @SerializedName("name")
    public String userName;

    public NetAlarmMessage() {
    }

    /**
     * Supplies "alarm_message" as the wrapper field name that IEvaNetCreateObjectWrapper requires.
     */
    @Override
    public String getObjectWrapperFieldName() {
        return "alarm_message";
    }
}
