/*
 * Shows contact details in a popover when any event reaches it: a ContactDetailsView without
 * buttons is built for the ContactView's contact and anchored to that view with the arrow on the
 * right.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.Event
import javafx.event.EventHandler
import org.controlsfx.control.PopOver

/**
 * Handler for contact list item.
 * Shows a popover with contact details.
 *
 * @property contactItem ContactListItem
 * @property programSettings ProgramSettings
 */
private class ContactPopOverHandler<T : Event>(private val contactItem: ContactView, private val programSettings: ViewContext) : EventHandler<Event> {
    override fun handle(event: Event) {
        val popOver = DialogUtils.createPopOver()
        popOver.arrowLocation = PopOver.ArrowLocation.RIGHT_CENTER
        // Throws if the contact is still null, as with an attendee-based ContactView whose
        // background lookup found no match or has not finished.
        val contactDetailsView = ContactDetailsView(contactItem.contact!!, programSettings)
        contactDetailsView.setShowButtons(false)
        popOver.contentNode = contactDetailsView
        popOver.show(contactItem)
    }
}
