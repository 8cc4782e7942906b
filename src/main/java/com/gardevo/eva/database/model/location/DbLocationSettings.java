/*
 * Holds per-location settings in the "dblocationsettings" table, which a location row reaches
 * through its foreign settings field. Each column name is a public constant that the matching
 * field's annotation uses, so queries can name columns without repeating the strings. Some fields
 * are public, while the protected ones are read and written only through their getters and
 * setters.
 */
package com.gardevo.eva.database.model.location;

import com.gardevo.eva.database.EvaDbEntity;
import com.gardevo.eva.database.EvaDbRelation;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DbLocationSettings.TABLE_NAME)
public class DbLocationSettings extends EvaDbEntity {

    public static final String TABLE_NAME = "dblocationsettings";

    /**
     * Changing any of these strings renames the database column for its field, so existing rows
     * and any query that uses the constant must change with it.
     */
    public static final String CN_ALARM_ARCHIVE_AGE = "alarm_archive_age";
    public static final String CN_SELF_MANAGEMENT = "self_management";
    public static final String CN_ALARM_INTENSITY = "enable_alarm_intensity";
    public static final String CN_FALLBACK_LANGUAGE = "fallback_locale";
    public static final String CN_DEFAULT_LANGUAGE = "default_locale";
    public static final String CN_MACHINE_TRANSLATION = "machine_translation";
    public static final String CN_GUEST_GEOFENCE_CHECK = "guest_geofance_check";
    public static final String CN_GUEST_GEOFENCE_RADIUS = "guest_geofence_radius";
    public static final String CN_TELCO_URL = "telco_url";
    public static final String CN_TELCO_ACCOUNT_ID = "telco_account_id";
    public static final String CN_TELCO_API_KEY = "telco_api_key";
    public static final String CN_GUEST_EMERGENCY_PHONE = "guest_emergency_phone";
    public static final String CN_RFID_KEY = "rfid_key";

    /**
     * Read and written only through getAlarmArchiveAge and setAlarmArchiveAge, which neither check
     * nor convert the value; an unset row reads as 0.
     */
    @DatabaseField(columnName = CN_ALARM_ARCHIVE_AGE)
    protected int alarmArchiveAge;

    /**
     * If the self-management feature is switched on.
     */
    @DatabaseField(columnName = CN_SELF_MANAGEMENT)
    public boolean selfManagement;

    /**
     * Should alarm levels support intensity levels.
     */
    @DatabaseField(columnName = CN_ALARM_INTENSITY)
    protected boolean enabledAlarmIntensity;

    /**
     * The fallback language for this location.
     */
    @DatabaseField(columnName = CN_FALLBACK_LANGUAGE)
    protected String fallbackLanguage;

    /**
     * The default language for this location.
     */
    @DatabaseField(columnName = CN_DEFAULT_LANGUAGE)
    protected String defaultLanguage;

    @DatabaseField(columnName = CN_MACHINE_TRANSLATION)
    protected boolean machineTranslation;

    @DatabaseField(columnName = CN_GUEST_GEOFENCE_CHECK)
    public boolean guestGeofenceCheck;

    /**
     * Stored under the "guest_geofence_radius" column; a float primitive, so a row with no radius
     * set reads as 0.0.
     */
    @DatabaseField(columnName = CN_GUEST_GEOFENCE_RADIUS)
    public float geofenceRadius;

    @DatabaseField(columnName = CN_TELCO_URL)
    public String telcoUrl;

    @DatabaseField(columnName = CN_TELCO_ACCOUNT_ID)
    public String telcoAccountId;

    @DatabaseField(columnName = CN_TELCO_API_KEY)
    public String telcoApiKey;

    @DatabaseField(columnName = CN_GUEST_EMERGENCY_PHONE)
    public String guestEmergencyPhone;

    /**
     * Reachable only through setRFIDKey and getRFIDKey, which pass the value through unchanged,
     * null included.
     */
    @DatabaseField(columnName = CN_RFID_KEY)
    protected String rfidKey;

    public boolean isEnabledAlarmIntensity() {
        return enabledAlarmIntensity;
    }

    public void setEnabledAlarmIntensity(boolean enabledAlarmIntensity) {
        this.enabledAlarmIntensity = enabledAlarmIntensity;
    }

    public String getFallbackLanguage() {
        return fallbackLanguage;
    }

    public void setFallbackLanguage(String fallbackLanguage) {
        this.fallbackLanguage = fallbackLanguage;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public boolean isMachineTranslation() {
        return machineTranslation;
    }

    public void setMachineTranslation(boolean machineTranslation) {
        this.machineTranslation = machineTranslation;
    }

    public void setAlarmArchiveAge(int age) {
        alarmArchiveAge = age;
    }

    public int getAlarmArchiveAge() {
        return alarmArchiveAge;
    }

    /**
     * Prints only the intensity flag, the two language codes and the translation flag; the archive
     * age, geofence, telco, phone and RFID values never appear in the output.
     */
    @Override
    public String toString() {
        return "DbLocationSettings{" +
                "enabledAlarmIntensity=" + enabledAlarmIntensity +
                ", fallbackLanguage='" + fallbackLanguage + '\'' +
                ", defaultLanguage='" + defaultLanguage + '\'' +
                ", machineTranslation='" + machineTranslation + '\'' +
                '}';
    }

    /**
     * Returns null for every type, so no relation class is linked to a settings row.
     */
    @Override
    public Class<? extends EvaDbRelation> getLinkingClassFor(Class<? extends EvaDbEntity> type) {
        // No relations.
        return null;
    }

    public void setRFIDKey(String rfidKey) {
        this.rfidKey = rfidKey;
    }

    public String getRFIDKey() {
        return rfidKey;
    }
}
