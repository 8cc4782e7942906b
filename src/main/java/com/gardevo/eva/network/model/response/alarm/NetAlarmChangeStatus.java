/*
 * Carries a single free-text note field, which is null unless set.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAlarmChangeStatus extends EvaNetBaseObject {
    public String note;
}
