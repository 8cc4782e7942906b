package com.gardevo.eva.network.model.request;

import java.io.Serializable;

/**
 * A time of day in a push schedule day (from / to), as hours and minutes.
 */
public class NetPushScheduleDayTime implements Serializable {
    public int hours;
    public int minutes;

    public NetPushScheduleDayTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
