/*
 * Carries only a German text, serialized under the JSON key "de".
 */
package com.gardevo.eva.network.model.i18n;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetI18nString implements Serializable {
    @SerializedName("de")
    public String de;
}
