package com.gardevo.eva.network.model.response.dictionaries;

import com.gardevo.eva.network.model.EvaNetBaseObject;

/**
 * Объект типа внешнего подразделения
 */
public class NetExternalUnitType extends EvaNetBaseObject  {
    /** ID */
    public String id;
    /** Наименование */
    public String name;
}
