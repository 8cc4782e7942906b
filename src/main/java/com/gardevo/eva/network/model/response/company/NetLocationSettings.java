/*
 * Per-location settings covering locales, machine translation, self-management, alarm intensity,
 * archive age and guest emergency phone. They also cover geofencing and access to a conference
 * system.
 */
package com.gardevo.eva.network.model.response.company;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.EvaNetBaseObject;

public class NetLocationSettings extends EvaNetBaseObject
{
    // --------------------------
    // Public items
    // --------------------------
    @SerializedName( "default_locale" )
    public String defaultLanguage;
    @SerializedName( "fallback_locale" )
    public String fallbackLanguage;
    @SerializedName( "machine_translation" )
    public boolean machineTranslation;
    /**
     * The boolean, int and float fields stay false or 0 when their key is missing from the JSON.
     */
    @SerializedName( "self_management" )
    public boolean selfManagement;
    @SerializedName( "enable_alarm_intensity" )
    public boolean enabledAlarmIntensity;
    @SerializedName( "archive_alarms_age" )
    public int archiveAlarmsAge;
    @SerializedName( "guest_emergency_phone" )
    public String guestEmergencyPhone;
    /**
     * The Java name differs from the geofence_enabled key; serialization follows the annotation.
     */
    @SerializedName( "geofence_enabled" )
    public boolean guestGeofenceCheck;
    @SerializedName( "geofence_radius" )
    public float geofenceRadius;
    /**
     * The three conference_system keys map to the telco-prefixed fields.
     */
    @SerializedName( "conference_system_url" )
    public String telcoUrl;
    @SerializedName( "conference_system_api_key" )
    public String telcoApiKey;
    @SerializedName( "conference_system_account_id" )
    public String telcoAccountId;
}
