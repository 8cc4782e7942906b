/*
 * Pairs a string id with a name for one responsibility entry.
 */
package com.gardevo.eva.network.model.response;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetResponsibility extends EvaNetBaseObject {
    public String id;
    public String name;
}
