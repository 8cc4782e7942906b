/*
 * Gson model of attachment metadata: file name, kind, MIME type, id, an integer size, and the user
 * record found under "updated_by".
 */
package com.gardevo.eva.network.model.response.alarm;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.response.user.NetUser;

public class NetAttachment extends EvaNetBaseObject {
  @SerializedName("filename") public String filename;
  @SerializedName("kind") public String kind;
  @SerializedName("mimetype") public String mimetype;
  @SerializedName("id") public String id;
  @SerializedName("size") public int size;
  @SerializedName("updated_by") public NetUser userInfo;

}
