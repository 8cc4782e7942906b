/*
 * Identifies an external alarm's origin by id, namespace and name, each read from a JSON key of
 * the same name.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetExternalAlarmLocation extends EvaNetBaseObject
{
    // -------------------
    // Public fields
    // -------------------
    public String id;
    public String namespace;
    public String name;
}
