/*
 * Login request holding email, password and namespace with a fixed bearer of "mobile". toString
 * leaves out the password, while equals and hashCode compare namespace, email and password, so two
 * instances that differ only in savePW are equal.
 */
package com.gardevo.eva.network.model.request;

import java.io.Serializable;

public class NetLoginCredentials implements Serializable {
    /**
     * Final and initialized, so every instance sends the same value.
     */
    public final String bearer = "mobile";
    public String password;
    public String email;
    public String namespace;
    /**
     * Not part of equals, hashCode or toString.
     */
    public boolean savePW = false;

    public NetLoginCredentials(String email, String password, String namespace) {
        this.email = email;
        this.password = password;
        this.namespace = namespace;
    }

    @Override
    public String toString() {
        // Example: namespace "n" and email "e" give "n:e:mobile".
        return namespace + ":" + email + ":" + bearer;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        NetLoginCredentials that = (NetLoginCredentials) o;

        if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (password != null ? !password.equals(that.password) : that.password != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals with the multiplier 31, counting null fields as 0,
        // so equal objects keep equal hashes.
        int result = namespace != null ? namespace.hashCode() : 0;
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }
}
