/*
 * Localized alarm level with an id, name, description, short key, sort key and alarm type id.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.io.Serializable;
import java.util.Set;

public class NetAlarmLevel extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper, Serializable {
    public String id;
    public I18nString name;
    @SerializedName("descr")
    public I18nString description;
    @SerializedName("short_key")
    public String shortKey;
    @SerializedName("sort_key")
    public int sortKey;
    @SerializedName("alarm_type")
    public String alarmTypeId;

    /**
     * Language queries go to description, not name, and throw NullPointerException when
     * description is null.
     */
    public int getLanguagesCount() {
        return description.getLanguagesCount();
    }

    public Set<String> getLanguageCodes() {
        return description.getLanguageCodes();
    }

    /**
     * Supplies "alarm_level" as the wrapper field name that IEvaNetCreateObjectWrapper requires.
     */
    @Override
    public String getObjectWrapperFieldName() {
        return "alarm_level";
    }
}
