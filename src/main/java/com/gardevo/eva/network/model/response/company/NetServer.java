/*
 * One server endpoint of a connection, given as a host name and a port number.
 */
package com.gardevo.eva.network.model.response.company;

import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetServer extends EvaNetBaseObject
{
    // ------------------------
    // Public fields
    // ------------------------
    public String host;
    public int port;
}
