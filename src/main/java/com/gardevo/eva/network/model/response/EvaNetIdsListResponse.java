/*
 * Holds a plain list of string ids, which stays null until something assigns it.
 */
package com.gardevo.eva.network.model.response;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.List;

public class EvaNetIdsListResponse extends EvaNetBaseObject {
    public List<String> ids;
}
