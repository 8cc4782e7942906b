package com.gardevo.eva.network.model.response.dictionaries;

import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Объект страны
 */
public class NetCountry extends EvaNetBaseObject {
    /** ID */
    public String id;
    /** Наименование */
    public String name;
}
