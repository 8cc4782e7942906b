/*
 * Gson model that pairs a user id with a first and last name, read from snake_case JSON keys.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetNamePair implements Serializable {
	@SerializedName("user_id")
	public String userId;
	
	@SerializedName("first_name")
	public String firstName;
	@SerializedName("last_name")
	public String lastName;
}
