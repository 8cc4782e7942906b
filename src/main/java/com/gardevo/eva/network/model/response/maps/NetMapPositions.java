/*
 * One row and column pair, used in the positions lists of maps and sectors.
 */
package com.gardevo.eva.network.model.response.maps;

import java.io.Serializable;

public class NetMapPositions implements Serializable {
    public int row;
    public int col;
}
