/*
 * Wraps a single free-text note, serialized under its field name "note".
 */
package com.gardevo.eva.network.model.request;

import java.io.Serializable;

public class NetAlarmStatusChangeNote implements Serializable {

    public String note;

    public NetAlarmStatusChangeNote(String note) {
        this.note = note;
    }

}
