/*
 * Holds one boolean, written as send_email and set only through the constructor; its wrapper field
 * name is "flags".
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.io.Serializable;

public class NetAlarmFlags implements IEvaNetCreateObjectWrapper, Serializable {

    @SerializedName("send_email")
    public boolean sendEmail;

    public NetAlarmFlags(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "flags";
    }
}
