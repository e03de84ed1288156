package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailSenderAddress

/**
 * Sync callback for sender addresses. Records match on pk, and a match is copied into the stored
 * object. The add methods only collect into the caller's lists. Passing any other type throws
 * ClassCastException.
 */
class SenderAddressSync(
    private val receivedAddresses: ArrayList<MailSenderAddress>,
    private val inDbAddresses: ArrayList<MailSenderAddress>
) : SyncCallback {
    override fun matchesByPk(received: Any, inDb: Any) =
        (received as MailSenderAddress).pk == (inDb as MailSenderAddress).pk

    override fun updateFromReceived(received: Any, inDb: Any) {
        (inDb as MailSenderAddress).copyFrom(received as MailSenderAddress)
    }

    override fun addReceived(received: Any) {
        receivedAddresses.add(received as MailSenderAddress)
    }

    override fun addInDb(inDb: Any) {
        inDbAddresses.add(inDb as MailSenderAddress)
    }
}
