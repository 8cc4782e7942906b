/*
 * Carries one public id string and nothing else.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAlarmCreationReceipt extends EvaNetBaseObject {
    public String id;
}
