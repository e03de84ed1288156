/*
 * Syncs one contact's organization entries, copying each received Organization into a
 * ContactOrganization row and persisting it through the ContactRepository singleton. As in the
 * email handler, mapping may also fill in the contact's display name, so a single add or update
 * can write to two tables.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.google.contacts.Organization
import org.apache.commons.lang.StringUtils

class OrganizationSyncHandler(private val contact : Contact) : SyncCallback<Any, Any> {
    private fun mapOrganization(received: Organization, contactOrganization: ContactOrganization) {
        // Field names differ between the two models: domain is stored as label, and location as
        // gwhere.
        contactOrganization.label = received.domain
        contactOrganization.prim = received.metadata?.primary?:false
        contactOrganization.rel = received.type
        contactOrganization.orgDepartment = received.department
        contactOrganization.orgJobDescription = received.jobDescription
        contactOrganization.orgName = received.name
        contactOrganization.orgSymbol = received.symbol
        contactOrganization.orgTitle = received.title
        contactOrganization.gwhere = received.location
        // A blank contact name takes the organization name; if that name is null, the contact is
        // still saved, with a null display name.
        if(StringUtils.isBlank(contact.displayName)) {
            contact.displayName = contactOrganization.orgName
            ContactRepository.getInstance()!!.contacts.save(contact)
        }
    }

    override fun add(received: Any) {
        val objectReceived = received as Organization
        val contactOrganization = ContactOrganization()
        // The new row is tied to the contact by its key before it is mapped and saved.
        contactOrganization.fkContact = contact.pk
        mapOrganization(received = objectReceived, contactOrganization = contactOrganization)

        ContactRepository.getInstance()!!.contactOrganizations.save(contactOrganization)
    }

    override fun update(received: Any, inDb: Any) {
        val objectReceived = received as Organization
        val contactOrganization = inDb as ContactOrganization
        mapOrganization(received = objectReceived, contactOrganization = contactOrganization)

        ContactRepository.getInstance()!!.contactOrganizations.save(contactOrganization)
    }

    override fun delete(inDb: Any) {
        val contactOrganization = inDb as ContactOrganization
        ContactRepository.getInstance()!!.contactOrganizations.delete(contactOrganization)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val organization = received as Organization
        val contactOrganization = inDb as ContactOrganization

        // Name and title must both be equal, compared null-safely, so a changed job title stops
        // the received entry from matching its stored row.
        return StringUtils.equals(organization.name,contactOrganization.orgName) &&
                StringUtils.equals(organization.title,contactOrganization.orgTitle)
    }
}
