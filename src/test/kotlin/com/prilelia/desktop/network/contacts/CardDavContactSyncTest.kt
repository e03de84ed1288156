/*
 * Runs CardDavContactSync against a real Radicale server that each test starts. The test seeds
 * address books and vCards directly over HTTP, downloads them into the contact repository, changes
 * contacts locally, uploads, and then inspects the server with PROPFIND and GET. Download has to
 * come before the local edits, because those edits act on contacts that download created. The same
 * sync object, built with one account and context, serves both passes. One test follows a full
 * round trip of groups, emails, phones and addresses; the other checks that upload keeps a card's
 * server UID and that one failing PUT does not stop the rest.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.view.contacts.ContactEntry
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CardDavContactSyncTest {
    private val http = OkHttpClient()

    /**
     * Sends one raw WebDAV request as user/secret with Depth 1, so PROPFIND lists the collection's
     * members. It returns the body text whatever the status. A null body sends no request body, as
     * GET needs.
     */
    private fun call(method: String, url: String, body: String?, type: String = "application/xml"): String {
        val request = Request.Builder().url(url).header("Authorization", Credentials.basic("user", "secret")).header("Depth", "1")
            .method(method, body?.let { RequestBody.create(MediaType.parse(type), it) }).build()
        // use closes the response once its body has been read.
        http.newCall(request).execute().use { return it.body()!!.string() }
    }

    @Test
    fun downloadsAddressBooksAndCardsAndUploadsLocalChanges() {
        val server = ContactsTestSupport.startRadicale()
        // MKCOL with the addressbook resource type creates a CardDAV address book; its displayname
        // is what the download turns into the group title checked below.
        call("MKCOL", "$server/user/work/", """<?xml version="1.0"?><D:mkcol xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:carddav">
            <D:set><D:prop><D:resourcetype><D:collection/><C:addressbook/></D:resourcetype><D:displayname>Work</D:displayname></D:prop></D:set></D:mkcol>""")
        // vCard lines end in CRLF as the format requires; the cell TEL and home ADR types are
        // expected to map to the repository's mobile and home relations.
        call("PUT", "$server/user/work/carl.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carl\r\nFN:Carl Berg\r\nN:Berg;Carl;;;\r\n" +
                "EMAIL;TYPE=work:carl@example.org\r\nTEL;TYPE=cell:+49 170 5\r\nADR;TYPE=home:;;Main Street 1;Berlin;;10115;Germany\r\nEND:VCARD\r\n", "text/vcard")

        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav", "$server/", "user", "secret")
        // Points at the same base URL and credentials the server was seeded with; the false
        // argument is passed as it stands.
        val sync = CardDavContactSync("user", "secret", "$server/", false, context, account)
        sync.download(ContactSyncState())

        val repository = ContactRepository.getInstance()
        // Each address book arrives as a group of the account, and each card as a contact linked
        // to that group, as the last assertion checks.
        val work = repository.getGroupsForAccount(account).single()
        assertEquals("Work", work.title)
        val carl = repository.allContacts.single()
        assertEquals("Carl Berg", carl.displayName)
        assertEquals("carl@example.org", repository.getEmailsForContact(carl).single().address)
        assertEquals(ContactPhoneNumber.fromPeopleAPIToRel("mobile"), repository.contactPhoneNumbers.findByContact(carl).single().rel)
        val address = repository.getAddressesForContact(carl).single()
        assertEquals("Berlin", address.city)
        assertEquals(ContactStructuredPostalAddress.fromPeopleAPIToRel("home"), address.rel)
        assertTrue(repository.contactsInGroup.listByContactPk(carl.pk).any { it.fkContactGroup == work.pk })

        // A new local contact in the address book's group, and Carl deleted locally.
        val dora = ContactEntry(Contact("Dora Kim").apply { givenName = "Dora"; familyName = "Kim"; fullName = "Dora Kim"; needsUpload = true },
            mutableListOf(ContactEmail("dora@example.org")), null, mutableListOf(work), null, null, null, null, null, null, null)
        // needsUpload, set above, queues the new contact for the next upload.
        repository.saveContact(dora, account)
        // The local delete is what makes upload remove the card from the server, which the
        // PROPFIND listing confirms.
        ContactUtils.deleteContacts(listOf(carl))
        sync.upload(ContactSyncState())

        val listing = call("PROPFIND", "$server/user/work/", "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/></d:prop></d:propfind>")
        assertTrue(!listing.contains("carl.vcf"), listing)
        // After upload the contact's identifier holds the full URL of its new card inside the
        // address book.
        val href = dora.contact.identifier
        assertTrue(href.startsWith("$server/user/work/"), href)
        assertTrue(call("GET", href, null).contains("EMAIL") && call("GET", href, null).contains("dora@example.org"))
        // The deleted contact is gone locally as well, leaving only the uploaded one.
        assertEquals(listOf("Dora Kim"), repository.allContacts.map { it.displayName })
    }

    @Test
    fun editedServerCardKeepsItsUidAndOneFailedUploadDoesNotStopTheOthers() {
        val server = ContactsTestSupport.startRadicale()
        call("MKCOL", "$server/user/home/", """<?xml version="1.0"?><D:mkcol xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:carddav">
            <D:set><D:prop><D:resourcetype><D:collection/><C:addressbook/></D:resourcetype></D:prop></D:set></D:mkcol>""")
        // File names differ from UIDs so the assertions can tell whether an upload kept the card's
        // UID or derived one from the file name.
        for ((file, uid, name) in listOf(Triple("ingrid", "ingrid-2", "Ingrid Zeller"), Triple("bob", "bob-7", "Bob Abel"))) {
            call("PUT", "$server/user/home/$file.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:$uid\r\nFN:$name\r\nEND:VCARD\r\n", "text/vcard")
        }
        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav", "$server/", "user", "secret")
        val repository = ContactRepository.getInstance()
        // Waits first in the upload queue: its address book does not exist, so its PUT fails.
        repository.saveContact(ContactEntry(Contact("Lost Card").apply { identifier = "$server/user/gone/lost.vcf"; needsUpload = true }), account)
        // Built after the failing card is saved, so that card is already waiting when upload runs.
        val sync = CardDavContactSync("user", "secret", "$server/", false, context, account)
        sync.download(ContactSyncState())

        val ingrid = repository.allContacts.single { it.displayName == "Ingrid Zeller" }
        // A local note edit, expected back on the server as a NOTE line in the same card file.
        ingrid.content = "edited here"
        ingrid.needsUpload = true
        repository.contacts.saveContact(ingrid)
        ContactUtils.deleteContacts(listOf(repository.allContacts.single { it.displayName == "Bob Abel" }))
        sync.upload(ContactSyncState())

        val card = call("GET", "$server/user/home/ingrid.vcf", null)
        // The card keeps the UID it had on the server, and the note is written as NOTE.
        assertTrue(card.contains("UID:ingrid-2") && card.contains("NOTE:edited here"), card)
        assertTrue(ContactUtils.toVCards(listOf(ingrid)).contains("UID:ingrid-2"))
        assertTrue(!call("PROPFIND", "$server/user/home/", "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/></d:prop></d:propfind>").contains("bob.vcf"))
        // The failed PUT leaves needsUpload set, so that card stays queued, while the edit and the
        // deletion behind it still reached the server.
        assertTrue(repository.allContacts.single { it.displayName == "Lost Card" }.needsUpload)
    }
}
