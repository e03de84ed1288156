/*
 * Adapts MailDraftAttachment to the SyncCallback interface. Each callback casts its Any arguments
 * to MailDraftAttachment, then either deletes or saves through the shared DatabaseAccess instance,
 * or compares or copies keys between a received attachment and a stored one.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailDraftAttachment
import com.prilelia.desktop.persistency.DatabaseAccess

class AttachmentDbCallbacks internal constructor() : SyncCallback<Any, Any> {

    override fun delete(inDb: Any) {
        // Any argument that is not a MailDraftAttachment throws ClassCastException here, and the
        // same holds in every callback.
        val mda: MailDraftAttachment = inDb as MailDraftAttachment
        DatabaseAccess.getInstance().delete(mda)
    }

    override fun update(received: Any, inDb: Any) {
        // This callback writes nothing to the database; it only gives the received object the
        // stored key.
        val mdaTo: MailDraftAttachment = received as MailDraftAttachment
        val mdaFrom: MailDraftAttachment = inDb as MailDraftAttachment
        // keep the primary key of the stored attachment
        mdaTo.pk = mdaFrom.pk
    }

    override fun add(received: Any) {
        val mda: MailDraftAttachment = received as MailDraftAttachment
        DatabaseAccess.getInstance().save(mda)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val mdaLocal: MailDraftAttachment = received as MailDraftAttachment
        val mdaRemote: MailDraftAttachment = inDb as MailDraftAttachment
        return mdaLocal.equalsWithoutPk(mdaRemote)
    }

}
