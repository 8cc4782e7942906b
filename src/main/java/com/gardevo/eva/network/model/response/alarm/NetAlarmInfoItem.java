/*
 * One info item: an id, a sort key, a localized question and the list of answers given to it.
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.util.List;

public class NetAlarmInfoItem extends EvaNetBaseObject {
    public String id;
    @SerializedName("sort_key")
    public int sortKey;
    public I18nString question;
    @SerializedName("answers")
    public List<NetAlarmInfoItemAnswer> answers;

    /**
     * Returns true for both a null and an empty answers list, so callers need no separate null
     * check.
     */
    public boolean isEmptyList() {
        return ((answers == null) || (answers.isEmpty()));
    }
}
