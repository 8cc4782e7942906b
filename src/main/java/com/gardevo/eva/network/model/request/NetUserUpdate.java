/*
 * Reuses every field of NetUser for an update request, adding only the wrapper field name "user".
 */
package com.gardevo.eva.network.model.request;

import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.response.user.NetUser;

import java.io.Serializable;

public class NetUserUpdate extends NetUser implements IEvaNetCreateObjectWrapper, Serializable {

    @Override
    public String getObjectWrapperFieldName() {
        return "user";
    }
}
