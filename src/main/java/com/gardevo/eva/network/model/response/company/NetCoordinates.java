/*
 * Holds a geographic fix: latitude, longitude, accuracy, provider and time. Through
 * IEvaNetCreateObjectWrapper it reports coordinates as its wrapper field name.
 */
package com.gardevo.eva.network.model.response.company;

import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

public class NetCoordinates extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper
{
    // ---------------------------
    // Public fields
    // ---------------------------
    public double latitude;
    public double longitude;
    public float accuracy;
    public String provider;
    public long time;

    // ---------------------------
    // Public methods
    // ---------------------------
    public NetCoordinates() {}

    public NetCoordinates( double latitude, double longitude, float accuracy, String provider, long time )
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }

    @Override
    public String getObjectWrapperFieldName()
    {
        return "coordinates";
    }
}
