/*
 * Describes one external alarm as the server sends it, extending NetAlarmGet with the external
 * entity bundle and two flags. equals, hashCode and toString look only through
 * externalEncapsulatedEntities. They compare its contact lists, alarm type, alarm levels and
 * source origin, then defer to the bundle itself. Fields inherited from NetAlarmGet and the two
 * booleans take no part.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.alarm.NetAlarmGet;

@SuppressWarnings( "FieldCanBeLocal" )
public class NetExternalAlarmGet extends NetAlarmGet
{
    // ---------------------------
    //Public fields
    // ---------------------------
    @SerializedName("encapsulated_entities")
    public NetExternalAlarmEncapsulated externalEncapsulatedEntities;

    /**
     * Primitive flags stay false when their JSON key is absent.
     */
    @SerializedName("can_update")
    public boolean canUpdate;

    @SerializedName("can_view_recipients")
    public boolean externalCanViewRecipients;

    //---------------------------
    // Public methods
    // ---------------------------
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
         return true;
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // NetExternalAlarmGet.
        if ( o == null || getClass() != o.getClass() )
            return false;

        NetExternalAlarmGet that = (NetExternalAlarmGet) o;

        // If either side has no bundle, the two are equal only when both bundles are null; this
        // also keeps the member reads below from dereferencing null.
        if ( externalEncapsulatedEntities == null || that.externalEncapsulatedEntities == null )
            return externalEncapsulatedEntities == that.externalEncapsulatedEntities;

        // Each member check is null-safe: a null member matches only a null member on the other
        // side, otherwise the member's own equals decides.
        if ((externalEncapsulatedEntities.contactsLists != null) ? !externalEncapsulatedEntities.contactsLists.equals( that.externalEncapsulatedEntities.contactsLists ) : (that.externalEncapsulatedEntities.contactsLists != null))
            return false;
        if ((externalEncapsulatedEntities.alarmType != null) ? !externalEncapsulatedEntities.alarmType.equals( that.externalEncapsulatedEntities.alarmType ) : (that.externalEncapsulatedEntities.alarmType != null))
            return false;
        if ((externalEncapsulatedEntities.alarmLevels != null) ? !externalEncapsulatedEntities.alarmLevels.equals( that.externalEncapsulatedEntities.alarmLevels ) : (that.externalEncapsulatedEntities.alarmLevels != null))
            return false;
        if ((externalEncapsulatedEntities.sourceOrigin != null) ? !externalEncapsulatedEntities.sourceOrigin.equals( that.externalEncapsulatedEntities.sourceOrigin ) : (that.externalEncapsulatedEntities.sourceOrigin != null))
            return false;

        return (externalEncapsulatedEntities != null) ? externalEncapsulatedEntities.equals(that.externalEncapsulatedEntities) : (that.externalEncapsulatedEntities == null);
    }

    @Override
    public int hashCode()
    {
        // A missing bundle hashes to 0, consistent with equals treating two null bundles as equal.
        if ( externalEncapsulatedEntities == null )
            return 0;
        // Folds the four members that equals checks with the usual 31 multiplier, then adds the
        // bundle's own hash. For example, with all four members null and a bundle hash h, result
        // stays 0 through each step and the final value is just h.
        int result = (externalEncapsulatedEntities.contactsLists != null) ? externalEncapsulatedEntities.contactsLists.hashCode() : 0;
        result = 31 * result + ((externalEncapsulatedEntities.alarmType != null) ? externalEncapsulatedEntities.alarmType.hashCode() : 0);
        result = 31 * result + ((externalEncapsulatedEntities.alarmLevels != null) ? externalEncapsulatedEntities.alarmLevels.hashCode() : 0);
        result = 31 * result + ((externalEncapsulatedEntities.sourceOrigin != null) ? externalEncapsulatedEntities.sourceOrigin.hashCode() : 0);
        return 31 * result + ((externalEncapsulatedEntities != null) ? externalEncapsulatedEntities.hashCode() : 0 );
    }

    @Override
    public String toString() {
        // Fixed text for the missing bundle avoids dereferencing null and keeps the same labels as
        // the normal output.
        if ( externalEncapsulatedEntities == null )
            return "NetExternalAlarmGet{contactListsExternal=null, alarmTypeExternal=null, alarmLevelsListExternal=null, sourceOriginExternal=null, encapsulatedAlarm=null}";
        return "NetExternalAlarmGet{" +
                "contactListsExternal=" + externalEncapsulatedEntities.contactsLists +
                ", alarmTypeExternal=" + externalEncapsulatedEntities.alarmType +
                ", alarmLevelsListExternal=" + externalEncapsulatedEntities.alarmLevels +
                ", sourceOriginExternal=" + externalEncapsulatedEntities.sourceOrigin +
                ", encapsulatedAlarm=" + externalEncapsulatedEntities +
                '}';
    }
}
