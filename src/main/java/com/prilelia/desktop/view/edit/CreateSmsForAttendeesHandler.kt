/*
 * On a mouse event, goes through the attendee control's rows and builds one notification for each
 * row with non-blank text. Every notification goes to a single AddSmsNotificationHandler, which
 * adds it to the form. The row's address comes from its suggestion, or else from its attendee's
 * e-mail, and is used to look up a contact.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.persistency.CalendarData
import java.util.ResourceBundle
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import org.apache.commons.lang.StringUtils

/**
 * Adds one SMS notification row per attendee of the form: the receiver is the phone number of
 * the attendee's contact when one is known, the contact name the attendee's name.
 */
class CreateSmsForAttendeesHandler(private val view: EditView, private val event: Event, private val calendarData: CalendarData,
                                   private val bundle: ResourceBundle, private val smsBox: HBox?) : EventHandler<MouseEvent> {

    override fun handle(e: MouseEvent) {
        val adder = AddSmsNotificationHandler(view, event, calendarData, bundle, smsBox)
        // Without an attendee control there are no rows, so no notifications are added.
        for (row in view.attendeesControl?.rows ?: emptyList()) {
            val text = row.textField.text
            if (StringUtils.isBlank(text)) {
                continue
            }
            val notification = CustomerNotification()
            // The suggestion takes precedence over the attendee's stored e-mail; with neither, no
            // contact is looked up and the row text becomes the contact name.
            val email = row.suggestion ?: row.item?.let { attendee -> attendee.email }?.let { address ->
                com.prilelia.desktop.model.db.ContactEmail(address)
            }
            val contact = email?.let { ContactRepository.getContactForEmail(it) }
            notification.setContactName(contact?.displayName ?: text)
            if (contact != null) {
                val phones = ContactRepository.getInstance()!!.contactPhoneNumbers.findByContact(contact)
                if (phones.isNotEmpty()) {
                    // Only the contact's first phone number is used; with none, the receiver stays
                    // unset.
                    notification.setReceiver(phones[0].text)
                }
            }
            adder.addRow(notification)
        }
    }
}
