package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactsTestSupport
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.edit.ContactSelectedListener
import javafx.fxml.FXMLLoader
import javafx.scene.Parent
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

    @Test
    fun searchesTheExchangeDirectoryAndHandsOnTheChosenEntry() {
        val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"
        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2).apply {
            credentials = WebCredentials("user@example.org", "secret")
            this.url = URI(url)
        }
        for ((name, mail) in listOf("Hedda Strand" to "hedda@example.org", "Ivar Berg" to "ivar@example.org")) {
            ExchangeContact(service).apply {
                displayName = name; givenName = name.substringBefore(' '); surname = name.substringAfter(' ')
                emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress1, EmailAddress(mail))
            }.save(WellKnownFolderName.Contacts)
        }
        ContactsTestSupport.newContext()
        ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")

        val chosen = ArrayList<ContactEntry?>()
        val (controller, stage) = ViewTestSupport.fx {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/searchgal.fxml"), ViewTestSupport.bundle)
            val root = loader.load<Parent>()
            val controller = loader.getController<SearchGALController>()
            controller.contactSelectedListener = ContactSelectedListener { chosen.add(it) }
            controller to ViewTestSupport.show(root, 420.0, 400.0)
        }
        ViewTestSupport.fx {
            controller.textFieldSearch.text = "hedd"
            controller.onSearch(null)
        }
        ViewTestSupport.waitUntil("search results") { controller.listViewContacts.items.isNotEmpty() }
        val found = ViewTestSupport.fx { controller.listViewContacts.items.toList() }
        assertEquals(listOf("Hedda Strand"), found.map { it.contact.displayName })
        assertEquals(listOf("hedda@example.org"), found.single().emails.map { it.address })

        ViewTestSupport.fx { controller.listViewContacts.selectionModel.select(0) }
        assertEquals(listOf("Hedda Strand"), chosen.map { it?.contact?.displayName })
        assertFalse(ViewTestSupport.fx { stage.isShowing })

        // An address stored nowhere locally is looked up in the directory.
        assertEquals("Ivar Berg", ContactRepository.getInstance().getContactForEmail("ivar@example.org")?.contact?.displayName)
    }
}
