/*
 * Carries a single string id, which the constructor sets and the public field exposes.
 */
package com.gardevo.eva.network.model.response;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class EvaNetIdResponse extends EvaNetBaseObject {
    public String id;

    public EvaNetIdResponse(String id) {
        this.id = id;
    }
}
