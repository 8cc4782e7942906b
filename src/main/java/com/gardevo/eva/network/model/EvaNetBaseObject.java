/*
 * Common base fields for network models. Gson annotations map the two dates to the JSON keys
 * created_at and updated_at.
 */
package com.gardevo.eva.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public abstract class EvaNetBaseObject implements Serializable {

    public boolean deleted = false;

    @SerializedName("created_at")
    public Date createdAt;

    @SerializedName("updated_at")
    public Date updatedAt;

    /**
     * Set when the object is constructed on the device rather than read from the server; being
     * transient, it is also skipped by Java serialization.
     */
    @Expose(deserialize = false, serialize = false) // Will be ignored by GSON
    public transient Date localObjectTimestamp = new Date();

}
