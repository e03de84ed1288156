/*
 * Syncs one contact's instant-messaging entries, turning each received ImClient into a ContactIM
 * row that is saved or deleted through the ContactRepository singleton.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.google.contacts.ImClient
import org.apache.commons.lang.StringUtils

class ImSyncHandler(private val contact : Contact) : SyncCallback<Any, Any> {
    private fun mapIm(received: ImClient, contactIM: ContactIM) {
        contactIM.address = received.username
        // The label keeps the raw People API type string, while rel holds the same type translated
        // by ContactIM.fromPeopleAPIToRel.
        contactIM.label = received.type
        contactIM.prim = received.metadata?.primary?:false
        contactIM.protocol = ContactIM.fromPeopleAPIToProtocol(received.protocol)
        contactIM.rel = ContactIM.fromPeopleAPIToRel(received.type)
    }

    override fun add(received: Any) {
        // The cast fails with a ClassCastException if any other type is passed in.
        val objectReceived = received as ImClient
        val contactIM = ContactIM()
        contactIM.fkContact = contact.pk
        mapIm(received = objectReceived, contactIM = contactIM)

        ContactRepository.getInstance()!!.contactIms.save(contactIM)
    }

    override fun update(received: Any, inDb: Any) {
        val objectReceived = received as ImClient
        val contactIM = inDb as ContactIM
        mapIm(received = objectReceived, contactIM = contactIM)

        ContactRepository.getInstance()!!.contactIms.save(contactIM)
    }

    override fun delete(inDb: Any) {
        val contactIM = inDb as ContactIM
        ContactRepository.getInstance()!!.contactIms.delete(contactIM)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val client = received as ImClient
        val contactIM = inDb as ContactIM

        // Entries pair by username alone, so a received client whose protocol or type changed but
        // whose username is the same still matches the stored row.
        return StringUtils.equals(client.username, contactIM.address)
    }
}
