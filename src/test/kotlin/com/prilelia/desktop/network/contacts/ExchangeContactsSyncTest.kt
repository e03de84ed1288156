/*
 * Checks contact sync against an Exchange Web Services endpoint whose address is built from
 * ContactsTestSupport.stubsUrl(). The first test seeds the server with the EWS client itself: a
 * folder, and a contact in that folder. It then runs ExchangeContactsSync.syncContacts to pull
 * both into ContactRepository and checks the local copy. Next it saves a local contact with
 * needsUpload set, runs uploadContacts, and reads the folder back from the server to find it. It
 * ends with a directory name lookup. The second test uploads a contact with two organizations.
 * Both tests share the ContactRepository singleton, so each assertion depends on the saves and
 * syncs made before it.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.controller.ExchangeContactsSync
import com.prilelia.desktop.controller.ExchangeFolderRef
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.service.folder.ContactsFolder
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.misc.OutParam
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.FolderId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import microsoft.exchange.webservices.data.core.service.item.Contact as ExchangeContact

class ExchangeContactsSyncTest {
    /**
     * Both the client built in service() and the account given to ExchangeContactsSync use this
     * address, so data seeded through one is what the other syncs.
     */
    private val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"

    /**
     * A new client on each call, with the same user and password that the test account is given
     * below.
     */
    private fun service() = ExchangeService(ExchangeVersion.Exchange2010_SP2).apply {
        credentials = WebCredentials("user@example.org", "secret")
        // The qualified this@ExchangeContactsSyncTest is needed because a bare url inside apply
        // would resolve to the service's own url property.
        this.url = URI(this@ExchangeContactsSyncTest.url)
    }

    @Test
    fun downloadsContactsAndFoldersAndUploadsLocalChanges() {
        val service = service()
        val folder = ContactsFolder(service).apply { displayName = "Suppliers" }
        // The folder is created under the well-known Contacts folder, and the sync is expected to
        // turn it into a local group with the same title.
        folder.save(WellKnownFolderName.Contacts)
        ExchangeContact(service).apply {
            givenName = "Finn"; surname = "Lund"; displayName = "Finn Lund"
            emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress1, EmailAddress("finn@example.org"))
            // The BusinessPhone key is what later appears as the local phone number's label,
            // spelled as the key's name.
            phoneNumbers.setPhoneNumber(PhoneNumberKey.BusinessPhone, "+46 8 1")
        }.save(folder.id)

        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")
        val progress = ContactsTestSupport.fx { SyncContactsProgressView(context, null, null) }
        // One sync object serves the download, the upload and the name lookup below.
        val sync = ExchangeContactsSync(account, progress, context)
        val downloaded = ContactSyncState()
        sync.syncContacts(ExchangeFolderRef(), downloaded)
        // Tells the contact list to reload its copy of the group's contacts.
        assertTrue(downloaded.downloadedContacts)

        val repository = ContactRepository.getInstance()
        // single fails the test on zero matches and also on several, so a sync that made the group
        // twice would show up here.
        val suppliers = repository.getGroupsForAccount(account).single { it.title == "Suppliers" }
        val finn = repository.allContacts.single { it.displayName == "Finn Lund" }
        assertEquals("finn@example.org", repository.getEmailsForContact(finn).single().address)
        assertEquals("BusinessPhone", repository.contactPhoneNumbers.findByContact(finn).single().label)
        // Membership is checked through the join rows in contactsInGroup, by comparing against the
        // group's primary key.
        assertTrue(repository.contactsInGroup.listByContactPk(finn.pk).any { it.fkContactGroup == suppliers.pk })

        // A new local contact whose phone number has a type but no Exchange label.
        val gus = ContactEntry(Contact("Gus Holm").apply { givenName = "Gus"; familyName = "Holm"; needsUpload = true },
            null, null, mutableListOf(suppliers), null, null,
            mutableListOf(ContactPhoneNumber().apply { text = "+46 70 2"; rel = ContactPhoneNumber.fromPeopleAPIToRel("mobile") }),
            null, null, null, null)
        // The Contact was built with needsUpload set, so after this save it is waiting for
        // uploadContacts.
        repository.saveContact(gus, account)
        sync.uploadContacts(ContactSyncState())

        // Reads the folder straight from the server. With no sync state, syncFolderItems lists
        // items from the start, up to 100 of them, and each one is bound again to load its full
        // contact properties.
        val onServer = service.syncFolderItems(folder.id, PropertySet.FirstClassProperties, null, 100, SyncFolderItemsScope.NormalItems, null)
            .map { ExchangeContact.bind(service, it.itemId) }
        val uploaded = onServer.single { it.displayName == "Gus Holm" }
        val mobile = OutParam<String>()
        // tryGetValue reports whether the MobilePhone slot is filled, which means the local
        // "mobile" rel has to map to that Exchange key.
        assertTrue(uploaded.phoneNumbers.tryGetValue(PhoneNumberKey.MobilePhone, mobile))
        assertEquals("+46 70 2", mobile.param)
        // A non-null identifier shows that the upload wrote the server's id back into the local
        // contact.
        assertTrue(repository.allContacts.single { it.displayName == "Gus Holm" }.identifier != null)

        // Directory search through the account.
        val found = ArrayList<ContactEntry>()
        // DirectoryOnly searches the directory rather than the personal contact folders, and the
        // matches are appended to found.
        sync.resolveNames("finn", ResolveNameSearchLocation.DirectoryOnly, found)
        // Exactly one result is expected, with one address, so duplicate or extra matches fail the
        // test.
        assertEquals(listOf("finn@example.org"), found.map { it.emails.single().address })
    }

    @Test
    fun contactWithTwoOrganizationsIsUploaded() {
        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")
        val progress = ContactsTestSupport.fx { SyncContactsProgressView(context, null, null) }
        val sync = ExchangeContactsSync(account, progress, context)
        val repository = ContactRepository.getInstance()
        // The second organization goes to the contact's companies list.
        repository.saveContact(ContactEntry(Contact("Ines Berg").apply { givenName = "Ines"; familyName = "Berg"; needsUpload = true },
            null, null, null, null,
            mutableListOf(ContactOrganization().apply { orgName = "Acme" }, ContactOrganization().apply { orgName = "Globex" }),
            null, null, null, null, null), account)
        sync.uploadContacts(ContactSyncState())

        // This check is the whole test: an upload that failed on the extra organization would
        // leave the identifier null.
        assertTrue(repository.allContacts.single { it.displayName == "Ines Berg" }.identifier != null)
    }
}
