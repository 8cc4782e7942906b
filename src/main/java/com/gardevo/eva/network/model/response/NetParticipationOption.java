/*
 * Describes one selectable participation option with an id, a localized name, a sort key and an
 * alarm type id. Its language queries are answered by the name.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.i18n.I18nString;

import java.io.Serializable;
import java.util.Set;

public class NetParticipationOption extends EvaNetBaseObject implements Serializable {
    public String id;

    public I18nString name;
    @SerializedName("sort_key")
    public int sortKey;
    @SerializedName("alarm_type")
    public String alarmTypeId;

    /**
     * Requires name to be non-null; if name is null, both language methods throw
     * NullPointerException.
     */
    public int getLanguagesCount() {
        return name.getLanguagesCount();
    }

    public Set<String> getLanguageCodes() {
        return name.getLanguageCodes();
    }

}
