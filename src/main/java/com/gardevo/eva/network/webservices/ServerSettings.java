/*
 * Holds weighted server hosts plus a success flag; the list is filled through addServer and
 * queried by getServer or getNextServer.
 */
package com.gardevo.eva.network.webservices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerSettings {

    public boolean success = false;

    /**
     * Inner (non-static) class, so each instance needs an enclosing ServerSettings, which
     * addServer supplies.
     */
    public class Server {
        public String host;
        public double weight;

        public Server(String host, double weight) {
            this.host = host;
            this.weight = weight;
        }
    }

    public List serverList = new ArrayList();

    public void addServer(String host, double weight) {
        serverList.add(new Server(host, weight));
    }

    /**
     * Returns the entry with the highest weight; the strict comparison keeps the earliest on ties,
     * so weights 0.5, 0.9, 0.9 pick the second entry. An empty list throws
     * IndexOutOfBoundsException from get(0).
     */
    public Server getServer() {
        Server retval = (Server) serverList.get(0);
        for (Iterator<Server> it = serverList.iterator(); it.hasNext(); ) {
            Server item = it.next();
            if (item.weight > retval.weight)
                retval = item;
        }
        return retval;
    }

    /**
     * Returns the last server whose host differs from host, or else the first: for hosts a, b, c
     * and host c it gives b. Stored hosts must be non-null, since equals is called on them.
     */
    public Server getNextServer(String host) {
        Server retval = (Server) serverList.get(0);
        for (Iterator<Server> it = serverList.iterator(); it.hasNext(); ) {
            Server item = it.next();
            if (!item.host.equals(host))
                retval = item;
        }
        return retval;
    }


}
