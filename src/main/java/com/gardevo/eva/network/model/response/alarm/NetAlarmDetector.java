/*
 * Pairs two int values, detector and group, which are both zero unless the JSON supplies them.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAlarmDetector extends EvaNetBaseObject {
    public int detector;
    public int group;
}
