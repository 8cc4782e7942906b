package com.gardevo.eva.network.events;

public class NetEvents$WebserviceInitCompleted extends EVABaseNetEvent {
    public String targer;

    public NetEvents$WebserviceInitCompleted(String target) {
        super();
        this.targer = target;
    }

    /**
     * For target "auth" this prints WebserviceInitCompleted{auth}; a null target prints {null}.
     */
    @Override
    public String toString() {
        return "WebserviceInitCompleted{" +
                targer +
                '}';
    }
}
