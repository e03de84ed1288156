/*
 * Mirrors received Event entries into one contact's ContactEvent rows, following the same flow as
 * the other contact sync handlers: cast the arguments, map the fields, then save or delete through
 * the ContactRepository singleton.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.google.contacts.Event
import org.apache.commons.lang.StringUtils

class EventSyncHandler(private val contact : Contact) : SyncCallback<Any, Any> {
    private fun mapEvent(received: Event, contactEvent: ContactEvent) {
        contactEvent.rel = received.type
        // All three stored time fields get the same ISO string, and a null date leaves each of
        // them null.
        contactEvent.whenEvent = received.date?.asISOString()
        contactEvent.whenEventEndTime = received.date?.asISOString()
        contactEvent.whenEventValueString = received.date?.asISOString()
    }

    override fun add(received: Any) {
        val objectReceived = received as Event
        val contactEvent = ContactEvent()
        contactEvent.fkContact = contact.pk
        mapEvent(received = objectReceived, contactEvent = contactEvent)

        ContactRepository.getInstance()!!.contactEvents.save(contactEvent)
    }

    override fun update(received: Any, inDb: Any) {
        val objectReceived = received as Event
        val contactEvent = inDb as ContactEvent
        mapEvent(received = objectReceived, contactEvent = contactEvent)

        ContactRepository.getInstance()!!.contactEvents.save(contactEvent)
    }

    override fun delete(inDb: Any) {
        val contactEvent = inDb as ContactEvent
        ContactRepository.getInstance()!!.contactEvents.delete(contactEvent)
    }

    override fun matches(received: Any, inDb: Any): Boolean {
        val event = received as Event
        val contactEvent = inDb as ContactEvent
        // An event matches only when both its ISO date string and its type equal the stored
        // values, so a changed date or type no longer pairs with the existing row.
        return StringUtils.equals(event.date?.asISOString(),contactEvent.whenEvent) &&
                StringUtils.equals(event.type,contactEvent.rel)
    }
}
