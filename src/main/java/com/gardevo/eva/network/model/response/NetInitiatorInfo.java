/*
 * Gson model for one person's name, department, position and contact fields, built from JSON by
 * fromJson.
 */
package com.gardevo.eva.network.model.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NetInitiatorInfo implements Serializable {
	public static NetInitiatorInfo fromJson(String src) {
		NetInitiatorInfo res;
		try {
			Gson gson = new Gson();
			res = gson.fromJson(src, NetInitiatorInfo.class);
		} catch (Throwable e) {
			res = null;
			e.printStackTrace();
		}
		return res;
	}
	
	@SerializedName("first_name")
	public String firstName;
	@SerializedName("last_name")
	public String lastName;
	public String department;
	public String position;
	public String cell;
	public String phone;
	public String email;
	@SerializedName("additional_info")
	public String additionalInfo;
}
