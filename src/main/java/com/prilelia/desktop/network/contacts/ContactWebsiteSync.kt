/*
 * Keeps a contact's stored websites in step with Url entries received from the People API,
 * implementing the SyncCallback operations. A stored row pairs with a received Url only when href,
 * label and rel all equal the Url's value, type and formattedType. Add, update and delete persist
 * through ContactRepository's contactWebsites store. Arguments are cast without a check, so
 * callers must pass Url as received and ContactWebsite as existing.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.model.google.contacts.Url
import org.apache.commons.lang.StringUtils

/**
 * Callback to sync websites.
 */
class ContactWebsiteSync(private val contact: Contact) : SyncCallback<Any?, Any?> {

    private fun copyFields(received: Url, contactWebsite: ContactWebsite) {
        contactWebsite.href = received.value
        contactWebsite.label = received.type
        contactWebsite.prim = received.metadata?.primary?:false
        // Unlike the address and phone callbacks, rel stores formattedType as received, with no
        // conversion.
        contactWebsite.rel = received.formattedType
    }

    override fun add(received: Any?) {
        val receivedWebsite = received as Url
        val contactWebsite = ContactWebsite()
        // copyFields does not set the contact key, so new rows are linked to the contact here.
        contactWebsite.fkContact = contact.pk
        copyFields(receivedWebsite, contactWebsite)
        ContactRepository.getInstance()!!.contactWebsites.save(contactWebsite)
    }

    override fun update(received: Any?, internalExisting: Any?) {
        val receivedWebsite = received as Url
        val contactWebsite = internalExisting as ContactWebsite
        copyFields(receivedWebsite, contactWebsite)
        ContactRepository.getInstance()!!.contactWebsites.save(contactWebsite)
    }

    override fun delete(existing: Any?) {
        val contactWebsite = existing as ContactWebsite
        ContactRepository.getInstance()!!.contactWebsites.delete(contactWebsite)
    }

    override fun matches(received: Any?, internalExisting: Any?): Boolean {
        val receivedWebsite = received as Url
        val contactWebsite = internalExisting as ContactWebsite
        // All three fields are compared, so a change to any one of them stops the pair from
        // matching; an update of a matched pair can therefore only change the primary flag.
        return StringUtils.equals(receivedWebsite.value, contactWebsite.href) &&
                StringUtils.equals(receivedWebsite.type, contactWebsite.label) &&
                StringUtils.equals(receivedWebsite.formattedType, contactWebsite.rel)
    }


}
