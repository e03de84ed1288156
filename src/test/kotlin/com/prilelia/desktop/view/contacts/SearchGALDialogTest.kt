/*
 * Tests the Exchange directory search against the EWS endpoint under
 * ContactsTestSupport.stubsUrl(). Contacts are first saved there with the EWS client library, then
 * searched for from the dialog loaded from FXML, from the mail-address autocomplete field and from
 * the event editor's guest field. A found entry either goes to a ContactSelectedListener or is
 * written into a guest row. Each test opens a new contacts context with an Exchange account
 * pointing at that URL, and finds popups and dialogs by scanning all open windows.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactsTestSupport
import com.prilelia.desktop.view.MultiAutocompleteField
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.edit.ContactSelectedListener
import com.prilelia.desktop.view.edit.EditView
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.HBox
import javafx.stage.Window
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.net.URI
import microsoft.exchange.webservices.data.core.service.item.Contact as ExchangeContact

/** The Exchange directory search dialog, searching the account's directory on the EWS stand-in. */
class SearchGALDialogTest {

    /**
     * Saves a contact into the Contacts folder of the service at url; the name is split at its
     * first space, so "Hedda Strand" gives the given name Hedda and the surname Strand.
     */
    private fun directoryContact(url: String, name: String, mail: String) {
        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2).apply {
            credentials = WebCredentials("user@example.org", "secret")
            this.url = URI(url)
        }
        ExchangeContact(service).apply {
            displayName = name; givenName = name.substringBefore(' '); surname = name.substringAfter(' ')
            emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress1, EmailAddress(mail))
        }.save(WellKnownFolderName.Contacts)
    }

    @Test
    fun searchesTheExchangeDirectoryAndHandsOnTheChosenEntry() {
        val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"
        // Two contacts go into the directory; the search for "hedd" has to find only the first
        // one.
        for ((name, mail) in listOf("Hedda Strand" to "hedda@example.org", "Ivar Berg" to "ivar@example.org")) {
            directoryContact(url, name, mail)
        }
        ContactsTestSupport.newContext()
        ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")

        val chosen = ArrayList<ContactEntry?>()
        // Loads the dialog with the bundle, makes the listener collect every chosen entry, and
        // returns the controller and the shown stage as a pair out of fx.
        val (controller, stage) = ViewTestSupport.fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/searchgal.fxml"), ViewTestSupport.bundle)
            val root = loader.load<Parent>()
            val controller = loader.getController<SearchGALController>()
            controller.contactSelectedListener = ContactSelectedListener { chosen.add(it) }
            controller to ViewTestSupport.show(root, 420.0, 400.0)
        }
        ViewTestSupport.fx {
            controller.textFieldSearch.text = "hedd"
            // Starts the search the way the button would; the results arrive later, so the list is
            // polled.
            controller.onSearch(null)
        }
        ViewTestSupport.waitUntil("search results") { controller.listViewContacts.items.isNotEmpty() }
        val found = ViewTestSupport.fx { controller.listViewContacts.items.toList() }
        assertEquals(listOf("Hedda Strand"), found.map { it.contact.displayName })
        assertEquals(listOf("hedda@example.org"), found.single().emails.map { it.address })

        // Selecting an entry passes it to the listener at once and closes the dialog's window.
        ViewTestSupport.fx { controller.listViewContacts.selectionModel.select(0) }
        assertEquals(listOf("Hedda Strand"), chosen.map { it?.contact?.displayName })
        assertFalse(ViewTestSupport.fx { stage.isShowing })

        // An address stored nowhere locally is looked up in the directory.
        assertEquals("Ivar Berg", ContactRepository.getInstance().getContactForEmail("ivar@example.org")?.contact?.displayName)
    }

    @Test
    fun theMailAddressFieldOpensTheDirectorySearchWithTheTypedText() {
        val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"
        val context = ContactsTestSupport.newContext()
        ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")
        // The autocomplete is attached to a field inside an HBox; the field is returned and its
        // parent is shown.
        val field = ViewTestSupport.fx { TextField().also { MultiAutocompleteField(HBox(it), it, context) } }
        val stage = ViewTestSupport.show(ViewTestSupport.fx { field.parent })
        ViewTestSupport.fx { field.requestFocus(); field.text = "Kons" }
        var suggestions: ListView<*>? = null
        ViewTestSupport.waitUntil("the directory search offered") {
            // The suggestions sit in a separate popup window; the right list is the one whose last
            // item is the directory search entry.
            suggestions = Window.getWindows().mapNotNull { it.scene?.root?.let { root -> ViewTestSupport.descendants(root) } }.flatten()
                    .filterIsInstance<ListView<*>>().firstOrNull { it.items.lastOrNull() === StringFormatter.SEARCH_GAL_ENTRY }
            suggestions != null
        }

        // The dialog blocks, so the choice is made from outside the FX call.
        Platform.runLater {
            // Selecting the last suggestion and pressing Enter on it picks the directory search
            // entry, which opens the dialog.
            suggestions!!.selectionModel.selectLast()
            suggestions!!.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false))
        }
        var search: TextField? = null
        ViewTestSupport.waitUntil("the directory dialog") {
            // The dialog is found in any open window by its search field's id, and that field must
            // already hold the typed text.
            search = Window.getWindows().firstNotNullOfOrNull { it.scene?.lookup("#textFieldSearch") as TextField? }
            search != null
        }
        assertEquals("Kons", ViewTestSupport.fx { search!!.text })
        ViewTestSupport.fx { search!!.scene.window.hide(); stage.hide() }
    }

    @Test
    fun theEditorsGuestFieldOffersTheDirectorySearchAndThePersonChosenThereFillsAGuestRow() {
        val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"
        directoryContact(url, "Jorun Vik", "jorun@example.org")
        val context = ContactsTestSupport.newContext()
        ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")
        val event = Event()
        // The editor needs the event's calendar key; the event itself is never saved.
        event.fkCalendar = TestData.calendar(context.settings, "Work").pk
        val view = ViewTestSupport.fx { EditView(event, context, null) }
        ViewTestSupport.show(view)
        val input = ViewTestSupport.fx { view.attendeesControl!!.firstRow }
        ViewTestSupport.fx { input.textField.requestFocus(); input.textField.text = "Joru" }
        // The directory entry is the guest control's initialValue; it shows as the last
        // suggestion, with the bundle's searchexchangegal text.
        ViewTestSupport.waitUntil("the directory search offered") { input.suggestions.items.lastOrNull() === view.attendeesControl!!.initialValue }
        assertEquals(context.bundle.getString("searchexchangegal"), ViewTestSupport.fx { view.attendeesControl!!.converter.toString(input.suggestions.items.last()) })

        // The dialog blocks, so the choice is made from outside the FX call.
        Platform.runLater {
            input.suggestions.selectionModel.selectLast()
            input.suggestions.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false))
        }
        var results: ListView<*>? = null
        ViewTestSupport.waitUntil("the directory dialog's results") {
            // The dialog's result list is found by its id in any window, once it has items.
            results = Window.getWindows().mapNotNull { it.scene?.lookup("#listViewContacts") as ListView<*>? }.firstOrNull { it.items.isNotEmpty() }
            results != null
        }
        ViewTestSupport.fx { results!!.selectionModel.select(0) }

        // Blank guest rows are dropped, so only the filled row counts, and it reads as name
        // followed by the address in angle brackets.
        assertEquals(listOf("Jorun Vik <jorun@example.org>"), ViewTestSupport.fx { view.attendeesControl!!.attendeesTextFields.map { it.textField.text }.filter { !it.isNullOrBlank() } })
    }
}
