/*
 * Push schedule request built on NetPushScheduleBase. The constructor replaces dayList with an
 * empty ArrayList so days can be added at once, and its wrapper field name is "push_schedule".
 */
package com.gardevo.eva.network.model.request;

import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.push_schedule.NetPushScheduleBase;

import java.util.ArrayList;

public class NetSetPushSchedule extends NetPushScheduleBase implements IEvaNetCreateObjectWrapper{

    public NetSetPushSchedule(){
        dayList = new ArrayList<>();
    }


    @Override
    public String getObjectWrapperFieldName() {
        return "push_schedule";
    }
}
