package com.gardevo.eva.database.model.external;

import com.gardevo.eva.database.model.contacts.DbContact;
import com.gardevo.eva.database.model.contacts.DbContactsListDescriptor;

import java.util.List;

public class NotDbExternalContactsListDescriptor extends DbContactsListDescriptor {

    /**
     * All external contacts associated with the list descriptor.
     */
    public List<DbContact> externalContacts;

    /**
     * All internal contacts associated with the list descriptor.
     */
    public List<DbContact> internalContacts;


}
