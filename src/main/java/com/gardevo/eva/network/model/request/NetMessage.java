/*
 * Message text with an action time, serialized as message and action_at; both are set only through
 * the constructor, and either may be null.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class NetMessage implements Serializable{

    @SerializedName("message")
    public String message;

    @SerializedName("action_at")
    public Date action_at;


    public NetMessage(String message, Date action_at){
        this.message = message;
        this.action_at = action_at;
    }
}
