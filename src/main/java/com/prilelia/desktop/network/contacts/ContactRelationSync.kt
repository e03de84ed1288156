/*
 * Applies the SyncCallback steps to one contact's relations through ContactRepository's relation
 * store. add creates and saves a new ContactRelation keyed to the contact, update overwrites a
 * stored one, and delete removes it. copyRelation is the single place where received fields are
 * mapped to stored ones.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.google.contacts.Relation
import org.apache.commons.lang.StringUtils

/** Syncs received relations into the stored relations of a contact. */
class ContactRelationSync(private val contact: Contact) : SyncCallback<Relation, ContactRelation> {

    /**
     * The type is converted by fromPeopleAPIToRel before it is stored, while the label keeps the
     * formatted type exactly as received.
     */
    private fun copyRelation(received: Relation, contactRelation: ContactRelation) {
        contactRelation.label = received.formattedType
        contactRelation.rel = ContactRelation.fromPeopleAPIToRel(received.type)
        contactRelation.text = received.person
    }

    override fun add(received: Relation) {
        val contactRelation = ContactRelation()
        contactRelation.fkContact = contact.pk
        copyRelation(received, contactRelation)
        val repository = ContactRepository.getInstance()!!
        repository.contactRelations.save(contactRelation)
    }

    override fun update(received: Relation, contactRelation: ContactRelation) {
        copyRelation(received, contactRelation)
        val repository = ContactRepository.getInstance()!!
        repository.contactRelations.save(contactRelation)
    }

    override fun delete(inDb: ContactRelation) {
        val repository = ContactRepository.getInstance()!!
        repository.contactRelations.delete(inDb)
    }

    /**
     * StringUtils.equals treats two nulls as equal, so a pair matches only when type, label and
     * person each agree or are both null.
     */
    override fun matches(received: Relation, inDb: ContactRelation): Boolean {
        return StringUtils.equals(received.type, inDb.rel)
            && StringUtils.equals(received.formattedType, inDb.label)
            && StringUtils.equals(received.person, inDb.text)
    }
}
