/*
 * License data: a list of module names and an integer level, read from keys of the same names.
 */
package com.gardevo.eva.network.model.response.company;

import com.gardevo.eva.network.model.EvaNetBaseObject;

import java.util.List;

public class NetLicense extends EvaNetBaseObject
{
    // ------------------------
    // Public fields
    // ------------------------
    public List<String> modules;
    public int level;
}
