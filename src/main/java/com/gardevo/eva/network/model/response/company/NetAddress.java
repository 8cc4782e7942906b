/*
 * Postal address of a company entity; the field names are used directly as JSON keys, so address_1
 * and address_2 keep their underscores.
 */
package com.gardevo.eva.network.model.response.company;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetAddress extends EvaNetBaseObject
{
    // --------------------------
    // Public fields
    // --------------------------
    public String address_1;
    public String address_2;
    public String country;
    public String city;
    public String zip;
}
