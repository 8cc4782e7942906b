package com.gardevo.eva.network.model.response.dictionaries;

import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

/**
 * Объект роли
 */
public class NetRole extends EvaNetBaseObject  {
    /** ID */
    public String id;
    /** Локализованное наименование */
    public I18nString name;
    /** Описание */
    public I18nString descr;
}
