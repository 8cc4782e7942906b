/*
 * One attachment entry, with mime type, file name and content bytes held as a string, serialized
 * under the keys mimetype, bytes and filename; its wrapper field name is "attachments".
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

public class NetAlarmAttachment implements IEvaNetCreateObjectWrapper {

    @SerializedName("mimetype")
    public String mimetype;

    @SerializedName("bytes")
    public String bytes;

    @SerializedName("filename")
    public String filename;

    @Override
    public String getObjectWrapperFieldName() {
        return "attachments";
    }
}
