/*
 * Three string fields, guard, reason and report, all set by the constructor and serialized under
 * their own names; its wrapper field name is "data".
 */
package com.gardevo.eva.network.model.request;

import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.io.Serializable;

public class NetAmWinReport implements IEvaNetCreateObjectWrapper, Serializable {

    public String guard;
    public String reason;
    public String report;

    public NetAmWinReport(String guard, String reason, String report) {
        this.guard = guard;
        this.reason = reason;
        this.report = report;
    }

    @Override
    public String getObjectWrapperFieldName() {
        return "data";
    }
}
