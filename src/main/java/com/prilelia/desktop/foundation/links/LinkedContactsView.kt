package com.prilelia.desktop.foundation.links

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.MissingContact
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.contacts.ContactDetailsView
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.ContactView
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.controlsfx.control.PopOver

class LinkedContactsView : LinkedItemList() {

    /**
     * The popover containing the details of a linked contact.
     */
    private var popOver: PopOver = DialogUtils.createPopOver()


    /**
     * The label shown for this kind of linked item.
     */
    override fun getTypeName(): String = "Linked Name"

    /**
     * Returns at least one entry per linked item: every search hit, or a single MissingContact
     * entry when the search finds nothing. One item with three matches gives three entries.
     */
    fun getContactEntries(): List<ContactEntry> = findContactMatches()

    fun findContactMatches(): List<ContactEntry> {
        // Load the contacts; items without a match get a MissingContact entry
        return items.flatMap { item ->
            val contacts = ContactRepository.getInstance()!!
                .searchContacts(item, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)
            contacts.ifEmpty { contacts + ContactEntry(MissingContact(item)) }
        }
    }

    /**
     * Creates the contact views for the linked items. Items without a matching
     * contact get a plain view without a click handler.
     */
    fun createContactViews(context: ViewContext): List<ContactView> {
        return items.flatMap { item ->
            val contacts = ContactRepository.getInstance()!!
                .searchContacts(item, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)

            if (contacts.isNotEmpty()) {
                contacts.map { contact ->
                    ContactView(contact.contact, context.bundle).apply {
                        // The handler passes this view, so each view opens the details of the
                        // contact it shows.
                        setOnMouseClicked { showContactDetails(this, context) }
                    }
                }
            } else {
                listOf(ContactView(item, context))
            }
        }
    }

    fun showContactDetails(contactView: ContactView, viewContext: ViewContext) {
        // Display the popOver with the ContactDetailsView, or start an e-mail if there is no contact
        val contact = contactView.contact
        // Only the latest popover is tracked: a detached one stays open after the field is
        // replaced, and later clicks never hide it.
        if (contact != null) {
            // Hide the previous popOver unless it has been detached
            if (!popOver.isDetached) {
                popOver.hide()
            }

            // Create a new popOver
            popOver = DialogUtils.createPopOver()
            // The arrow sits on the popover's right edge, so it opens beside the clicked view.
            popOver.arrowLocation = PopOver.ArrowLocation.RIGHT_CENTER
            popOver.contentNode = ContactDetailsView(contact, viewContext)

            popOver.show(contactView)
        } else {
            Browser.createEmail(contactView.getEmail(), viewContext)
        }

    }

}
