/*
 * Keeps the local contact store and the contact folders of an Exchange mailbox in step through the
 * EWS Java API, in both directions. Downloads first turn the mailbox's contact folders into
 * ContactGroups merged with the account's stored groups. Each folder is then pulled incrementally
 * with SyncFolderItems, resuming from a sync state kept on its group; created and updated items
 * are mapped into local entries and deleted items are removed locally. Uploads push every contact
 * of the account flagged needsUpload, by soft-deleting it, creating it or updating it, then reload
 * the server copy and store it back. All server calls go through one ExchangeConnection built in
 * the constructor, and the lookup index is refreshed on the JavaFX thread once a download ends.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.prilelia.common.account.Account2
import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.common.exchange.ExchangeCalendarSyncManager2
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactSyncState
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Callback2
import com.prilelia.common.sync.ListMerger

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.function.Predicate
import java.util.logging.Logger

import javafx.application.Platform

import javax.xml.bind.JAXBException

import kotlin.jvm.internal.Ref

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.service.folder.ContactsFolder
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema
import microsoft.exchange.webservices.data.misc.NameResolution
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.search.FolderView

import org.apache.commons.lang.StringUtils

/**
 * Fulfils ExchangeCalendarSyncManager2 by exposing the credentials and service of its own
 * connection; progressView may be null, and then no progress messages are shown.
 */
