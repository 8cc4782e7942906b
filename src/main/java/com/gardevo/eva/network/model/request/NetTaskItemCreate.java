/*
 * Task item request with a German title and description, a type, a sort key and scan settings; its
 * wrapper field name is "task". Title and descr start as empty NetI18nString objects, so callers
 * can set title.de directly without null checks.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;
import com.gardevo.eva.network.model.i18n.NetI18nString;

import java.io.Serializable;

public class NetTaskItemCreate implements IEvaNetCreateObjectWrapper, Serializable {

    @SerializedName("title")
    public NetI18nString title = new NetI18nString();

    @SerializedName("descr")
    public NetI18nString descr = new NetI18nString();

    @SerializedName("type")
    public int type;

    @SerializedName("sort_key")
    public int sortKey;

    @SerializedName("scan_type")
    public int scanType;

    @SerializedName("scan_id")
    public String scanID;

    @SerializedName("scan_required")
    public boolean scanRequired;



    public NetTaskItemCreate() {
        // Every new instance starts with type 1 rather than 0; the other ints stay 0 and
        // scanRequired stays false.
        type = 1;
    }


    @Override
    public String getObjectWrapperFieldName() {
        return "task";
    }
}
