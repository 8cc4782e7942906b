/*
 * Adds an attachment detail click to the inherited user-click callbacks.
 */
package com.gardevo.eva.interfaces;

import com.gardevo.eva.database.model.DbAttachment;

public interface OnAttachmentDetailClickListener extends OnUserClickedListener {
    void onDetailClick(DbAttachment attachment);
}
