/*
 * Checks GoogleContactsSync against a People API endpoint under the ContactsTestSupport URL. The
 * tests also call that endpoint directly through OkHttp and Jackson, to seed data and to inspect
 * it. The first test creates a group and a member contact on the server, then syncs them down and
 * checks the local name, email, phone rel and group membership. It then edits that contact
 * locally, adds a new one, and uploads both. Along the way it listens to the account list to check
 * that changes to the list arrive on the JavaFX thread. The second test checks that a nickname set
 * locally survives an upload.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import javafx.application.Platform
import javafx.collections.ListChangeListener
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GoogleContactsSyncTest {
    /**
     * The trailing slash lets call() append paths such as "contactGroups" without a leading slash.
     */
    private val base = ContactsTestSupport.stubsUrl() + "/people.googleapis.com/v1/"
    private val http = OkHttpClient()
    private val json = ObjectMapper()

    /**
     * Sends one raw request and parses the JSON reply. A null body sends no body at all, which a
     * GET needs because OkHttp rejects a body on GET.
     */
    private fun call(method: String, path: String, body: String? = null): JsonNode {
        val request = Request.Builder().url(base + path)
            .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it) }).build()
        // use closes the response once the body is read. The !! turns a missing body into an
        // exception that fails the test.
        http.newCall(request).execute().use { return json.readTree(it.body()!!.string()) }
    }

    @Test
    fun downloadsContactsAndGroupsAndUploadsLocalChanges() {
        val context = ContactsTestSupport.newContext()
        // resourceName is the server's id for the group; it is used below both as a request path
        // and to match group members.
        val group = call("POST", "contactGroups", """{"contactGroup":{"name":"Friends"}}""")["resourceName"].textValue
        val ann = call("POST", "people:createContact", """{"names":[{"givenName":"Ann","familyName":"Lee","displayName":"Ann Lee"}],
            "emailAddresses":[{"value":"ann@example.org","type":"work"}],"phoneNumbers":[{"value":"+49 30 1234","type":"mobile"}]}""")["resourceName"].textValue
        // Adds the contact to the group on the server, so the download has a membership to take
        // over.
        call("POST", "$group/members:modify", """{"resourceNamesToAdd":["$ann"]}""")

        val account = ContactsTestSupport.account(Account.AccountType.GOOGLE_CALENDAR, "google")
        val progress = ContactsTestSupport.fx { SyncContactsProgressView(context, null, null) }
        // The calendar data reloads the accounts meanwhile, so the sync saves a copy the list no longer
        // holds; the list, which the settings page shows, changes on the FX thread all the same.
        val accounts = AccountRepository.getInstance(ContactsTestSupport.bundle).apply { reload() }.accounts
        // Records, for each change to the account list, whether it was delivered on the FX thread.
        val onFx = ArrayList<Boolean>()
        val listener = ListChangeListener<Account> { onFx.add(Platform.isFxApplicationThread()) }
        // The listener is added and removed through ContactsTestSupport.fx, like the other JavaFX
        // work in this test.
        ContactsTestSupport.fx { accounts.addListener(listener) }
        GoogleContactsSync(account, progress).syncContacts(ContactsTestSupport.bundle, ContactSyncState())
        ContactsTestSupport.fx { accounts.removeListener(listener) }
        // distinct reduces the list to [true] only if every change came on the FX thread and at
        // least one change happened; an empty list also fails.
        assertEquals(listOf(true), onFx.distinct())

        val repository = ContactRepository.getInstance()
        // The local contact is found by the server's resourceName, which the sync stores as its
        // identifier.
        val local = repository.allContacts.single { it.identifier == ann }
        assertEquals("Ann Lee", local.displayName)
        assertEquals(listOf("ann@example.org"), repository.getEmailsForContact(local).map { it.address })
        // The phone type is stored as a rel converted from the People API type name, so it is
        // compared through the same conversion.
        assertEquals(ContactPhoneNumber.fromPeopleAPIToRel("mobile"), repository.contactPhoneNumbers.findByContact(local).single().rel)
        val friends = repository.getGroupsForAccount(account).single { it.title == "Friends" }
        assertTrue(repository.contactsInGroup.listByContactPk(local.pk).any { it.fkContactGroup == friends.pk })

        // Local changes: Ann gets a new given name, Bob is new and belongs to Friends.
        val annEntry = ContactEntry.convert(local)
        local.givenName = "Anne"
        // needsUpload marks this edit for uploadChangedContacts, and the last assertion expects no
        // contact to be left marked.
        local.needsUpload = true
        repository.saveContact(annEntry, account)
        val bob = ContactEntry(Contact("Bob Stone").apply { givenName = "Bob"; familyName = "Stone"; needsUpload = true },
            mutableListOf(ContactEmail("bob@example.org")), null, mutableListOf(friends), null, null, null, null, null, null, null)
        repository.saveContact(bob, account)

        // A fresh GoogleContactsSync is used for the upload, showing that nothing from the earlier
        // download object is needed.
        GoogleContactsSync(account, progress).uploadChangedContacts(ContactsTestSupport.bundle, ContactSyncState())

        // Asks only for names, so the check below looks at nothing but the given names.
        val people = call("GET", "people/me/connections?personFields=names")["connections"]
        val given = people.map { it["names"][0]["givenName"].textValue }
        assertTrue("Anne" in given && "Bob" in given, given.toString())
        // The new contact had no identifier when saved, so after the upload it must carry the
        // resourceName the server assigned.
        val bobName = bob.contact.identifier
        // maxMembers makes the group GET list its member resource names, up to 100 of them.
        assertTrue(call("GET", "$group?maxMembers=100")["memberResourceNames"].map { it.textValue }.contains(bobName))
        assertTrue(repository.allContacts.none { it.needsUpload })
    }

    @Test
    fun nicknameChangedHereIsKept() {
        val context = ContactsTestSupport.newContext()
        // A contact with a name only; the nickname is added on this side later.
        val cy = call("POST", "people:createContact", """{"names":[{"givenName":"Cy","familyName":"Park","displayName":"Cy Park"}]}""")["resourceName"].textValue
        val account = ContactsTestSupport.account(Account.AccountType.GOOGLE_CALENDAR, "google")
        val progress = ContactsTestSupport.fx { SyncContactsProgressView(context, null, null) }
        GoogleContactsSync(account, progress).syncContacts(ContactsTestSupport.bundle, ContactSyncState())

        val repository = ContactRepository.getInstance()
        val local = repository.allContacts.single { it.identifier == cy }
        val entry = ContactEntry.convert(local)
        local.nickname = "Cyd"
        local.needsUpload = true
        repository.saveContact(entry, account)
        GoogleContactsSync(account, progress).uploadChangedContacts(ContactsTestSupport.bundle, ContactSyncState())

        // A GET on the resourceName path returns the person, whose first nickname must now be the
        // locally set one.
        assertEquals("Cyd", call("GET", cy)["nicknames"][0]["value"].textValue)
        // The local row must also still hold the new nickname after the upload.
        assertEquals("Cyd", repository.allContacts.single { it.identifier == cy }.nickname)
    }
}
