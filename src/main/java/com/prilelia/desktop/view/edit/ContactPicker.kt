/*
 * Each call to show builds a fresh dialog. The full contact list is loaded and sorted once per
 * call, and each keystroke refilters it in memory. A choice first hides the dialog and then calls
 * the listener with the chosen contact. With no selection, nothing happens and the listener is not
 * called.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Lets the user pick a contact for the field: show opens a list of the contacts, filtered by the
 * typed text; a double click or Enter hands the contact to the listener.
 */
class ContactPicker(private val field: TextField, private val context: ViewContext, private val listener: (Contact?) -> Unit) {

    fun show() {
        val search = TextField()
        val list = ListView<Contact>()
        list.setCellFactory {
            object : ListCell<Contact>() {
                override fun updateItem(item: Contact?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else item.displayName
                }
            }
        }
        // Sorted by display name, ignoring case; contacts without a name compare as empty text and
        // so come first.
        val all = ContactRepository.getInstance().allContacts.sortedBy { it.displayName?.lowercase() ?: "" }
        fun filter(text: String?) {
            val t = text?.trim()?.lowercase() ?: ""
            // Case-insensitive substring match; nameless contacts appear only while the search
            // text is blank.
            list.items.setAll(all.filter { t.isEmpty() || (it.displayName?.lowercase()?.contains(t) ?: false) })
        }
        search.textProperty().addListener { _, _, n -> filter(n) }
        // Fills the list before the dialog opens, because the text listener fires only on changes.
        filter(null)
        val box = VBox(5.0, search, list)
        VBox.setVgrow(list, Priority.ALWAYS)
        box.prefWidth = 400.0
        box.prefHeight = 500.0
        val stage = DialogUtils.showDialog(context.bundle.getString("contacts"), box, field.scene?.window, field.scene?.window)
        val choose = {
            val contact = list.selectionModel.selectedItem
            if (contact != null) {
                stage.hide()
                listener(contact)
            }
        }
        list.setOnMouseClicked { if (it.clickCount == 2) choose() }
        list.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
        // Enter in the search field takes the first filtered contact; if the filter left the list
        // empty, nothing is chosen.
        search.setOnKeyPressed { if (it.code == KeyCode.ENTER) { list.selectionModel.selectFirst(); choose() } }
    }
}
