/*
 * Callback for a sync pass over sender addresses that pairs received and stored entries by pk.
 * Matched pairs are updated in place, and unmatched ones are collected into the two lists given at
 * construction.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailSenderAddress

class SenderAddressSync(
    private val receivedAddresses: ArrayList<MailSenderAddress>,
    private val inDbAddresses: ArrayList<MailSenderAddress>
) : SyncCallback<Any, Any> {
    override fun matches(received: Any, inDb: Any) =
        (received as MailSenderAddress).pk == (inDb as MailSenderAddress).pk

    /**
     * Copies the received values into the stored instance so that existing references see them.
     */
    override fun update(received: Any, inDb: Any) {
        (inDb as MailSenderAddress).copyFrom(received as MailSenderAddress)
    }

    /**
     * Received addresses with no stored match are collected here.
     */
    override fun add(received: Any) {
        receivedAddresses.add(received as MailSenderAddress)
    }

    /**
     * Stored addresses with no received match are collected into inDbAddresses.
     */
    override fun delete(inDb: Any) {
        inDbAddresses.add(inDb as MailSenderAddress)
    }
}
