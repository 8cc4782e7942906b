/*
 * Gson model of one sector insider: a person's name, external id, title, phone and cell numbers,
 * department, position and free-text information, with the snake_case keys mapped by annotation.
 */
package com.gardevo.eva.network.model.response.user;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetSectorInsider extends EvaNetBaseObject {

    public String id;

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    public String lastName;

    @SerializedName("ext_id")
    public String externalId;

    public String title;

    public String phone;

    public String cell;

    public String department;

    public String position;

    @SerializedName("additional_information")
    public String additionalInformation;

}
