/*
 * Drives the contact edit dialog through its FXML controller and checks what the contact
 * repository stores. The cases are a contact created and then edited, the account a new contact
 * lands on, and a cleared event date. open loads the dialog on the FX thread, hands it the context
 * and the entry, and shows it. walk, field and labelled then find inputs in that shown node tree,
 * either by prompt text or by the caption in the same grid row. Each test builds its own context
 * and account, and restoreLocale puts back the default locale that a test may change.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactsTestSupport
import com.prilelia.desktop.network.contacts.ContactsTestSupport.fx
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.ContactListView
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import java.util.Locale
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ContactEditControllerTest {
    private val locale = Locale.getDefault()

    /**
     * Undoes Locale.setDefault so a changed default locale does not leak into later tests.
     */
    @AfterEach
    fun restoreLocale() = Locale.setDefault(locale)


    private fun open(context: ViewContext, entry: ContactEntry): ContactEditController = fx {
        val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/contactedit.fxml"), context.bundle)
        val root: Parent = loader.load()
        val controller: ContactEditController = loader.getController()
        controller.setProgramSettings(context)
        controller.setContactWithSubobjects(entry)
        Stage().apply { scene = Scene(root); show() }
        controller
    }

    /**
     * Depth-first, with each parent before its children. Nodes that are not a Parent are leaves.
     */
    private fun walk(n: Node): List<Node> = listOf(n) + ((n as? Parent)?.childrenUnmodifiable?.flatMap { walk(it) } ?: emptyList())

    /**
     * The first text field with that prompt. first throws if none exists, so a missing field fails
     * the test at once.
     */
    private fun field(controller: ContactEditController, prompt: String): TextField =
        walk(controller.vBoxEntries).filterIsInstance<TextField>().first { it.promptText == prompt }

    /** The input in the row of a labelled entry (label in column 0, input in column 1). */
    private fun <T : Node> labelled(controller: ContactEditController, label: String): T {
        // The caption found first by its text decides the row. The input is the child of the same
        // grid in that row and in column 1.
        val caption = walk(controller.vBoxEntries).filterIsInstance<Label>().first { it.text == label }
        val grid = caption.parent as GridPane
        @Suppress("UNCHECKED_CAST")
        return grid.children.first { GridPane.getRowIndex(it) == GridPane.getRowIndex(caption) && GridPane.getColumnIndex(it) == 1 } as T
    }

    @Test
    fun createdAndEditedContactIsSavedAndListed() {
        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.GOOGLE_CALENDAR, "google")
        val bundle = context.bundle

        // The address order asserted below depends on the default locale, so the locale is changed
        // before the dialog opens and restored after the test.
        Locale.setDefault(Locale.GERMANY)
        // The entry starts with one e-mail and one empty postal address, so the address rows exist
        // to be filled. The null arguments leave the other sub-lists unset.
        val created = open(context, ContactEntry(Contact(), mutableListOf(ContactEmail("eve@example.org")), null, null, null, null, null,
            mutableListOf(ContactStructuredPostalAddress()), null, null, null))
        val formatted = fx {
            field(created, bundle.getString("firstname")).text = "Eve"
            field(created, bundle.getString("lastname")).text = "Moss"
            labelled<TextField>(created, bundle.getString("street")).text = "Hauptstr. 5"
            labelled<TextField>(created, bundle.getString("postcode")).text = "10115"
            labelled<TextField>(created, bundle.getString("city")).text = "Berlin"
            // The preview area is read before saving. It is found as the one text area that
            // contains the entered street.
            val text = walk(created.vBoxEntries).filterIsInstance<TextArea>().first { it.text.contains("Hauptstr") }.text
            created.onSave()
            text
        }
        // German envelope order: street, then postcode before the town.
        assertEquals("Hauptstr. 5\n10115 Berlin", formatted)

        val repository = ContactRepository.getInstance()
        val eve = repository.allContacts.single()
        assertEquals("Eve Moss", eve.displayName)
        // The new contact belongs to the only account in this context and is flagged for upload.
        assertEquals(account.pk, eve.fkAccount)
        assertTrue(eve.needsUpload)
        assertEquals(listOf("eve@example.org"), repository.getEmailsForContact(eve).map { it.address })
        assertEquals("Hauptstr. 5\n10115 Berlin", repository.getAddressesForContact(eve).single().formattedAddress)

        // Reopening from the stored contact edits it in place. Afterwards there is still a single
        // contact, now with the new name, and still exactly one e-mail row.
        val edited = open(context, ContactEntry.convert(eve))
        fx {
            field(edited, bundle.getString("lastname")).text = "Moss-Hill"
            edited.onSave()
        }
        assertEquals(listOf("Eve Moss-Hill"), repository.allContacts.map { it.displayName })
        assertEquals(1, repository.contactEmails.items.size)

        val list = fx { ContactListView(context, BaseSettings()) }
        // The list may fill after it is built, so its names are polled every 50 ms for up to 10
        // seconds. The final assertion then reports whatever the list holds.
        val end = System.currentTimeMillis() + 10000
        while (fx { list.listViewContacts.items.map { it.displayName } } != listOf("Eve Moss-Hill") && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        assertEquals(listOf("Eve Moss-Hill"), fx { list.listViewContacts.items.map { it.displayName } })
    }

    @Test
    fun newContactWithoutGroupIsSavedOnTheCardDavAccount() {
        // With only a CardDAV account present, a contact saved without any group is stored on that
        // account.
        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav")
        val created = open(context, ContactEntry(Contact()))
        fx {
            field(created, context.bundle.getString("firstname")).text = "Una"
            created.onSave()
        }
        assertEquals(listOf(account.pk), ContactRepository.getInstance().allContacts.map { it.fkAccount })
    }

    @Test
    fun clearedEventDateIsSaved() {
        val context = ContactsTestSupport.newContext()
        ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav")
        val anniversary = ContactEvent().apply { rel = "anniversary"; whenEvent = "2015-06-20" }
        // The entry carries one anniversary event with a date, so the dialog shows a date picker
        // for it.
        val edited = open(context, ContactEntry(Contact(), null, mutableListOf(anniversary), null, null, null, null, null, null, null, null))
        fx {
            field(edited, context.bundle.getString("firstname")).text = "Ola"
            // Clearing the picker sets its value to null. The saved event must then have no date;
            // the check accepts either null or an empty string.
            walk(edited.vBoxEntries).filterIsInstance<DatePicker>().first { it.promptText == context.bundle.getString("when") }.value = null
            edited.onSave()
        }
        val repository = ContactRepository.getInstance()
        val ola = repository.allContacts.single()
        assertTrue(repository.contactEvents.listByContactPk(ola.pk).single().whenEvent.isNullOrEmpty())
    }
}
