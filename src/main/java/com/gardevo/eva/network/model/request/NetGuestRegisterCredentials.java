/*
 * Carries the values a guest enters to register, sent as JSON by Gson: firstName and lastName go
 * out under the keys first_name and last_name, the other three fields under their own names.
 */
package com.gardevo.eva.network.model.request;

import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Guest self-registration body, wrapped under "user". The namespace picks the tenant server and
 * is sent too.
 */
public class NetGuestRegisterCredentials implements IEvaNetCreateObjectWrapper, Serializable {
    public String namespace;
    public String email;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String phone;

    /**
     * Keeps every argument as given, with no null, empty or format check.
     */
    public NetGuestRegisterCredentials(String namespace, String email, String firstName, String lastName, String phone) {
        this.namespace = namespace;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "user";
    }
}
