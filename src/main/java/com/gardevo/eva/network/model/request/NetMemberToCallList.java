/*
 * Request body listing phone numbers under "msisdns", with conference_system_type always set to
 * "plivo" by the constructor. The list passed in is stored as is, not copied.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NetMemberToCallList implements Serializable {

    @SerializedName("msisdns")
    public List<String> msisdns;

    @SerializedName("conference_system_type")
    public String conference_type;

    public NetMemberToCallList(List<String> phoneLineList) {
        this.msisdns = phoneLineList;
        this.conference_type = "plivo";
    }
}
