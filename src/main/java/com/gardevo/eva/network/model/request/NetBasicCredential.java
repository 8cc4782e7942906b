/*
 * Pairs a namespace with an email address, both set by the constructor and sent under their own
 * field names.
 */
package com.gardevo.eva.network.model.request;

import java.io.Serializable;

public class NetBasicCredential implements Serializable {

    public String namespace;
    public String email;

    public NetBasicCredential(String namespace, String email) {
        this.namespace = namespace;
        this.email = email;
    }

}
