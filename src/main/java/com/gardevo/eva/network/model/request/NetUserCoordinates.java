/*
 * Location update. The constructor wraps latitude, longitude and accuracy in an inner Coordinates
 * object and stores the action time; the two are serialized as coordinates and action_at.
 */
package com.gardevo.eva.network.model.request;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;
import com.gardevo.eva.network.model.IEvaNetCreateObjectWrapper;

import java.io.Serializable;
import java.util.Date;

public class NetUserCoordinates implements Serializable {

    @SerializedName("coordinates")
    public Coordinates coordinates;

    @SerializedName("action_at")
    public Date actionAt;

    public NetUserCoordinates(String id, double latitude, double longitude, float accuracy, Date actionAt) {
        this.actionAt = actionAt;
        this.coordinates = new Coordinates(latitude, longitude, accuracy);
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to its enclosing object
     * and can only be created from one. Extending EvaNetBaseObject adds deleted and the timestamp
     * fields to the serialized coordinates.
     */
    public class Coordinates extends EvaNetBaseObject implements IEvaNetCreateObjectWrapper {
        public double latitude;
        public double longitude;
        public float accuracy;

        public Coordinates( double latitude, double longitude, float accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        @Override
        public String getObjectWrapperFieldName() {
            return "coordinates";
        }
    }
}
