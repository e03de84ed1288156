/*
 * Checks contact rules that need no remote server. These are the vCard round trip through
 * CardDavContactSync.toVCard and fromVCard, the limit and trimming of local search, export and
 * sorting of the all-contacts group, and a contact-sync tick saved while another thread reloads
 * accounts. Tests that use the repository first call ContactsTestSupport.newContext, which gives
 * them a new in-memory database. Counts and orders therefore see only what the test itself saved.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.contacts.ContactEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ContactRulesTest {

    @Test
    fun vCardKeepsNamesTypesAndAddressParts() {
        // A leap-day birthday, asserted to come back as the same string.
        val contact = Contact().apply { givenName = "Ida"; familyName = "Roth"; fullName = "Ida Roth"; birthday = "1980-02-29"; content = "met at the fair" }
        val address = ContactStructuredPostalAddress().apply {
            street = "Rue 5"; city = "Lyon"; postcode = "69001"; country = "France"; pobox = "PB 7"
            rel = ContactStructuredPostalAddress.fromPeopleAPIToRel("work")
        }
        val phones = mutableListOf(
            ContactPhoneNumber().apply { text = "+33 6 1"; rel = ContactPhoneNumber.fromPeopleAPIToRel("mobile"); prim = true },
            ContactPhoneNumber().apply { text = "+33 4 2"; rel = ContactPhoneNumber.fromPeopleAPIToRel("work_fax") })
        // Only the phone and postal-address lists are given; the other parts of the entry are left
        // null.
        val text = CardDavContactSync.toVCard(ContactEntry(contact, null, null, null, null, null, phones, mutableListOf(address), null, null, null))

        // ADR fields follow the vCard order: post-office box, extended address, street, city,
        // region, postcode, country. The empty extended address and region leave the double
        // semicolons.
        assertTrue(text.contains("ADR;TYPE=work:PB 7;;Rue 5;Lyon;;69001;France"), text)
        val back = CardDavContactSync.fromVCard(text)!!
        assertEquals("Ida", back.contact.givenName)
        assertEquals("Roth", back.contact.familyName)
        assertEquals("1980-02-29", back.contact.birthday)
        assertEquals("met at the fair", back.contact.content)
        val backAddress = back.postalAddresses.single()
        assertEquals(listOf("PB 7", "Rue 5", "Lyon", "69001", "France"), listOf(backAddress.pobox, backAddress.street, backAddress.city, backAddress.postcode, backAddress.country))
        assertEquals(address.rel, backAddress.rel)
        // Relations are compared through their People API names, so work_fax has to come back as
        // its own type rather than as plain work.
        assertEquals(listOf("mobile", "work_fax"), back.phoneNumbers.map { ContactPhoneNumber.fromRelToPeopleAPI(it.rel) })
        // The preferred flag on the first phone survives the round trip.
        assertTrue(back.phoneNumbers[0].prim)
    }

    @Test
    fun searchReturnsAtMostMaxLocalMatches() {
        val context = ContactsTestSupport.newContext()
        val account = ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav")
        val repository = ContactRepository.getInstance()
        // Three contacts with the same name, plus one that shares only the first word.
        repeat(3) { repository.saveContact(ContactEntry(Contact("Sam Hale")), account) }
        repository.saveContact(ContactEntry(Contact("Sam Other")), account)

        val cache = repository.contacts
        // A limit of 2 cuts three matches down to 2; NEVER keeps the search to local contacts.
        assertEquals(2, cache.searchContacts("Sam Hale", 2, ContactDatabaseObjectsCache.IncludeRemoteSources.NEVER, context).size)
        // Spaces around the query are ignored: with limit 10 it still finds exactly the three full
        // matches and not the partial one.
        assertEquals(3, cache.searchContacts(" Sam Hale ", 10, ContactDatabaseObjectsCache.IncludeRemoteSources.NEVER, context).size)
        // The repository-level search takes no limit and returns all three.
        assertEquals(3, repository.searchContacts("Sam Hale", ContactDatabaseObjectsCache.IncludeRemoteSources.NEVER).size)
    }

    @Test
    fun allContactsGroupExportsEveryContactAndSortsByTheChosenName() {
        ContactsTestSupport.newContext()
        val dav = ContactsTestSupport.account(Account.AccountType.CARDDAV_CALENDAR, "dav")
        val ews = ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews")
        val repository = ContactRepository.getInstance()
        val group = ContactGroup().apply { title = "Work"; identifier = "work"; fkAccount = dav.pk }
        repository.contactGroups.addContactGroup(group)
        repository.saveContact(ContactEntry(Contact("Anton Zweig").apply { familyName = "Zweig" }).apply { groups = mutableListOf(group) }, dav)
        // Saved under a second account, so the all-contacts group has to span accounts.
        repository.saveContact(ContactEntry(Contact("Bea Klein").apply { familyName = "Klein" }), ews)
        repository.saveContact(ContactEntry(Contact("Carla Mendes").apply { familyName = "Mendes" }), dav)

        val vcards = ContactUtils.toVCards(repository.getContactsForGroup(repository.allContactsGroup))
        // Three contacts from two accounts, one of them outside any named group, all export, with
        // their FN lines in first-name order.
        assertEquals(listOf("Anton Zweig", "Bea Klein", "Carla Mendes"), Regex("FN:(.*)\r\n").findAll(vcards).map { it.groupValues[1] }.toList())

        // The Sort button stores 1 for the last name.
        PropertyUtils.setIntProperty("contactsort", 1)
        // blockingFirst takes the list the observable emits first, which reflects the sort setting
        // just stored.
        assertEquals(listOf("Bea Klein", "Carla Mendes", "Anton Zweig"),
            repository.observeContactsForGroup(repository.allContactsGroup).blockingFirst().map { it.displayName })
        // Setting 0 restores the first-name order seen in the export.
        PropertyUtils.setIntProperty("contactsort", 0)
        assertEquals(listOf("Anton Zweig", "Bea Klein", "Carla Mendes"),
            repository.observeContactsForGroup(repository.allContactsGroup).blockingFirst().map { it.displayName })
    }

    @Test
    fun contactSyncTickedWhileASyncReloadsTheAccountsIsKept() {
        val context = ContactsTestSupport.newContext()
        val accounts = AccountRepository.getInstance(context.bundle)
        val ews = ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews").apply { syncContacts = false }
        accounts.saveAccount(ews)
        // The reload runs on a plain thread, while the save below runs on the FX thread.
        val sync = Thread { accounts.reload() }
        ContactsTestSupport.fx {
            sync.start()
            // Holding the FX thread for 500 ms after starting the reload thread makes the save
            // happen while that reload is under way.
            Thread.sleep(500)
            // As the Contact accounts page saves a tick, while the sync thread's reload waits.
            ews.syncContacts = true
            accounts.saveAccount(ews)
        }
        // join waits for the reload to finish before the check that it did not undo the saved
        // tick.
        sync.join()
        assertTrue(accounts.accounts.single { it.pk == ews.pk }.isSyncContacts)
    }
}
