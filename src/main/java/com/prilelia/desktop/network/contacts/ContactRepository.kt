/*
 * Holds in-memory caches of contacts, contact groups and each kind of per-contact detail, and
 * answers lookups, searches and saves against them through one process-wide instance kept in the
 * companion. initialize or setInstance must run before getInstance or any path that dereferences
 * that instance. Construction starts two background threads. One reads every group row and adds
 * it, behind the synthetic all-contacts group with pk -1, on the JavaFX thread. The other builds
 * one Exchange name resolver per Exchange account. Details point to their contact only by
 * fkContact, so a save replaces a contact's details wholesale, and removing contacts is followed
 * by sweeps that drop details whose contact is gone.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.controller.ExchangeContactsSync
import com.prilelia.desktop.foundation.ContactSyncLock
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.model.db.ContactXML
import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.persistency.BaseEntityStore
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.macos.MacCalendars
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.edit.ContactSearchSink
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.util.Collections
import java.util.HashMap
import java.util.ResourceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Logger
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.ObservableListBase
import javafx.collections.transformation.FilteredList
import javafx.scene.image.Image
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper

class ContactRepository private constructor(private val layoutContext: ViewContext) {
    @JvmField
    val lookupIndex: ContactChangeDispatcher = ContactChangeDispatcher()
    @JvmField
    val lock: ContactSyncLock = ContactSyncLock()
    /**
     * The group store is handed deleteGroup as its remove action, so that action clears
     * memberships as well as the row. Its items are filled asynchronously by loadGroups, so
     * lookups made right after construction can see an empty list.
     */
    @JvmField
    val contactGroups: ContactGroupCache =
        ContactGroupCache(BaseEntityStore(ContactGroup::class.java, removeAction = { group -> deleteGroup(this, group) }), layoutContext)
    /**
     * The contact store is handed deleteContactAndRelations as its remove action, which deletes
     * the row, the cached details, the image and the XML of that contact.
     */
    @JvmField
    var contacts: ContactDatabaseObjectsCache =
        ContactDatabaseObjectsCache(BaseEntityStore(Contact::class.java, removeAction = { contact -> deleteContactAndRelations(this, contact) }))
    @JvmField
    var contactsInGroup: ContactSubobjectCache<ContactInGroup> =
        ContactSubobjectCache(BaseEntityStore(ContactInGroup::class.java))
    @JvmField
    var contactEmails: ContactEmailCache =
        ContactEmailCache(ContactSubobjectCache(BaseEntityStore(ContactEmail::class.java)))
    @JvmField
    var contactEvents: ContactSubobjectCache<ContactEvent> =
        ContactSubobjectCache(BaseEntityStore(ContactEvent::class.java))
    @JvmField
    var contactIms: ContactIMDatabase =
        ContactIMDatabase(ContactSubobjectCache(BaseEntityStore(ContactIM::class.java)))
    @JvmField
    var contactWebsites: WebsiteStore =
        WebsiteStore(ContactSubobjectCache(BaseEntityStore(ContactWebsite::class.java)))
    @JvmField
    var contactPhoneNumbers: PhoneNumberStore =
        PhoneNumberStore(ContactSubobjectCache(BaseEntityStore(ContactPhoneNumber::class.java)))
    @JvmField
    var contactAddresses: PostalAddressStore =
        PostalAddressStore(ContactSubobjectCache(BaseEntityStore(ContactStructuredPostalAddress::class.java)))
    @JvmField
    var contactUserDefinedFields: ContactSubobjectCache<ContactUserDefinedField> =
        ContactSubobjectCache(BaseEntityStore(ContactUserDefinedField::class.java))
    @JvmField
    val contactRelations: ContactSubobjectCache<ContactRelation> =
        ContactSubobjectCache(BaseEntityStore(ContactRelation::class.java))
    @JvmField
    var contactOrganizations: ContactOrganizationDatabase =
        ContactOrganizationDatabase(ContactSubobjectCache(BaseEntityStore(ContactOrganization::class.java)))
    /**
     * The pk -1 is a sentinel: isContactInGroup treats it as matching every contact, and
     * loadContactsForGroup reads the whole contact cache for it instead of filtering by
     * membership.
     */
    @JvmField
    val allContactsGroup: ContactGroup = ContactGroup().apply {
        pk = -1
        title = layoutContext.bundle.getString("allcontacts")
    }

    /**
     * Maps an account pk to that account's Exchange resolver. The map is synchronized because
     * parallel streams in loadExchangeAccounts and searchAccountDirectory write to it from several
     * threads at once.
     */
    private val accountResolvers: MutableMap<Int, ExchangeContactsSync> =
        Collections.synchronizedMap(HashMap())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        // These two threads are not joined, so the constructor returns before the groups or the
        // resolvers are ready.
        Thread {
            loadGroups(this)
        }.start()

        Thread {
            loadExchangeAccounts(this)
        }.start()
    }

    /**
     * Keeps only contacts whose account has contact sync turned on. For example, with accounts 1
     * (syncing) and 2 (not syncing), a contact with fkAccount 2 is dropped. The account list is
     * read fresh on every access.
     */
    private val syncContacts: List<Contact>
        get() {
            val accounts = AccountRepository.getInstance(layoutContext.bundle).accounts
            val syncAccountsPks = accounts.asSequence()
                    .filter { a -> a.isSyncContacts }
                    .map { it.pk }
                    .toSet()
            return allContacts.filter { c -> syncAccountsPks.contains(c.fkAccount) }
        }


    fun findGroupByPk(pk: Int): ContactGroup? {
        // Locks on the cache object so a scan does not run while other code holding the same
        // monitor changes the groups.
        synchronized (contactGroups) {
            return contactGroups.items.find { it.pk == pk }
        }
    }

    fun findGroupByIdentifier(identifier: String?): ContactGroup? {
        synchronized (contactGroups) {
            // StringUtils.equals is null-safe, so a null identifier matches a group whose
            // identifier is also null.
            return contactGroups.items.find { StringUtils.equals(it.identifier, identifier) }
        }
    }

    fun getGroupsForAccount(account: Account): List<ContactGroup> {
        // Returns a copy built under the lock, so callers can iterate it after the lock is
        // released.
        val groups = ArrayList<ContactGroup>()
        synchronized (contactGroups) {
            for (group in contactGroups.items) {
                if (group.fkAccount == account.pk) {
                    groups += group
                }
            }
        }

        return groups
    }


    fun getContactsForGroup(selectedItem: ContactGroup): ObservableListBase<Contact> {
        // Groups from macOS are answered from MacCalendars after the account list is reloaded. The
        // result is a wrapper around that list, not a view of the local cache.
        if (selectedItem._isMacOSGroup) {
            MacCalendars.getInstance()
            AccountRepository.getInstance(layoutContext.bundle).reload()
            return ObservableListWrapper(MacCalendars.getContacts())
        }

        // The one-element array carries the list out of the lambda. The non-null assertion needs
        // DialogUtils.runOnFx to have run the block by the time it returns.
        val res = arrayOfNulls<ObservableListBase<Contact>>(1)
        DialogUtils.runOnFx {
            res[0] = buildFilteredContacts(this, selectedItem)
        }
        return res[0]!!
    }


    fun observeContactsForGroup(selectedItem: ContactGroup): Flowable<out ObservableList<Contact>> =
        Flowable.fromCallable { loadContactsForGroup(selectedItem, this) }.subscribeOn(Schedulers.io())


    fun getEmailsForContact(contact: Contact): List<ContactEmail> {
        // macOS contacts keep no details in these caches, so they always get an empty list.
        if (contact._macOSContact != null) {
            return emptyList()
        }

        // This is a linear scan over every cached email, unlike addresses, which are looked up
        // with listByContactPk.
        return contactEmails.items.filter { contactEmail -> contactEmail.fkContact == contact.pk }.toList()
    }

    fun getAddressesForContact(contact: Contact): List<ContactStructuredPostalAddress> {
        if (contact._macOSContact != null) {
            return emptyList()
        }

        return contactAddresses.listByContactPk(contact.pk)
    }

    fun getContactByPk(fkContact: Int): Contact {
        // The non-null assertion throws NullPointerException when no cached contact has this pk.
        return contacts.findByPk(fkContact)!!
    }

    fun removeAccountContacts(account: Account, resourceBundle: ResourceBundle) {
        // Removes every contact of the account, including ones still marked needsUpload, together
        // with its groups. The orphan sweep then drops the details.
        contacts.items.removeIf { c -> isContactOfAccount(account, c) }
        contactGroups.items.filter { g -> isGroupOfAccount(account, g) }.forEach { contactGroups.remove(it) }

        removeOrphanedData(resourceBundle)
    }

    fun deleteAccountContacts(account: Account, resourceBundle: ResourceBundle) {
        // Unlike removeAccountContacts, this keeps contacts that still need uploading and leaves
        // the account's groups alone.
        contacts.items.removeIf { c -> isAccountContact(account, c) && !c.needsUpload }

        removeOrphanedData(resourceBundle)
    }


    fun removeOrphanedData(resourceBundle: ResourceBundle) {
        val accounts = AccountRepository.getInstance(resourceBundle).accounts
        val accountsPks = accounts.asSequence().map { it.pk }.toSet()

        // Contacts are pruned first, and contactPks is taken after that. Details of contacts
        // removed just now are therefore also treated as orphans below.
        contacts.items.removeIf { c -> isContactOutsideAccounts(accountsPks, c) }

        val contactPks = contacts.items.asSequence().map { c -> c.pk }.toSet()
        contactEmails.items.removeIf { ce -> isEmailOrphaned(contactPks, ce) }
        contactUserDefinedFields.items.removeIf { ce -> isUserFieldOrphaned(contactPks, ce) }
        contactEvents.items.removeIf { ce -> isEventOrphaned(contactPks, ce) }
        contactIms.items.removeIf { ce -> isImOrphaned(contactPks, ce) }
        contactsInGroup.items.removeIf { ce -> isGroupMembershipOrphaned(contactPks, ce) }
        contactOrganizations.items.removeIf { ce -> isOrganizationOrphaned(contactPks, ce) }
        contactPhoneNumbers.items.removeIf { ce -> isPhoneOrphaned(contactPks, ce) }
        contactAddresses.items.removeIf { ce -> isAddressOrphaned(contactPks, ce) }
        contactWebsites.items.removeIf { ce -> isWebsiteOrphaned(contactPks, ce) }
        contactRelations.items.removeIf { ce -> isRelationOrphaned(contactPks, ce) }

        // Images and XML are not cached, so they are deleted directly in the database with a
        // subquery against the Contact table rather than through a store.
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactImage::class.java, null as List<Any?>?)
        DatabaseAccess.getInstance().deleteWhere("fkContact NOT IN (SELECT pk FROM Contact)", ContactXML::class.java, null as List<Any?>?)

    }

    fun searchContacts(linkedName: String, includeRemoteSources: ContactDatabaseObjectsCache.IncludeRemoteSources): List<ContactEntry> {
        // Up to three searches run, and each runs only if the one before found nothing. For
        // "Smith, Ann" the first uses "Smith, Ann", the second "Smith Ann" (commas removed), and
        // the third "Smith,  Ann". The third works from the trimmed text, not the comma-free one,
        // and doubles every single space.
        val userText: String = StringUtils.trim(linkedName)
        var list = contacts.searchContacts(userText, Int.MAX_VALUE, includeRemoteSources, layoutContext)
        if (list.size == 0) {
            list = contacts.searchContacts(StringUtils.replace(userText, ",", ""), Int.MAX_VALUE, includeRemoteSources, layoutContext)
        }
        if (list.size == 0) {
            list = contacts.searchContacts(StringUtils.replace(userText, " ", "  "), Int.MAX_VALUE, includeRemoteSources, layoutContext)
        }
        return list
    }

    @Synchronized
    fun saveContact(newContact: ContactEntry, account: Account) {
        DialogUtils.runOnFx {
            saveContactMatch(newContact, account, this)
        }
    }

    private fun createAccountResolver(account: Account) =
        ExchangeContactsSync(account, null, layoutContext)


    fun <T2> findSuggestions(usertext: String, converter: ContactSearchSink<T2>, suggestionsList: ObservableList<T2>, param: ContactQuery<ContactEntry>, o1: T2): List<T2> {
        // Blank input returns an empty list without searching.
        val suggestions = ArrayList<T2>()
        val userText = usertext
        if (!StringUtils.isBlank(userText)) {
            val normalizedText = userText.trim().lowercase()
            Logger.getGlobal().info("Searching $normalizedText")

            // Only contacts of sync-enabled accounts are offered. The converter decides what
            // counts as a match for the lower-cased, trimmed text.
            instance!!.syncContacts.forEach {
                    c -> converter.addMatchingContactObjects(ContactEntry.convert(c), suggestions, normalizedText)
            }
            Logger.getGlobal().info("Searching $normalizedText results=${suggestions.size}")

            // The length check uses the untrimmed text, so "ab  " (4 characters) passes it even
            // though only two letters were typed.
            if (usertext.length >= 4) {
                val exchangeAccountsSyncContacts = AccountRepository.getInstance(layoutContext.bundle).accounts
                        .filter { a -> a.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR && a.isSyncContacts }
                if (exchangeAccountsSyncContacts.isNotEmpty()) {
                    // The given extra item is appended when an Exchange account can be searched.
                    suggestions += o1
                }
            }
        }
        return suggestions
    }


    fun <T2> addMatchingContacts(userText: String, converter: ContactSearchSink<T2>, result: MutableList<T2>) {
        // Only visible Exchange accounts are searched. Each is queried on a parallel stream, and
        // forEach returns only after every account has been searched. The shared result list is
        // guarded inside searchAccountDirectory.
        val accounts = AccountRepository.getInstance(layoutContext.bundle).accounts
                .filter { a -> a.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR && a.isVisible }
        accounts.parallelStream().forEach {
            searchAccountDirectory(this, userText, converter, result, it)
        }
    }

    val allContacts: List<Contact>
        get() {
            return contacts.items
        }

    fun getContactForEmail(email: String): ContactEntry? {
        val linkedName: String = email.lowercase()


        // Cached addresses are compared case-insensitively. An email with a null address never
        // matches, and the first cached match wins.
        val findContactsByEmail = contactEmails.items.filter { contactEmail -> contactEmail.address?.lowercase() == linkedName }
        if (findContactsByEmail.isNotEmpty()) {
            // getContactByPk throws if that email's contact is missing from the contact cache.
            return ContactEntry(getContactByPk(findContactsByEmail[0].fkContact))
        }

        val contactSuggestions = ArrayList<ContactEntry>()

        // The Exchange directories are searched only when no cached email matches, and the first
        // directory result is returned.
        instance!!.addMatchingContacts(email, ContactMatchCollector(), contactSuggestions)

        if (contactSuggestions.isNotEmpty()) {
            return contactSuggestions[0]
        }

        return null
    }


    fun findContactImageForPhone(displayName: String, phoneNumber: String): Image {
        // Candidates are found by display name, then kept only if one of their phone numbers
        // equals phoneNumber exactly, then kept only if they have a stored image. Any step that
        // leaves nothing falls back to the unknown-person icon.
        val contacts = instance!!.searchContacts(displayName, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)
        if (contacts.isNotEmpty()) {

            val contactsByPhones = contacts.filter { c ->
                instance!!.contactPhoneNumbers.findByContact(c.contact).any { cp -> cp.text == phoneNumber }
            }
            val contactsWithImages = contactsByPhones.filter { c ->
                getContactImage(c.contact) != null}
            if (contactsWithImages.isNotEmpty()) {
                // The image is read from the database again here, a second time for this contact
                // after the filter above.
                val contactImage = getContactImage(contactsWithImages[0].contact)
                return contactImage ?: getUnknownPersonImage()
            }
        }

        return getUnknownPersonImage()
    }

    companion object {
        private var instance: ContactRepository? = null

        @JvmStatic
        fun getInstance(): ContactRepository {
            // requireNotNull throws IllegalArgumentException if neither initialize nor setInstance
            // has run.
            requireNotNull(instance)
            return instance!!
        }

        @JvmStatic
        fun setInstance(contactRepository: ContactRepository) {
            instance = contactRepository
        }

        @JvmStatic
        fun initialize(layoutContext: ViewContext) {
            // Building the repository starts its background loading threads, so this should be
            // called once per process.
            instance = ContactRepository(layoutContext)
        }

        @JvmStatic
        fun getUnknownPersonImage(): Image {
            // The non-null assertion throws if the icon resource cannot be loaded.
            return EventFormatter.loadIcon("unknownperson.png")!!
        }

        @JvmStatic
        fun getContactImage(item: Contact): Image? {
            // For macOS contacts, MacCalendars is touched but no image is returned.
            if (item._macOSContact != null) {
                MacCalendars.getInstance()
                return null
            }

            // The first ContactImage row for the contact is decoded into a new Image on every
            // call. A row whose bytes are null counts as no image.
            val contactImage = DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=" + item.pk, null)
            if (contactImage != null && contactImage.imageBytes != null) {
                return Image(ByteArrayInputStream(contactImage.imageBytes))
            }
            else {
                return null
            }
        }

        @JvmStatic
        fun getContactImageBytes(item: Contact): ByteArray? {
            if (item._macOSContact != null) {
                MacCalendars.getInstance()
                return null
            }

            val contactImage = DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=" + item.pk, null)
            if (contactImage != null && contactImage.imageBytes != null) {
                return contactImage.imageBytes
            }
            else {
                return null
            }
        }

        @JvmStatic
        fun getContactImageEntity(item: Contact): ContactImage? {
            // Returns the row itself, so callers can read fields other than the bytes. macOS
            // contacts always get null.
            return if (item._macOSContact != null) {
                null
            }
            else {
                DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=" + item.pk, null)
            }
        }

        @JvmStatic
        fun getContactForEmail(email: ContactEmail): Contact? =
            email._fkContact ?: instance!!.contacts.findByPk(email.fkContact)

        @JvmStatic
        fun getContactsForEvent(event: SimpleEvent): List<Contact> {
            // The event's contact id is narrowed to Int and always yields exactly one contact. It
            // throws through getContactByPk if that contact is not cached.
            return listOf(instance!!.getContactByPk(event._contactId.toInt()))
        }

        @JvmStatic
        fun setContactImageBytes(contact: Contact, imageBytes: ByteArray?) {
            if (contact._macOSContact != null) {
                MacCalendars.getInstance()
                return
            }

            // Reuses the contact's first image row, or creates a new one bound to the contact.
            // Passing null bytes still saves the row with needsUpload set.
            val contactImage = DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=" + contact.pk, null) ?: run {
                val newContactImage = ContactImage()
                newContactImage.fkContact = contact.pk
                newContactImage
            }
            contactImage.imageBytes = imageBytes
            contactImage.needsUpload = true
            DatabaseAccess.getInstance().save(contactImage)
        }

        @JvmStatic
        fun findContactByIdentifier(identifier: String): Contact? {
            // Compares identifiers across all accounts and returns the first match, so the same
            // identifier in two accounts yields whichever comes first in the cache.
            return instance!!.contacts.items.find { c -> c.identifier == identifier }
        }


        /**
         * Case-insensitive and trimmed. A null display name sorts as the empty string. Sorted by
         * last name (contactsort 1), the family name comes before the display name.
         */
        private fun compareDisplayNames(contact: Contact, c: Contact): Int {
            // For example, with contactsort 1, family name "Smith" and display name "Ann Smith",
            // the key is "Smith Ann Smith". A null family name gives " Ann", which is trimmed to
            // "Ann". The property is read on every comparison.
            val byLastName = PropertyUtils.getIntegerProperty("contactsort", 0) == 1
            val name1 = StringUtils.trim((if (byLastName) StringUtils.defaultString(contact.familyName) + " " else "") + contact.displayName.orEmpty())
            val name2 = StringUtils.trim((if (byLastName) StringUtils.defaultString(c.familyName) + " " else "") + c.displayName.orEmpty())
            return name1.compareTo(name2, true)
        }


        private inline fun isContactOfAccount(item: Account, c: Contact) = c.fkAccount == item.pk
        private inline fun isGroupOfAccount(item: Account, g: ContactGroup) = g.fkAccount == item.pk
        private inline fun isAccountContact(item: Account, c: Contact) = c.fkAccount == item.pk
        private inline fun isContactOutsideAccounts(accountsPks: Set<Int>, c: Contact) = !accountsPks.contains(c.fkAccount)
        private inline fun isEmailOrphaned(contactPks: Set<Int>, ce: ContactEmail) = !contactPks.contains(ce.fkContact)
        private inline fun isUserFieldOrphaned(contactPks: Set<Int>, ce: ContactUserDefinedField) = !contactPks.contains(ce.fkContact)
        private inline fun isEventOrphaned(contactPks: Set<Int>, ce: ContactEvent) = !contactPks.contains(ce.fkContact)
        private inline fun isImOrphaned(contactPks: Set<Int>, ce: ContactIM) = !contactPks.contains(ce.fkContact)
        private inline fun isGroupMembershipOrphaned(contactPks: Set<Int>, ce: ContactInGroup) = !contactPks.contains(ce.fkContact)
        private inline fun isOrganizationOrphaned(contactPks: Set<Int>, ce: ContactOrganization) = !contactPks.contains(ce.fkContact)
        private inline fun isPhoneOrphaned(contactPks: Set<Int>, ce: ContactPhoneNumber) = !contactPks.contains(ce.fkContact)
        private inline fun isAddressOrphaned(contactPks: Set<Int>, ce: ContactStructuredPostalAddress) = !contactPks.contains(ce.fkContact)
        private inline fun isWebsiteOrphaned(contactPks: Set<Int>, ce: ContactWebsite) = !contactPks.contains(ce.fkContact)
        private inline fun isRelationOrphaned(contactPks: Set<Int>, ce: ContactRelation) = !contactPks.contains(ce.fkContact)
        private inline fun isSubobjectOfContact(contact: Contact, cs: ContactSubobject) = cs.fkContact == contact.pk
        private inline fun isInGroup(item: ContactGroup, cig: ContactInGroup) = cig.fkContactGroup == item.pk
        /**
         * Membership is checked through the contact's ContactInGroup rows, and the all-contacts
         * sentinel pk -1 matches without a lookup.
         */
        private inline fun isContactInGroup(repository: ContactRepository, item: ContactGroup, contact: Contact) = item.pk == -1 ||
            repository.contactsInGroup.listByContactPk(contact.pk).any { cig -> cig.fkContactGroup == item.pk }


        private fun deleteGroup(
            contactRepository: ContactRepository,
            contactGroup: ContactGroup
        ) {
            // Memberships are cleared from the cache before the group row is deleted, so no
            // membership points to a missing group.
            contactRepository.contactsInGroup.items.removeIf { cig -> isInGroup(contactGroup, cig) }
            DatabaseAccess.getInstance().delete(contactGroup)
        }


        private fun deleteContactAndRelations(
            cr: ContactRepository,
            contact: Contact
        ) {
            // The row is deleted first. Each detail cache then drops the entries listed for this
            // pk, and the uncached image and XML rows are removed by fkContact.
            DatabaseAccess.getInstance().delete(contact)
            cr.contactEmails.items.removeAll(cr.contactEmails.listByContactPk(contact.pk))
            cr.contactUserDefinedFields.items.removeAll(cr.contactUserDefinedFields.listByContactPk(contact.pk))
            cr.contactEvents.items.removeAll(cr.contactEvents.listByContactPk(contact.pk))
            cr.contactIms.items.removeAll(cr.contactIms.listByContactPk(contact.pk))
            cr.contactsInGroup.items.removeAll(cr.contactsInGroup.listByContactPk(contact.pk))
            cr.contactOrganizations.items.removeAll(cr.contactOrganizations.listByContactPk(contact.pk))
            cr.contactPhoneNumbers.items.removeAll(cr.contactPhoneNumbers.listByContactPk(contact.pk))
            cr.contactAddresses.items.removeAll(cr.contactAddresses.listByContactPk(contact.pk))
            cr.contactWebsites.items.removeAll(cr.contactWebsites.listByContactPk(contact.pk))
            cr.contactRelations.items.removeAll(cr.contactRelations.listByContactPk(contact.pk))
            DatabaseAccess.getInstance().deleteWhere("fkContact=?", ContactImage::class.java, contact.pk.toString())
            DatabaseAccess.getInstance().deleteWhere("fkContact=?", ContactXML::class.java, contact.pk.toString())
        }


        private fun addAllGroups(cr: ContactRepository, groups: List<ContactGroup>) {
            // Called only from Platform.runLater in loadGroups, so the group list changes on the
            // JavaFX thread.
            cr.contactGroups.items.addAll(groups)
        }

        private fun loadExchangeAccounts(cr: ContactRepository) {
            // Every Exchange account gets a resolver here, visible or not. addMatchingContacts
            // later searches only the visible ones.
            val exchangeAccounts =
                    AccountRepository.getInstance(cr.layoutContext.bundle).accounts
                            .filter { a -> a.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR }

            exchangeAccounts.parallelStream().forEach { a ->
                cacheAccountResolver(cr, a) }
        }

        private fun loadGroups(cr: ContactRepository) {
            // The condition 1=1 selects every group row. The all-contacts sentinel is placed at
            // index 0 so it lists first.
            val groups = DatabaseAccess.getInstance().findWhere(ContactGroup::class.java, "1=1", null)
            groups.add(0, cr.allContactsGroup)
            Platform.runLater {
                addAllGroups(cr, groups)
            }
        }

        private fun <T2> searchAccountDirectory(cr: ContactRepository, name: String, converter: ContactSearchSink<T2>, result: MutableList<T2>, a: Account) {
            // Resolvers are created lazily for accounts that had none at startup or whose resolver
            // was dropped after a failure.
            var accountResolver = cr.accountResolvers.get(a.pk)
            if (accountResolver == null) {
                accountResolver = cr.createAccountResolver(a)
                cr.accountResolvers.put(a.pk, accountResolver)
            }

            try {
                val directoryContacts = ArrayList<ContactEntry>()
                // Only the directory is searched. Each result goes through the converter while
                // holding the result list's monitor, because other accounts add to the same list
                // in parallel.
                accountResolver.resolveNames(name, ResolveNameSearchLocation.DirectoryOnly, directoryContacts)
                for (directoryContact in directoryContacts) {

                    synchronized(result) {
                        converter.addMatchingContactObjects(directoryContact, result, name)
                    }
                }
            }
            catch (e: java.lang.Exception) {
                // Dropping the entry makes the next search for this account build a fresh
                // resolver. Partial results already added for this account stay in the list.
                e.printStackTrace()
                // Create the resolver again
                cr.accountResolvers.remove(a.pk)
            }

        }


        private fun saveContactMatch(newContact: ContactEntry, account: Account, cr: ContactRepository) {
            // Save the data in the database.
            newContact.contact.fkAccount = account.pk

            val contact = newContact.contact

            // Contacts without an identifier skip the duplicate handling and are saved directly
            // below.
            contact.identifier?.let { identifier ->
                synchronized(cr.contacts.items) {
                    val duplicates = cr.contacts.items.filter {
                        it.identifier == identifier && it.fkAccount == account.pk
                    }
                    // Only the first cached contact with this identifier and account is kept. With
                    // three such contacts, the second and third are removed.
                    if (duplicates.size > 1) {
                        Logger.getGlobal().severe("Duplicate contact in database")

                        cr.contacts.items.removeAll(duplicates.subList(1, duplicates.size))
                    }
                }

                synchronized(cr.contacts.items) {
                    val existingContact: Contact? = cr.contacts.findContact(account, identifier)

                    // When another object already holds this identifier, it is swapped out of the
                    // cache for the new object. The new one is then either added or updated,
                    // depending on whether it is already present.
                    if ((existingContact != null) && (existingContact !== newContact.contact)) {
                        cr.contacts.items.remove(existingContact)
                        cr.contacts.saveContact(newContact.contact)

                        if (!cr.contacts.items.contains(newContact.contact)) {
                            cr.contacts.items.add(newContact.contact)

                            Logger.getGlobal().severe("Added " + newContact.contact.pk)
                        } else {
                            cr.contacts.items.update(newContact.contact)
                        }
                    }
                }
            }

            // The contact is saved before its details, so contact.pk is available when
            // saveSubobjects assigns fkContact.
            cr.contacts.saveContact(newContact.contact)
            saveSubobjects(cr.contactEmails, newContact.emails, contact)
            saveSubobjects(cr.contactEvents, newContact.events, contact)
            saveSubobjects(cr.contactIms, newContact.ims, contact)
            saveSubobjects(cr.contactOrganizations, newContact.organizations, contact)
            saveSubobjects(cr.contactPhoneNumbers, newContact.phoneNumbers, contact)
            saveSubobjects(cr.contactAddresses, newContact.postalAddresses, contact)
            saveSubobjects(cr.contactUserDefinedFields, newContact.userDefinedFields, contact)
            saveSubobjects(cr.contactWebsites, newContact.websites, contact)
            saveSubobjects(cr.contactRelations, newContact.relations, contact)


            // Now, let's determine the groups that this should belong to.
            val dbGroupsForContact = cr.contactsInGroup.items.filter { cig -> cig.fkContact == contact.pk }
            val changedGroups = if (contact.changedContactGroups != null) {
                // changedContactGroups is read as JSON with a "lists" array of strings. For
                // example {"lists":["a","b"]} yields ["a","b"].
                val r = ObjectMapper().readTree(contact.changedContactGroups)["lists"]
                r.map { rt -> rt.textValue }.toMutableList()
            }
            else {
                mutableListOf<String>()
            }

            // The merge compares the entry's groups with this contact's ContactInGroup rows, and
            // the mutable changedGroups list is handed to the merge callback. Only if it is
            // non-empty afterwards is it written back as {"lists":[...]} and the contact saved
            // again.
            ListMerger.merge(newContact.groups, dbGroupsForContact, ContactGroupMembershipSync2(newContact, cr, changedGroups))
            if (changedGroups.isNotEmpty()) {
                val textValue = ObjectMapper().writeValueAsString(mapOf("lists" to changedGroups))

                contact.changedContactGroups = textValue
                cr.contacts.saveContact(contact)
            }

            // The final update runs whether or not the groups changed.
            cr.contacts.items.update(contact)
        }


        private fun <T : ContactSubobject> saveSubobjects(
            subobjects: ContactSubobjectStore<T>,
            list: List<T>?,
            contact: Contact
        ) {
            // All cached details of this kind for the contact are dropped first. A null list
            // therefore leaves the contact with none of this kind.
            subobjects.items.removeIf { cs -> isSubobjectOfContact(contact, cs) }

            list?.let {
                for (contactEmail in it) {
                    contactEmail.fkContact = contact.pk
                    (contactEmail as DbEntity).pk = 0
                    subobjects.store(contactEmail)
                }
            }
        }

        private fun buildFilteredContacts(cr: ContactRepository, item: ContactGroup): ObservableListBase<Contact> {
            // FilteredList is a live view, so contacts added to or removed from the cache later
            // show up or disappear without rebuilding the list.
            val contacts = cr.contacts.items as ObservableList<Contact>
            return FilteredList<Contact>(contacts) { c -> isContactInGroup(cr, item, c) }
        }

        private fun loadContactsForGroup(item: ContactGroup, cr: ContactRepository): ObservableList<Contact> {
            // For real groups this goes through getContactsForGroup, which for non-macOS groups
            // builds the filtered view on the FX thread.
            val contacts: List<Contact> = if (item.pk == -1) {
                cr.contacts.items
            }
            else {
                cr.getContactsForGroup(item)
            }

            val accountsSyncContactsPks = AccountRepository.getInstance(cr.layoutContext.bundle).accounts
                    .filter { a -> a.isSyncContacts }
                    .map { it.pk }
                    .toSet()

            val filteredContacts = ArrayList<Contact>()
            // Deleted contacts and contacts of accounts without contact sync are dropped. The copy
            // is made while holding the source list's monitor.
            synchronized(contacts) {
                for (contact in contacts) {
                    if (!contact.deleted && accountsSyncContactsPks.contains(contact.fkAccount)) {
                        filteredContacts.add(contact)
                    }
                }
            }

            // The sort key follows the contactsort property through compareDisplayNames.
            filteredContacts.sortWith(p@ { c, c1 -> compareDisplayNames(c, c1) })


            // The result is a new list, so later cache changes do not reach it.
            return FXCollections.observableArrayList<Contact>(filteredContacts)
        }

        private inline fun cacheAccountResolver(cr: ContactRepository, a: Account) {
            // A resolver cached here replaces any earlier one stored for the same account pk.
            cr.accountResolvers.put(a.pk, cr.createAccountResolver(a))
        }

    }
}