class ExchangeContactsSync(
    account: Account,
    var progressView: SyncContactsProgressView?,
    private val programSettings: ViewContext
) : ExchangeCalendarSyncManager2 {

    /**
     * These overrides are getters, so they read exchangeConnection only when called, after
     * construction; that is why declaring the connection further down is fine.
     */
    override val username: String?
        get() = exchangeConnection.username

    override val password: String?
        get() = exchangeConnection.password

    override val exchangeService: ExchangeService
        get() = exchangeConnection.exchangeService

    val account: Account = account
    /**
     * Built once from the account's stored user name, password and URL. The `as Account2` cast
     * throws ClassCastException if the given Account is not also an Account2.
     */
    private val exchangeConnection = ExchangeConnection(account.username, account.getPassword(ColorUtils()), account.url, account as Account2, ColorUtils())

    /**
     * With no folder id, all groups are refreshed and then every contact folder is synced. With a
     * folder id, only that folder is synced, into the group stored for it.
     */
    @Synchronized
    fun syncContacts(syncParams: ExchangeFolderRef, contactsSyncedChanges: ContactSyncState){
        if (syncParams.folderId == null) {
            updateContactGroups(contactsSyncedChanges) // není vázáno na syncToken
            syncAllFolders(contactsSyncedChanges)
        } else {
            val groups = groupsByIdentifier()
            // Groups are keyed by the folder's unique id. A folder with no local group gives null
            // here, and syncFolderItems then starts from no sync state and stores none.
            val group = groups[syncParams.folderId.uniqueId]
            try {
                syncFolder(syncParams.folderId, group, groups, contactsSyncedChanges)
            } finally {
                // Posted in finally, so the lookup index is still updated on the FX thread when
                // the folder sync throws.
                Platform.runLater { notifySyncFinished(contactsSyncedChanges) }
            }
        }
    }

    @Synchronized
    private fun syncAllFolders(contactsSyncedChanges: ContactSyncState) {
        // The group map is read once, after updateContactGroups has already merged any new folders
        // into the repository, so new folders find their groups.
        val groups = groupsByIdentifier()
        try {
            findContactFolders()
                    .forEach { folder -> syncFolderIntoGroup(groups, this, contactsSyncedChanges, folder) }
        } finally {
            // In finally so the lookup index update is queued even if listing or syncing a folder
            // throws part way through.
            Platform.runLater { notifySyncFinishedLater(contactsSyncedChanges) }

        }
    }

    /**
     * Downloads the contact photo of the Exchange contact, if it has one, and stores it for the local contact.
     */
    private fun saveContactPicture(contact: Contact, exchangeContact: microsoft.exchange.webservices.data.core.service.item.Contact) {
        var hasPicture = false
        // Reading hasPicture throws ServiceObjectPropertyException when that property was not
        // loaded on the item; this is treated as no picture.
        try {
            hasPicture = exchangeContact.hasPicture
        } catch (e: ServiceObjectPropertyException) {
        }
        if (hasPicture) {
            try {
                // The Attachments property is loaded first, then each attachment marked as a
                // contact photo is loaded so its content is available before it is written to the
                // stream.
                exchangeContact.load(PropertySet(ContactSchema.Attachments))
                exchangeContact.attachments
                        .filter { (it as? FileAttachment)?.isContactPhoto ?: false }
                        .forEach { it.load() }
                val stream = ByteArrayOutputStream()
                exchangeContact.contactPictureAttachment.load(stream)
                val imageBytes = stream.toByteArray() ?: return
                var image: ContactImage? = null
                // A pk of 0 means the local contact has no database row yet. No stored image is
                // looked up then, and the new ContactImage is saved with fkContact 0.
                if (contact.pk != 0) {
                    // Reusing the existing row for this contact makes save() replace the picture
                    // instead of adding a second image row.
                    image = DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=" + contact.pk, null)
                }
                if (image == null) {
                    image = ContactImage()
                    image.fkContact = contact.pk
                }
                image.imageBytes = imageBytes
                DatabaseAccess.getInstance().save(image)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * One ContactGroup is built per ContactsFolder, titled with the folder's display name. Its
     * identifier is the folder's unique id, which groupsByIdentifier and the sync methods later
     * use to pair folders with groups.
     */
    @Synchronized
    private fun updateContactGroups( contactsSyncedChanges: ContactSyncState) {
        val folders = findContactFolders()
        val groups = folders
                .filterIsInstance<ContactsFolder>()
                .map {
                    val contactGroup = ContactGroup()
                    contactGroup.title = it.displayName
                    // The folder with this folder class gets the localized "favorites" title in
                    // place of its display name.
                    if (it.folderClass == "IPF.Contact.MOC.QuickContacts")
                        contactGroup.title = programSettings.bundle.getString("favorites")
                    contactGroup.identifier = it.id.uniqueId

                    return@map contactGroup
                }.toList()

        val repository = ContactRepository.getInstance()!!
        // The fresh group list is merged with the account's stored groups;
        // ContactGroupSyncListener receives the outcome together with the shared change state.
        ListMerger.merge(groups, repository.getGroupsForAccount(account), ContactGroupSyncListener(this, contactsSyncedChanges))
    }

    /**
     * Runs the folder search through the connection's execute wrapper and logs how many contact
     * folders were found for the account.
     */
    private fun findContactFolders(): List<Folder> {
        val folders = ArrayList<Folder>()
        runOnService { collectContactFolders(folders, it) }
        Logger.getGlobal().info("Syncing ${account.name} found ${folders.size} contact folders.")
        return folders
    }

    /**
     * Resolves a search term on the server with contact details requested and appends one
     * ContactEntry per resolution to the given list. The mapped list is discarded; the results are
     * only added to the list passed in.
     */
    fun resolveNames(term: String, location: ResolveNameSearchLocation, list: ArrayList<ContactEntry>) {
        // Lazy, so the repository's groups are read only when a result actually has a parent
        // folder id.
        val groupsById = lazy { groupsByIdentifier() }

        val searchResult = exchangeConnection.exchangeService.resolveName(term, location, true)

        searchResult.map { t: NameResolution? ->
            var contact = t?.contact
            // A resolution without contact data is bound by its mailbox id to fetch the full
            // contact.
            if (contact == null) {
                contact = microsoft.exchange.webservices.data.core.service.item.Contact.bind(exchangeConnection.exchangeService, ItemId.getItemIdFromString(t!!.mailbox.id.uniqueId))
            }
            return@map list.add(ExchangeContactMapper.toContactEntry(contact!!, account, programSettings.settings, contact.parentFolderId?.uniqueId?.let { groupsById.value[it] }))
        }.toList()
    }


    /**
     * Pushes local changes for this account, one contact at a time, and writes the server's
     * version back into the repository.
     */
    fun uploadContacts(contactsSyncedChanges: ContactSyncState) {
        val groups = groupsByIdentifier()

        // toList() takes a snapshot of the filtered view, so removing a deleted contact from items
        // inside the loop does not change the sequence being iterated.
        ContactRepository.getInstance()!!.contacts.items
                .filtered(Predicate { c -> isContactOfAccount(this, c) })
                .toList()
                .forEach {
                    val entry = ContactEntry.convert(it)
                    try {
                        // A contact marked deleted is soft-deleted on the server by its identifier
                        // and then dropped from the local list.
                        if (entry.contact.deleted) {
                            microsoft.exchange.webservices.data.core.service.item.Contact.bind(exchangeService, ItemId.getItemIdFromString(entry.contact.identifier))
                                .delete(DeleteMode.SoftDelete)
                            ContactRepository.getInstance()!!.contacts.items.remove(entry.contact)
                        } else {
                            // A contact without an identifier is new and gets a fresh Exchange
                            // item; otherwise the existing server item is bound by its id. Both
                            // are then filled by copyToExchangeContact.
                            var contact = if (entry.contact.identifier == null) {
                                microsoft.exchange.webservices.data.core.service.item.Contact(
                                    exchangeService
                                )
                                .let { copyToExchangeContact(entry, it) }
                            } else {
                                microsoft.exchange.webservices.data.core.service.item.Contact.bind(
                                    exchangeService,
                                    ItemId.getItemIdFromString(entry.contact.identifier)
                                )
                                    .let { copyToExchangeContact(entry, it) }
                            }
                            // For a new contact, copyToExchangeContact has already saved the item
                            // when the contact has a group, because moving needs an id. Here
                            // contact.id is then set, and update() is used instead of saving a
                            // second copy.
                            if (entry.contact.identifier == null) {
                                if (contact.id == null) {
                                    contact.save()
                                } else {
                                    contact.update(ConflictResolutionMode.AutoResolve)
                                }
                                // Storing the server id means the next upload binds the existing
                                // item instead of creating a duplicate.
                                entry.contact.identifier = contact.id.uniqueId
                                ContactRepository.getInstance()!!.contacts.let { c -> c.saveContact(entry.contact) }
                            } else {
                                contact.update(ConflictResolutionMode.AutoResolve)
                            }


                            // Reloading picks up the values the server stored and the parent
                            // folder after any move, so the saved entry and its group match the
                            // server.
                            contact.load()
                            val refreshedContactEntry = ExchangeContactMapper.toContactEntry(contact, account, programSettings.settings, groups[contact.parentFolderId.uniqueId])
                            saveContactPicture(refreshedContactEntry.contact, contact)
                            ContactRepository.getInstance()!!.saveContact(
                                refreshedContactEntry,
                                account
                            )
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        DialogUtils.showException("Exchange Contacts", e)
                    } catch (e: JAXBException) {
                        e.printStackTrace()
                    }
                }
    }

    /**
     * Copies the member variables of entry to the given Exchange contact and returns the contact,
     * which may be a new instance after it was moved to the folder of its group.
     */
    private fun copyToExchangeContact(entry: ContactEntry, element: microsoft.exchange.webservices.data.core.service.item.Contact): microsoft.exchange.webservices.data.core.service.item.Contact {
        // The contact is held in an ObjectRef because a move can replace the instance, and the
        // setter extensions below write through the same holder.
        var ref = Ref.ObjectRef<microsoft.exchange.webservices.data.core.service.item.Contact>()
        ref.element = element

        ref.element!!.displayName = entry.contact.displayName
        ref.element!!.givenName = entry.contact.givenName
        ref.element!!.surname = entry.contact.familyName
        ref.element!!.middleName = entry.contact.additionalName
        ref.element!!.fileAs = entry.contact.fileAs

        // A blank local birthday sends null, which clears the birthday on the server.
        val birthday = if (!StringUtils.isBlank(entry.contact.birthday)) {
            programSettings.settings.let { ExchangeContactMapper.parseDate(
                it,
                entry.contact.birthday
            ) }
        } else {
            null
        }
        ref.element!!.birthday = birthday

        // Only the first relation typed "assistant" is used.
        val assistantName = entry.relations?.find { f -> f.rel == "assistant" }
        ref.element!!.assistantName = assistantName?.text
        ref.element!!.nickName = entry.contact.nickname
        // Missing notes become an empty body rather than leaving the old body in place.
        val noteNormalizedChar = entry.contact.content ?: ""
        ref.element!!.body = MessageBody.getMessageBodyFromText(noteNormalizedChar)

        // The title goes into an extended property; it is removed when the local title is null, so
        // clearing it locally also clears it on the server.
        if (entry.contact.title != null) {
            ref.element!!.setExtendedProperty(ExchangeContactMapper.titlePropertyDefinition(), entry.contact.title)
        } else {
            ref.element!!.removeExtendedProperty(ExchangeContactMapper.titlePropertyDefinition())
        }

        ref.element!!.generation = entry.contact.nameSuffix
        // The first organization fills job title, company and department. With no organizations,
        // all three are set to null.
        val jobTitle = entry.organizations?.getOrNull(0)
        ref.element!!.jobTitle = jobTitle?.orgJobDescription
        val companyName = entry.organizations?.getOrNull(0)
        ref.element!!.companyName = companyName?.orgName
        val department = entry.organizations?.getOrNull(0)
        ref.element!!.department = department?.orgDepartment

        // Organizations from index 1 on go into the Companies list after it is cleared. With three
        // organizations, the first fills the fields above and the names of the other two are added
        // here.
        ref.element!!.companies.clearList()
        entry.organizations?.let {
            if (it.size > 1) {
                for (i in 1 until it.size)
                    ref.element!!.companies.add(it[i].orgName)
            }
        }
        // The first three emails fill slots 1 to 3; a slot with no matching email is set to null.
        ref.element!!.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress1, entry.emails?.getOrNull(0)?.asEmailAddress())
        ref.element!!.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress2, entry.emails?.getOrNull(1)?.asEmailAddress())
        ref.element!!.emailAddresses.setEmailAddress(EmailAddressKey.EmailAddress3, entry.emails?.getOrNull(2)?.asEmailAddress())

        /**
         * Add a phone number 2
         */
        val mapping: Map<PhoneNumberKey, PhoneNumberKey> = mapOf(
            PhoneNumberKey.BusinessPhone to PhoneNumberKey.BusinessPhone2,
            PhoneNumberKey.HomePhone to PhoneNumberKey.HomePhone2
        )
        // A second business or home number moves to BusinessPhone2 or HomePhone2. Every
        // PhoneNumberKey is written, so keys with no local number are cleared.
        entry.phoneNumbers.let { f -> matchByKey(f, mapping, { p -> p.toPhoneNumberKey() }, {column, num -> ref.setPhoneNumber2(column, num) }, PhoneNumberKey.values()) }

        /**
         * Physical addresses
         */
        entry.postalAddresses.let { f -> matchByKey(f, mapOf(), { p -> p.toPhysicalAddressKey() }, {column, num -> ref.setPhysicalAddress2(column, num) }, PhysicalAddressKey.values()) }

        // Each IM slot is first set to null and then to the entry's IM at that index, which is
        // also null when there are fewer IMs.
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress1, null)
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress1, entry.ims?.getOrNull(0)?.address)
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress2, null)
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress2, entry.ims?.getOrNull(1)?.address)
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress3, null)
        ref.element!!.imAddresses.setImAddressKey(ImAddressKey.ImAddress3, entry.ims?.getOrNull(2)?.address)

        // Children are rebuilt from scratch from every relation typed "child".
        ref.element!!.children.clearList()
        entry.relations?.filter { f -> f.rel == "child" }?.forEach {
            ref.element!!.children.add(it.text)
        }

        // Only the first "spouse" relation is used; with none, the spouse name is cleared.
        ref.element!!.spouseName = entry.relations?.filter { f -> f.rel == "spouse" }?.map { m -> m.text }?.firstOrNull()

        /**
         * Websites
         */
        var homePage: String? = null
        var businessPage: String? = null
        // For several websites of the same type, the last one wins; other types are ignored.
        entry.websites?.forEach {
            if (it.rel == "home") {
                homePage = it.href
            } else if (it.rel == "work") {
                businessPage = it.href
            }
        }
        ExchangeContactMapper.setHomePage(ref.element!!, homePage)
        ref.element!!.businessHomePage = businessPage

        // Cleared first, so a contact with no "anniversary" event loses it on the server; with
        // several such events, the last one wins.
        ref.element!!.weddingAnniversary = null
        entry.events?.forEach {
            if (it.rel == "anniversary") {
                ref.element!!.weddingAnniversary = programSettings.settings.let { s -> ExchangeContactMapper.parseDate(
                    s,
                    it.whenEvent
                ) }
            }
        }

        //group
        val group = entry.groups?.getOrNull(0)
        // Only the first group counts. An item not yet saved has no id and cannot be moved, so it
        // is saved before the move.
        if (group != null) {
            if (ref.element!!.id == null) {
                ref.element!!.save()
            }
            val folderId = FolderId.getFolderIdFromString(group.identifier)

            try {
                // On a freshly saved item, reading parentFolderId can throw
                // ServiceObjectPropertyException because the property is not loaded; the catch
                // then moves the item without comparing.
                if (folderId != ref.element!!.parentFolderId) {
                    // If move does not return a Contact, the old instance is kept.
                    ref.element = ref.element!!.move(folderId) as? microsoft.exchange.webservices.data.core.service.item.Contact ?: ref.element
                }
            }catch (e: ServiceObjectPropertyException) {
                ref.element = ref.element!!.move(folderId) as? microsoft.exchange.webservices.data.core.service.item.Contact ?: ref.element
            }
        }

        //picture
        val image = ContactRepository.getContactImageEntity(entry.contact)
        // A picture is sent only when the local image is flagged needsUpload; otherwise the
        // server's attachments are left as they are.
        if (image != null) {
            if (image.needsUpload) {
                // A contact not yet saved on the server has no attachments to load.
                if (ref.element!!.id != null) {
                    ref.element!!.load(PropertySet(ContactSchema.Attachments))
                }
                // Iterates a copy, since attachments are removed during the loop. Removing every
                // old contact photo keeps a single photo after the new one is added.
                for (attachment in ref.element!!.attachments.toList()) {
                    if ((attachment as? FileAttachment)?.isContactPhoto == true)
                        ref.element!!.attachments.remove(attachment)
                }
                val fileAttachment = ref.element!!.attachments.addFileAttachment("contactImage", image.imageBytes)
                fileAttachment.setIsContactPhoto(true)
            }
        }

        return ref.element!!
    }

    // Assigns every item to its key (to the mapped alternative key if the key is already taken)
    // and then passes each of the given keys with its item, or null, to the setter.
    private fun <T, TKey> matchByKey(list: List<T>?,
                          mapping: Map<TKey, TKey>,
                          keyOf: (T) -> TKey,
                          setter: (column: TKey, value: T?) -> Unit,
                          values: Array<TKey>) {
        // When a key is already taken and the mapping has an alternative, the item goes to that
        // alternative; otherwise it overwrites. For work numbers A, B, C: A gets BusinessPhone, B
        // gets BusinessPhone2, and C, mapped to BusinessPhone2 again, replaces B.
        val m = HashMap<TKey, T>()
        list?.forEach {
            var columnName = keyOf(it)
            if (m.containsKey(columnName) && mapping.containsKey(columnName)) {
                columnName = mapping[columnName]!!
            }
            m[columnName] = it
        }

        // Every key in values is passed, including keys with no item (null), so server fields
        // missing locally are cleared.
        values.forEach { setter(it, m[it]) }
    }

    override fun isManagedBy(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean {
        // Ownership is decided by the connection, not by this object.
        return exchangeConnection.isManagedBy(exchangeCalendarSyncManager)
    }

    /**
     * Run code on [ExchangeService] instance.
     */
    private fun <T> runOnService(run: (ExchangeService) -> T): T {
        return exchangeConnection.execute(run)
    }

    private fun notifySyncFinished(contactsSyncedChanges: ContactSyncState) {
        // Called through Platform.runLater, so the lookup index is updated on the JavaFX thread
        // with the flags collected during the sync.
        ContactRepository.getInstance()!!.lookupIndex.update(contactsSyncedChanges)
    }

    private fun syncFolder(id: FolderId, group: ContactGroup?, map: Map<String, ContactGroup>, contactsSyncedChanges: ContactSyncState) {
        // Runs inside the connection's execute wrapper, which supplies the service.
        runOnService { service ->
            syncFolderItems(group, id, this, contactsSyncedChanges, map, service)
        }
    }

    /**
     * Adds a progress line built from the localized "sync" text and the group title; a folder
     * without a group shows "null" as its title. Then it syncs that folder.
     */
    private fun syncFolderIntoGroup(
        groups: Map<String, ContactGroup>,
        s: ExchangeContactsSync,
        contactsSyncedChanges: ContactSyncState,
        folder: Folder
    ) {
        val group = groups[folder.id.uniqueId]

        //update the progress dialog
        val pv = s.progressView
        if (pv != null) {
            pv.addMessage(s.programSettings.bundle.getString("sync") + ": " + group?.title)
        }

        val id = folder.id
        s.syncFolder(id, group, groups, contactsSyncedChanges)
    }

    private fun notifySyncFinishedLater(contactsSyncedChanges: ContactSyncState) {
        ContactRepository.getInstance()!!.lookupIndex.update(contactsSyncedChanges)
    }

    /**
     * Runs on the FX thread, posted from syncFolderItems. Setting downloadedContacts marks that
     * local data changed.
     */
    private fun removeLocalContact(contact: Contact, contactsSyncedChanges: ContactSyncState) {
        ContactRepository.getInstance()!!.contacts.items.remove(contact)
        contactsSyncedChanges.downloadedContacts = true
    }

    /**
     * Pulls changes in pages of at most 250 items. It starts from the group's stored sync state,
     * or from the beginning when the state or the group is null, and loops while the server
     * reports more changes.
     */
    private fun syncFolderItems(
        group: ContactGroup?,
        id: FolderId,
        s: ExchangeContactsSync,
        contactsSyncedChanges: ContactSyncState,
        groups: Map<String, ContactGroup>,
        service: ExchangeService
    ) {
        var syncState = group?.syncState
        try {
            do {
                val changes =
                    service.syncFolderItems(id, PropertySet.FirstClassProperties, null, 250, SyncFolderItemsScope.NormalItems, syncState)
                for (change in changes) {
                    when (change?.changeType) {
                        ChangeType.Delete -> {
                            // Deletes are matched to local contacts by account and item id; items
                            // that are unknown locally are ignored.
                            val contact = ContactRepository.getInstance()!!.contacts.findContact(s.account, change.itemId.uniqueId)
                            if (contact != null) {
                                DialogUtils.runOnFxThread(Callback2 {
                                    removeLocalContact(contact, contactsSyncedChanges)
                                })
                            }

                        }
                        ChangeType.Create, ChangeType.Update -> {
                            val contact: microsoft.exchange.webservices.data.core.service.item.Contact? = change.item as? microsoft.exchange.webservices.data.core.service.item.Contact
                            if (contact != null) {
                                // First-class properties alone lack the extended property that
                                // holds the title, so it is added before loading.
                                val propertySet =
                                    PropertySet(BasePropertySet.FirstClassProperties)
                                propertySet.add(ExchangeContactMapper.extendedPropertyDefinition())
                                contact.load(propertySet)

                                val entry = ExchangeContactMapper.toContactEntry(
                                    contact,
                                    s.account,
                                    s.programSettings.settings,
                                    groups[id.uniqueId]
                                )
                                ContactRepository.getInstance()!!.saveContact(entry, s.account)
                                contactsSyncedChanges.downloadedContacts = true
                                s.saveContactPicture(entry.contact, contact)
                            }
                        }
                        else -> {}
                    }
                }
                // The state is stored after each page, so an interrupted sync resumes after the
                // last finished page instead of starting over.
                syncState = changes.syncState
                group.let {
                    if (it != null) {
                        it.syncState = syncState
                        ContactRepository.getInstance()!!.contactGroups.save(it)
                    }
                }
            } while (changes.moreChangesAvailable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun collectContactFolders(folders: ArrayList<Folder>, it: ExchangeService): Boolean {
        // Two searches: folders under the mailbox root, then folders under the Contacts folder, so
        // folders inside Contacts are included; Int.MAX_VALUE as page size asks for all of them in
        // one page. Only ContactsFolder instances are kept.
        val res = it.findFolders(WellKnownFolderName.MsgFolderRoot, FolderView(Int.MAX_VALUE))
        folders.addAll(res.folders.filterIsInstance<ContactsFolder>())
        // Get everything under contacts too
        val res2 = it.findFolders(WellKnownFolderName.Contacts, FolderView(Int.MAX_VALUE))
        return folders.addAll(res2.folders.filterIsInstance<ContactsFolder>())
    }

    /**
     * Maps this account's groups by identifier (a folder unique id), in repository order; if two
     * groups share an identifier, the later one wins.
     */
    private fun groupsByIdentifier(): MutableMap<String, ContactGroup> {
        val groups = LinkedHashMap<String, ContactGroup>()
        for (g in ContactRepository.getInstance()!!.contactGroups.items) if (g.fkAccount == account.pk) groups[g.identifier] = g
        return groups
    }

    private fun isContactOfAccount(s: ExchangeContactsSync, it: Contact): Boolean {
        // A contact is uploaded only when it is flagged needsUpload and belongs to this account.
        return it.needsUpload && it.fkAccount == s.account.pk
    }

    /**
     * With label "MobilePhone", the key is MobilePhone; with any other label and rel "work", the
     * key is BusinessPhone.
     */
    private fun ContactPhoneNumber.toPhoneNumberKey(): PhoneNumberKey {
        // A label that names a PhoneNumberKey (numbers downloaded from Exchange) is used as is;
        // other numbers get the key of their type.
        return PhoneNumberKey.values().find { it.name == this.label } ?: phoneNumberKeyOfRel(this.rel)
    }

    private fun Ref.ObjectRef<microsoft.exchange.webservices.data.core.service.item.Contact>.setPhoneNumber2(
        it: PhoneNumberKey,
        value: ContactPhoneNumber?
    ) {
        // A null item clears the phone field for that key.
        this.element!!.phoneNumbers.setPhoneNumber(it, value?.text)
    }

    private fun ContactStructuredPostalAddress.toPhysicalAddressKey(): PhysicalAddressKey {
        // Same rule as for phone numbers: a PhysicalAddressKey name, else the key of the type.
        return PhysicalAddressKey.values().find { it.name == this.label } ?: when (ContactSubobject.relToPeopleType(this.rel)) {
            "work" -> PhysicalAddressKey.Business
            "home" -> PhysicalAddressKey.Home
            else -> PhysicalAddressKey.Other
        }
    }

    private fun Ref.ObjectRef<microsoft.exchange.webservices.data.core.service.item.Contact>.setPhysicalAddress2(
        k: PhysicalAddressKey,
        value: ContactStructuredPostalAddress?
    ) {
        // The key is cleared before the new entry, or null, is set.
        this.element!!.physicalAddresses.setPhysicalAddress(k, null)
        this.element!!.physicalAddresses.setPhysicalAddress(k, value?.asPhysicalAddressEntry())
    }

    companion object {
        /**
         * The Exchange phone field for a phone type given as a rel or People API type ("work",
         * ".../2005#mobile"); unknown or missing types go to OtherTelephone.
         */
        @JvmStatic
        fun phoneNumberKeyOfRel(rel: String?): PhoneNumberKey = when (ContactSubobject.relToPeopleType(rel)) {
            "work" -> PhoneNumberKey.BusinessPhone
            "home" -> PhoneNumberKey.HomePhone
            "mobile" -> PhoneNumberKey.MobilePhone
            "main" -> PhoneNumberKey.PrimaryPhone
            "work_fax", "workFax" -> PhoneNumberKey.BusinessFax
            "home_fax", "homeFax" -> PhoneNumberKey.HomeFax
            "pager", "workPager" -> PhoneNumberKey.Pager
            "car" -> PhoneNumberKey.CarPhone
            "company_main" -> PhoneNumberKey.CompanyMainPhone
            "assistant" -> PhoneNumberKey.AssistantPhone
            "callback" -> PhoneNumberKey.Callback
            "isdn" -> PhoneNumberKey.Isdn
            "radio" -> PhoneNumberKey.RadioPhone
            "telex" -> PhoneNumberKey.Telex
            "tty_tdd" -> PhoneNumberKey.TtyTddPhone
            else -> PhoneNumberKey.OtherTelephone
        }
    }
}
