/*
 * Wraps a BaseEntityStore of contacts and passes every storage call straight to it. It adds a
 * lookup by account and identifier, and an exact-name search. The search first filters the
 * in-memory items to accounts that have contact sync enabled. Depending on IncludeRemoteSources,
 * it then asks ContactRepository for more matches through a callback that keeps only exact
 * display-name hits. Finally it caps the result at max.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList
import com.prilelia.desktop.persistency.BaseEntityStore
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.apache.commons.lang.StringUtils

class ContactDatabaseObjectsCache(val contactDatabaseObjectsCache: BaseEntityStore<Contact>) : EntityStore<Contact> {

    enum class IncludeRemoteSources { NEVER, ONLY_IF_NECESSARY, ALWAYS }

    /**
     * Holds the lock on the shared items list while scanning. A contact matches only when both the
     * owning account's pk and the identifier agree, and the result is null when none does.
     */
    fun findContact(account: Account, id: String): Contact? = synchronized(items) {
        items.firstOrNull { it.fkAccount == account.pk && it.identifier == id }
    }

    /**
     * A null name gives an empty list. Matching is exact equality after trimming, using
     * displayName, or title when displayName is blank; for example, a contact with displayName "
     * Ann " matches the name "Ann".
     */
    fun searchContacts(name: String?, max: Int, includeRemoteSources: IncludeRemoteSources, programSettings: ViewContext): List<ContactEntry> {
        if (name == null) return emptyList()
        val trimmedName = StringUtils.trim(name)
        val accountRepository = AccountRepository.getInstance(programSettings.bundle)
        val accountsToSearch = accountRepository.accounts.filter { it.isSyncContacts }.map { it.pk }.toHashSet()

        val locallyFoundContacts = ArrayList<ContactEntry>()
        items.filter {
            accountsToSearch.contains(it.fkAccount) &&
            StringUtils.trim(StringUtils.defaultIfBlank(it.displayName, it.title)) == trimmedName
        }.mapTo(locallyFoundContacts) { ContactEntry.convert(it) }

        // With enough local hits, remote sources are never consulted; for example, 7 local hits
        // with max 5 return the first 5.
        if (locallyFoundContacts.size >= max) return locallyFoundContacts.subList(0, max)
        if (locallyFoundContacts.size >= max) return locallyFoundContacts

        // ALWAYS queries remote sources, ONLY_IF_NECESSARY does so only when nothing was found
        // locally, and NEVER skips them.
        if (includeRemoteSources == IncludeRemoteSources.ALWAYS || (includeRemoteSources == IncludeRemoteSources.ONLY_IF_NECESSARY && locallyFoundContacts.isEmpty())) {
            val accountDirectorySearchableAccounts = ContactRepository.getInstance()!!
            // Remote matches are appended to the same list through addMatchingContact. The
            // repository receives the untrimmed name, while the callback compares against the
            // trimmed one.
            accountDirectorySearchableAccounts.addMatchingContacts(name, { foundContact: ContactEntry, aListCopy: MutableList<ContactEntry>?, accountName: String? -> addMatchingContact(trimmedName, locallyFoundContacts, foundContact, aListCopy, accountName) }, locallyFoundContacts)
        }

        // Remote additions can push the list past max, so it is cut again here; subList returns a
        // view backed by the list.
        return if (locallyFoundContacts.size > max) locallyFoundContacts.subList(0, max) else locallyFoundContacts
    }

    override val items: ObservableEntityList<Contact>
        get() = contactDatabaseObjectsCache.items

    override fun findByPk(id: Int): Contact? {
        return contactDatabaseObjectsCache.findByPk(id)
    }

    override fun persist(obj: Contact) {
        contactDatabaseObjectsCache.persist(obj)
    }

    override fun saveAll(obj: List<out Contact>) {
        contactDatabaseObjectsCache.saveAll(obj)
    }

    override fun save(obj: Contact) {
        contactDatabaseObjectsCache.save(obj)
    }

    fun saveContact(contact: Contact) = save(contact)

    fun getContactById(pk: Int): Contact? = findByPk(pk)

    companion object {
        // Adds the remote entry only when its display name equals the trimmed query exactly. The
        // list copy and account name are not used.
        private fun addMatchingContact(trimmedName: String, locallyFoundContacts: MutableList<ContactEntry>, foundContact: ContactEntry, aListCopy: List<*>?, accountName: String?) {
            if (foundContact.contact.displayName == trimmedName) {
                locallyFoundContacts.add(foundContact)
            }
        }
    }
}
