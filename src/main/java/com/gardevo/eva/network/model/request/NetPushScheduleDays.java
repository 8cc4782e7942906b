/*
 * One day entry of a push schedule: a day number under "dow", from and to times, and an entire_day
 * flag, plus the base object's timestamps and deleted flag.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetPushScheduleDays extends EvaNetBaseObject {



    @SerializedName("dow")
    public int dayOfWeek;
    @SerializedName("from")
    public NetPushScheduleDayTime from;
    @SerializedName("to")
    public NetPushScheduleDayTime to;
    @SerializedName("entire_day")
    public boolean entireDay;

}
