/*
 * Click callbacks overloaded for an attachment or a contact; OnAttachmentDetailClickListener
 * extends this interface.
 */
package com.gardevo.eva.interfaces;

import com.gardevo.eva.database.model.DbAttachment;
import com.gardevo.eva.database.model.contacts.DbContact;

public interface OnUserClickedListener {
    void onUserClick(DbAttachment attachment);

    void onUserClick(DbContact tag);
}
