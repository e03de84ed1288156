/*
 * Applies labels received during an Exchange mail sync to the label store for the syncing account.
 * matches pairs a received label with a stored one by its label key; add, update and delete then
 * create, refresh or remove stored labels.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import org.apache.commons.lang.StringUtils

class MailLabelSyncListener(private val context: ExchangeMailSync) : SyncCallback<Any, Any> {
    private fun copyLabelFields(dbObject: MailLabel, receivedObject: MailLabel) {
        dbObject.name = receivedObject.name
        dbObject.setMessagesTotal(receivedObject.messagesTotal)
        dbObject.setMessagesUnread(receivedObject.messagesUnread)
        dbObject.isInbox = receivedObject.isInbox
        dbObject.attributes = receivedObject.attributes
    }

    /**
     * A new label gets the syncing account's key and the received label key before the shared
     * fields are copied.
     */
    override fun add(receivedObject: Any) {
        var received = receivedObject as MailLabel
        val label = MailLabel()
        label.fkMailAccount = context.account.pk
        label.label = received.label
        copyLabelFields(label, received)
        MailManager.store.labels.save(label)
    }

    override fun update(receivedObject: Any, dbObject: Any) {
        var received = receivedObject as MailLabel
        var label = dbObject as MailLabel
        // Saves only when the name, either message count or the attributes differ; isInbox is not
        // compared, so a change to it alone is not written.
        if (!StringUtils.equals(label.name, received.name) ||
                label.messagesTotal != received.messagesTotal ||
                label.messagesUnread != received.messagesUnread ||
                !StringUtils.equals(label.attributes, received.attributes)) {

            copyLabelFields(label, received)
            MailManager.store.labels.save(label)
        }
    }

    /**
     * Removes the label from the store's items collection without calling save.
     */
    override fun delete(dbObject: Any) {
        var label = dbObject as MailLabel
        MailManager.store.labels.items.remove(label)
    }

    override fun matches(receivedObject: Any, dbObject: Any): Boolean {
        var received = receivedObject as MailLabel
        var label = dbObject as MailLabel
        return StringUtils.equals(received.label, label.label)
    }
}
