/*
 * Carries one data string, sent under its field name along with the base object's deleted flag and
 * timestamps.
 */
package com.gardevo.eva.network.model.request;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.io.Serializable;

public class NetTestPush extends EvaNetBaseObject implements Serializable{

    public String data;

    public NetTestPush(String data){
        this.data = data;
    }
}
