/*
 * Carries sector insider ids under the key sector_insider_ids and answers
 * IEvaNetCreateObjectWrapper with an empty string as the wrapper field name.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.util.List;

public class NetUserList extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper {

    @SerializedName("sector_insider_ids")
    public List<String> ids;

    @Override
    public String getObjectWrapperFieldName() {
        return "";
    }
}
