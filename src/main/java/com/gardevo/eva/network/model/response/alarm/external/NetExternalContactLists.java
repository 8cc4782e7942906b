/*
 * Describes one contact list of an external alarm, adding separate external and internal contact
 * lists to the descriptor fields it inherits.
 */
package com.gardevo.eva.network.model.response.alarm.external;

import com.google.gson.annotations.SerializedName;
import com.gardevo.eva.network.model.response.contacts.NetContact;
import com.gardevo.eva.network.model.response.contacts.NetContactsListDescriptor;

import java.util.List;

public class NetExternalContactLists extends NetContactsListDescriptor
{
    // -------------------------
    // Public fields
    // -------------------------
    @SerializedName("external_contacts")
    public List<NetContact> externalContacts;

    /**
     * Internal contacts come from their own key, so the two lists are filled independently and
     * either may be null.
     */
    @SerializedName("internal_contacts")
    public List<NetContact> internalContacts;
}
