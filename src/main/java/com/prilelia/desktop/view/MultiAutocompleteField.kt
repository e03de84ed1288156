/*
 * Turns a text field inside an HBox into a recipient entry that converts typed or suggested
 * addresses into removable chips placed before the field. Text changes, Enter and focus loss all
 * feed tryToConvertEmailAddress, which parses with InternetAddress and calls addChip. The
 * suggestion popup adds single addresses, expands groups into one chip per contact email, or opens
 * the GAL search dialog. setText rebuilds the chips from a comma- or space-separated string, and
 * getText reads them back from the HBox children. The text field must be the last child of hBox,
 * because addChip inserts at size - 1 and setText keeps only that last child.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.ContactTarget
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactUtils
import com.prilelia.desktop.view.contacts.SearchGALController
import com.prilelia.desktop.view.edit.ContactSelectedListener
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import org.apache.commons.lang.StringUtils
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress

class MultiAutocompleteField(
    val hBox: HBox,
    val textField: TextField,
    val programSettings: ViewContext
) : Control() {
    /**
     * lastEnteredText holds the typed text and lastEnteredText2 the text from one change before it.
     * The suggestion popup does not write the chosen suggestion into the field, so the GAL search
     * dialog is prefilled from lastEnteredText.
     */
    var lastEnteredText: String? = null
    var lastEnteredText2: String? = null

    init {
        hBox.alignment = Pos.CENTER_LEFT
        with(textField) {
            // Enter forces conversion, so text containing '@' becomes a chip even without a
            // trailing separator.
            onKeyPressed = EventHandler { event ->
                if (event.code == KeyCode.ENTER) {
                    tryToConvertEmailAddress(textField.text, true)
                }
            }
            val suggestionPopup = SuggestionPopup<Any>(
                this,
                StringFormatter.createSuggestionProvider(programSettings),
                StringFormatter.createConverter(programSettings.resourceBundle)
            )
            suggestionPopup.delayMillis = 500.0
            suggestionPopup.onSuggestionSelected = EventHandler { event ->
                val suggestion = event as SuggestionItem
                // This is an identity comparison against the sentinel entry, which opens the GAL
                // search dialog instead of adding a chip.
                if (suggestion.value === StringFormatter.SEARCH_GAL_ENTRY) {
                    DialogUtils.openDialog(
                        programSettings.resourceBundle.getString("searchexchangegal"),
                        "/com/prilelia/desktop/controller/searchgal.fxml",
                        programSettings,
                        { controller: SearchGALController ->
                            controller.contactSelectedListener = ContactSelectedListener { contact ->
                                ContactUtils.showEmailPicker(
                                    contact,
                                    FutureResult<ContactEmail> { email ->
                                        addEmail(email!!)
                                    },
                                    programSettings.resourceBundle
                                )
                            }
                            controller.textFieldSearch.text = lastEnteredText
                            lastEnteredText?.let { text ->
                                if (text.trim().length >= 3) {
                                    // The search starts automatically only when the trimmed text
                                    // has at least three characters, and it is posted with
                                    // runLater instead of running inside the dialog setup
                                    // callback.
                                    Platform.runLater { controller.onSearch(null) }
                                }
                            }
                        },
                        true
                    )
                    // Clearing is posted with runLater, so it happens after this handler returns
                    // rather than during it.
                    Platform.runLater {
                        textField.text = ""
                    }
                } else {
                    // Any other suggestion is a ContactTarget. Its email and its group are each
                    // handled when non-null, so one target can add both.
                    val contactTarget = suggestion.value as ContactTarget
                    contactTarget.email?.let {
                        addEmail(it)
                    }
                    contactTarget.group?.let {
                        // A group expands into one chip per email of each member contact, and the
                        // field is cleared once after all of them.
                        val contactRepository = ContactRepository.getInstance()!!
                        val contactsForGroup = contactRepository.getContactsForGroup(it)
                        for (contact in contactsForGroup) {
                            for (contactEmail in ContactRepository.getInstance()!!.getEmailsForContact(contact)) {
                                this@MultiAutocompleteField.addChip(
                                    StringFormatter.emailConverter().toString(contactEmail)
                                )
                            }
                        }
                        this@MultiAutocompleteField.clearText(true)
                    }
                }
            }
            // clearText sets the text to empty, which re-enters this listener. After that,
            // lastEnteredText is "" and lastEnteredText2 keeps the text that was just converted.
            textProperty().addListener { observable, oldValue, newValue ->
                lastEnteredText2 = lastEnteredText
                lastEnteredText = newValue
                tryToConvertEmailAddress(newValue, false)
            }
            // On focus loss the conversion is forced, and because force is true, clearText does
            // not pull focus back.
            focusedProperty().addListener { observable, oldValue, newValue ->
                if (!newValue) {
                    val text = this@MultiAutocompleteField.textField.text
                    this@MultiAutocompleteField.tryToConvertEmailAddress(
                        text,
                        true
                    )
                }
            }
        }
    }

    /**
     * Used by the GAL email picker and by single-contact suggestions: it adds one chip, then
     * empties and refocuses the field.
     */
    private fun addEmail(email: ContactEmail) {
        addChip(StringFormatter.emailConverter().toString(email))
        clearText(true)
    }

    private fun tryToConvertEmailAddress(
        emailText: String,
        force: Boolean
    ) {
        try {
            if (emailText.contains('@') && (emailText.endsWith(",") || emailText.endsWith(" ") || emailText.endsWith(
                    ">"
                ) || force)
            ) {
                val toArray = charArrayOf(' ', ',')
                val email = emailText.trim(*toArray)
                InternetAddress.parse(email).forEach { addChip(it.toUnicodeString()) }
                // Focus is requested only on the non-forced path, when a separator was typed.
                // Forced calls from Enter or focus loss leave focus where it is.
                clearText(!force)
            }
        } catch (e: Exception) {
            // Text that cannot be parsed stays in the field
        }
    }

    /**
     * The focus request is posted with runLater, so it runs after the current event handling.
     */
    private fun clearText(focus: Boolean) {
        textField.text = ""
        if (focus) {
            Platform.runLater { textField.requestFocus() }
        }
    }

    /**
     * Builds a chip HBox holding a label and a close button. Blank text still gets the label, but
     * with no tooltip, edit handler or lookup click handler.
     */
    private fun addChip(text: String) {
        val hBox = HBox()
        hBox.alignment = Pos.CENTER_LEFT
        val label = Label(text)
        label.takeIf { StringUtils.isBlank(text).not() }?.apply {
            tooltip = Tooltip(text)
            DialogUtils.setupEditHandler(this, programSettings) {
                // The edit handler appends the value it supplies to the field, refocuses the field
                // and removes this chip from the outer box.
                textField.text += it
                textField.requestFocus()
                this@MultiAutocompleteField.hBox.children.remove(hBox)
            }
            setOnMouseClicked(ContactLookupClickHandler(text, this, this@MultiAutocompleteField))
        }
        hBox.children.add(label)
        val closeButtonViewSmall = CloseButtonViewSmall()
        closeButtonViewSmall.padding = Insets(5.0)
        closeButtonViewSmall.setOnMouseClicked(TokenRemoveHandler(this, hBox))
        hBox.children.add(closeButtonViewSmall)
        hBox.styleClass.add("emailelement")
        hBox.isFocusTraversable = false
        HBox.setMargin(hBox, Insets(1.0, 2.0, 1.0, 2.0))
        // Inserts just before the last child so the text field stays last. The outer box must
        // already hold at least one child, or the index becomes -1.
        this.hBox.children.add(this.hBox.children.size - 1, hBox)
    }

    fun setText(text: String) {
        if (hBox.children.size > 1) {
            // Removes every child except the last one, the text field, so earlier chips are
            // dropped.
            hBox.children.remove(0, hBox.children.size - 1)
        }
        textField.text = ""
        var startPosition = 0
        var currentText = text
        val toArray = charArrayOf(' ', ',')
        var text1 = try {
            InternetAddress.parse(currentText)
        } catch (addressException: AddressException) {
            null
        }
        // Fast path: the whole string parses and every address contains '@'. An empty string
        // parses to no addresses, which leaves no chips and an empty field.
        if (text1 != null && text1.all { it.address.contains('@') }) {
            for (address in text1) {
                addChip(address.toUnicodeString())
            }
        } else {
            // In the fallback tokenizer, startPosition marks the end of the current candidate and
            // is always measured from the start of currentText.
            while (currentText.length > 0) {
                try {
                    val currentEnd = StringUtils.indexOfAny(
                        currentText.substring(startPosition),
                        " ,"
                    )

                    startPosition = if (currentEnd == -1) {
                        currentText.length
                    } else {
                        startPosition + currentEnd + 1
                    }
                    val potentialEmail = currentText.substring(0, startPosition).trim(*toArray)

                    // A quoted display name is followed by its address: take the next token too
                    val email = if (potentialEmail.startsWith("\"") && potentialEmail.endsWith("\"")) {
                        val innerEnd = StringUtils.indexOfAny(currentText.substring(startPosition), " ,")
                        startPosition = if (innerEnd == -1) {
                            currentText.length
                        } else {
                            startPosition + innerEnd + 1
                        }
                        currentText.substring(0, startPosition).trim(*toArray)
                    } else {
                        potentialEmail
                    }

                    // Without '@' this is no address yet; the catch extends the token
                    if (!email.contains('@')) {
                        throw Exception()
                    }

                    InternetAddress.parse(email).forEach { emailEntry: InternetAddress ->
                        addChip(emailEntry.toUnicodeString())
                    }

                    // After a candidate parses, the consumed part is cut off, leading spaces and
                    // commas are stripped, and scanning restarts at 0.
                    if (startPosition < currentText.length) {
                        currentText = currentText.substring(startPosition).trimStart(*toArray)
                        startPosition = 0
                        continue
                    }
                } catch (e: Exception) {
                    if (startPosition < currentText.length) {
                        continue
                    }
                    // Only when nothing follows does the unparsed remainder, which starts after
                    // the last accepted candidate, go back into the field.
                    textField.text = currentText
                }
                // Reached once the last candidate has parsed or the remainder has been put into
                // the field.
                break
            }
        }
    }

    /**
     * Reads each chip's label and also the text field's own text, so typed text that was never
     * converted is included.
     */
    fun getText(): String {
        val contacts = ArrayList<String>()
        for (element in hBox.children) {
            // Each chip is an HBox whose first child is the address label
            val text = (element as? HBox)?.children?.get(0)?.let {
                (it as? Label)?.text
            } ?: (element as? TextField)?.text ?: ""

            if (StringUtils.isBlank(text).not()) {
                try {
                    // Each entry is normalized through InternetAddress. Text it rejects is kept as
                    // typed, and blank entries are skipped.
                    contacts.add(InternetAddress(text).toString())
                } catch (e: Exception) {
                    contacts.add(text)
                }
            }
        }
        return contacts.joinToString(", ")
    }
}
