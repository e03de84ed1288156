/*
 * Builds a read-only card for one contact: photo and name with the first organization, a grid of
 * labelled detail lines, and edit and e-mail buttons. Each detail line comes from the ContactEntry
 * lists or from the contact's own fields and is left out when its value is blank, so the grid has
 * no empty rows. Which buttons appear depends on whether the contact is stored and whether it has
 * an e-mail address.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import org.apache.commons.lang.StringUtils

/**
 * The details of a contact: photo and name, then one labelled line per e-mail, phone number,
 * address and website, the birthday and the notes; below, buttons to open the contact in the
 * editor and to write an e-mail to it.
 */
class ContactDetailsView(private val entry: ContactEntry, private val viewContext: ViewContext) : VBox(8.0) {

    /**
     * A contact with pk 0 is wrapped as it is; any other goes through ContactEntry.convert.
     */
    constructor(contact: Contact, viewContext: ViewContext) : this(
        if (contact.pk == 0) ContactEntry(contact) else ContactEntry.convert(contact), viewContext)

    private val buttons = HBox(5.0)

    init {
        padding = Insets(10.0)
        val contact = entry.contact
        val bundle = viewContext.bundle

        // Falls back to the unknown person image when the contact has none.
        val image = ImageView(ContactRepository.getContactImage(contact) ?: ContactRepository.getUnknownPersonImage())
        image.fitWidth = 64.0
        image.fitHeight = 64.0
        image.isPreserveRatio = true
        // Uses the title when the display name is blank.
        val name = Label(StringUtils.defaultIfBlank(contact.displayName, contact.title))
        name.font = Font.font(null, FontWeight.BOLD, 16.0)
        val header = VBox(2.0, name)
        // Only the first organization is shown, with title and name joined by a comma and blank
        // parts left out; if both are blank, the label is empty.
        entry.organizations?.firstOrNull()?.let { org ->
            header.children.add(Label(listOf(org.orgTitle, org.orgName).filter { StringUtils.isNotBlank(it) }.joinToString(", ")))
        }
        val top = HBox(10.0, image, header)
        top.alignment = Pos.CENTER_LEFT
        children.add(top)

        val grid = GridPane()
        grid.hgap = 10.0
        grid.vgap = 4.0
        var row = 0
        // row advances only when a line is added, so skipped values leave no gap; a null label is
        // shown as empty text.
        fun addLine(label: String?, value: String?) {
            if (StringUtils.isNotBlank(value)) {
                grid.addRow(row++, Label(StringUtils.defaultString(label)), Label(value))
            }
        }
        entry.emails?.forEach { addLine(ContactEmail.getRelLabel(bundle, it.rel), it.address) }
        entry.phoneNumbers?.forEach { addLine(ContactPhoneNumber.getRelLabel(bundle, it.rel), it.text) }
        entry.postalAddresses?.forEach { addLine(ContactStructuredPostalAddress.getRelLabel(bundle, it.rel), it.formattedAddress) }
        entry.websites?.forEach { addLine(ContactWebsite.getRelLabel(bundle, it.rel), it.href) }
        addLine(bundle.getString("birthday"), contact.birthday)
        addLine(bundle.getString("notes"), contact.content)
        children.add(grid)

        // The first non-blank e-mail address, or null when there is none.
        val address = entry.emails?.firstOrNull { StringUtils.isNotBlank(it.address) }?.address
        // Only a stored contact, one with a nonzero pk, can be opened for editing.
        if (contact.pk != 0) {
            val open = Button(bundle.getString("edit"))
            open.setOnAction { viewContext.actionsManager.openContact(ContactEntry.convert(contact)) }
            buttons.children.add(open)
        }
        if (address != null) {
            val mail = Button(bundle.getString("sendasemail"))
            mail.setOnAction { Browser.createEmail(address, viewContext) }
            buttons.children.add(mail)
        }
        children.add(buttons)
    }

    fun setShowButtons(show: Boolean) {
        // Made unmanaged as well as hidden, so no space is kept for the buttons when they are off.
        buttons.isVisible = show
        buttons.isManaged = show
    }
}
