/*
 * Each row owns a text field, a suggestion list inside an auto-hiding popup, and a 300 ms pause
 * that restarts on every keystroke. When the pause elapses, the control's search callback fills
 * the list and the popup opens under the field. Choosing a suggestion writes its text back while
 * choosing is set, so that write starts no search. The row then tells the control's selected
 * listener and, in the input row, commits.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactUtils
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SearchGALController
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.ChoiceBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.stage.Popup
import javafx.util.Duration
import javafx.util.StringConverter
import javax.mail.internet.InternetAddress

/**
 * A row of a contact selection control: a text field that suggests contacts while typing, the
 * attendance type where the control offers it, and (for entries) a remove button. Enter or a
 * picked suggestion in the input row adds an entry.
 */
class ContactRow<T2>(private val control: MultiContactSelectionControl<*, T2>, initialText: String, val liveUpdate: Boolean,
                     initialType: Attendee.RelationSubType?) : HBox(5.0) {

    val textField = TextField(initialText)
    val suggestions = ListView<T2>()
    /**
     * Starts as REQUIRED when no type is given; the type choice edits it in both directions, and
     * clear resets it to REQUIRED.
     */
    val requiredType: ObjectProperty<Attendee.RelationSubType> = SimpleObjectProperty(initialType ?: Attendee.RelationSubType.REQUIRED)
    private val popup = Popup()
    private val delay = PauseTransition(Duration.millis(300.0))
    /**
     * True while the row writes its own text, so the text listener does not treat that write as
     * typing.
     */
    private var choosing = false

    init {
        alignment = Pos.CENTER_LEFT
        HBox.setHgrow(textField, Priority.ALWAYS)
        children.add(textField)
        // Checked once while the row is built: the type choice exists only if the control's
        // required property is true at that moment.
        if (control.requiredProperty?.get() == true) {
            val types = ChoiceBox(FXCollections.observableArrayList(*Attendee.RelationSubType.values()))
            types.converter = object : StringConverter<Attendee.RelationSubType>() {
                // Shows the constant name in lower case with a capital first letter, e.g. REQUIRED
                // as Required.
                override fun toString(t: Attendee.RelationSubType?): String = t?.name?.lowercase()?.replaceFirstChar { it.uppercase() } ?: ""
                override fun fromString(s: String?): Attendee.RelationSubType? = null
            }
            types.valueProperty().bindBidirectional(requiredType)
            children.add(types)
        }
        // Only live-update rows, the entries, get a remove button; the input row commits on Enter
        // instead.
        if (liveUpdate) {
            children.add(Utils.createMinusButton { control.removeRow(this) })
        }
        suggestions.prefHeight = 180.0
        suggestions.prefWidth = 400.0
        suggestions.setCellFactory {
            object : ListCell<T2>() {
                override fun updateItem(item: T2?, empty: Boolean) {
                    super.updateItem(item, empty)
                    text = if (empty || item == null) null else control.converter.toString(item)
                }
            }
        }
        suggestions.setOnMouseClicked { choose() }
        suggestions.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
        popup.isAutoHide = true
        popup.content.add(suggestions)
        delay.setOnFinished { search() }
        // Ignores writes made under choosing and changes made while the field lacks focus, so only
        // typing starts a search.
        textField.textProperty().addListener { _, _, _ ->
            if (!choosing && textField.isFocused) {
                delay.playFromStart()
            }
        }
        textField.setOnKeyPressed {
            // Down moves into the suggestions only while the popup is showing, and selects the
            // first one so Enter can choose it.
            if (it.code == KeyCode.ENTER && !liveUpdate) {
                control.commitInputRow()
            } else if (it.code == KeyCode.DOWN && popup.isShowing) {
                suggestions.requestFocus()
                suggestions.selectionModel.selectFirst()
            }
        }
    }

    private fun search() {
        val text = textField.text ?: ""
        val found = if (text.isBlank()) emptyList() else control.contactSearchCallback.call(ContactQuery(text))
        // A row without a scene has no screen position, and an empty result leaves nothing to
        // show.
        if (found.isEmpty() || textField.scene == null) {
            popup.hide()
            return
        }
        suggestions.items.setAll(found)
        // The popup is anchored at the field's bottom-left corner on screen.
        val bounds = textField.localToScreen(textField.boundsInLocal) ?: return
        popup.show(textField, bounds.minX, bounds.maxY)
    }

    private fun choose() {
        val item = suggestions.selectionModel.selectedItem ?: return
        popup.hide()
        // Identity, not equality: only the control's initialValue object itself leads to the
        // directory search.
        if (item === control.initialValue) {
            searchDirectory(item)
            return
        }
        pick(item)
    }

    /**
     * The control's "search the directory" entry opens the directory search with the typed text;
     * the person chosen there (for an e-mail row, one of the person's addresses) fills the row.
     */
    @Suppress("UNCHECKED_CAST")
    private fun searchDirectory(entry: T2) {
        val bundle = control.viewContext.bundle
        DialogUtils.openDialog(bundle.getString("searchexchangegal"), "/com/prilelia/desktop/controller/searchgal.fxml", control.viewContext, { dialog: SearchGALController ->
            dialog.contactSelectedListener = ContactSelectedListener { contact ->
                if (contact == null) return@ContactSelectedListener
                // The cast is unchecked; rows whose entry is a ContactEntry take the directory
                // contact itself as their item.
                if (entry is ContactEntry) pick(contact as T2)
                // A directory address belongs to no local contact, so the row names the person itself.
                else ContactUtils.showEmailPicker(contact, FutureResult<ContactEmail> { email ->
                    pick(email as T2, InternetAddress(email.address, contact.contact.displayName).toUnicodeString())
                }, bundle)
            }
            dialog.textFieldSearch.text = textField.text
            // Queued on the FX thread, so the search runs after this setup callback has returned.
            Platform.runLater { dialog.onSearch(null) }
        }, true)
    }

    /**
     * The directory path passes its own text; otherwise the row shows the converter's text for the
     * item.
     */
    private fun pick(item: T2, text: String? = control.converter.toString(item)) {
        choosing = true
        // The finally block clears choosing even if a text listener throws, so later typing still
        // searches.
        try {
            textField.text = text
        } finally {
            choosing = false
        }
        control.selectedListener?.contactSelected(item)
        if (!liveUpdate) {
            control.commitInputRow()
        }
    }

    /** Empties the input row. */
    fun clear() {
        // Because choosing is set, emptying the field here starts no search.
        choosing = true
        try {
            textField.text = ""
            suggestions.selectionModel.clearSelection()
            requiredType.set(Attendee.RelationSubType.REQUIRED)
        } finally {
            choosing = false
        }
    }
}
