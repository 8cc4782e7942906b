/*
 * Gson model of one language entry: a display name plus its code, read from the "lang" key.
 */
package com.gardevo.eva.network.model.response.dictionaries;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetLanguage  extends EvaNetBaseObject  {
    /** Наименование языка */
    public String name;
    /** Код языка */
    @SerializedName("lang")
    public String language;
}
