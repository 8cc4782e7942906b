/*
 * Serializable holder for a single NetVisitor in the field visitor.
 */
package com.gardevo.eva.network.model.response.user;

import java.io.Serializable;

public class NetVisitorObject implements Serializable {
    public NetVisitor visitor;
}
