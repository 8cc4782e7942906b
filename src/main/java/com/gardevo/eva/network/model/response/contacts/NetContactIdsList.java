package com.gardevo.eva.network.model.response.contacts;

import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Обертка массива строковых идентификаторов контактов. GSON нужен класс для парсинга
 */
public class NetContactIdsList extends EvaNetBaseObject {
    /** список идентификаторов контактов */
    public String[] items;
}
