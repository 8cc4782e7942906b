/*
 * Route map record from JSON; its three sector fields keep snake_case names, so Gson matches those
 * keys without annotations.
 */
package com.gardevo.eva.network.model.response.maps;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetRoutMap extends EvaNetBaseObject {

    public String id;
    public String name;
    public String descr;
    public String password;
    public String alarm_sector;
    public String room_sector;
    public String building_sector;
}
