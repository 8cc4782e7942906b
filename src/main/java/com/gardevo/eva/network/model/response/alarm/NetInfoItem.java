/*
 * Gson model of an info item tied to an alarm type, holding a localized question, localized
 * answers and a sort key, with "info_item" as its wrapper field name.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.i18n.I18nArray;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.util.Set;

public class NetInfoItem extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper {

    public String id;
    @SerializedName("alarm_type") public String alarmTypeId;
    @SerializedName("sort_key") public int sortKey;
    public I18nString question;
    public I18nArray answers;

    /**
     * Language counts and codes come from question alone, not answers; a null question throws
     * NullPointerException.
     */
    public int getLanguagesCount() {
        return question.getLanguagesCount();
    }

    public Set<String> getLanguageCodes() {
        return question.getLanguageCodes();
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "info_item";
    }
}
