/*
 * Presents the stored contact groups, plus the repository's all-contacts group, as an entity
 * store. It also keeps a separate observable list of the groups to display. Writes, lookups and
 * removals go straight to the wrapped store. The display list is created lazily on first request.
 * It is rebuilt by rebuildGroupList, triggered from a list-change listener on the FX thread or
 * from scheduleRefresh. Each rebuild filters groups by their account's settings and passes on a
 * list ending with the all-contacts group.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ListUtils
import com.prilelia.desktop.foundation.ObservableResultList
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import java.util.Collections

class ContactGroupCache(
    private val contactDatabaseObjectsCache: EntityStore<ContactGroup>,
    private val programSettings: ViewContext
) : EntityStore<ContactGroup> {
    // The displayed groups are rebuilt whenever the underlying group list changes
    private val lazyGroups = lazy {
        // Starts empty; the rebuild two lines below fills it before the lazy value is handed out.
        val wrapper = ObservableListWrapper<ContactGroup>(ArrayList())
        // A contact sync changes the groups on its own thread; the displayed list changes on the FX thread.
        items.addListener(ListChangeListener<ContactGroup> { DialogUtils.runOnFxThread { rebuildGroupList(getObservableContactGroups()) } })
        rebuildGroupList(wrapper)
        wrapper
    }

    override val items: ObservableEntityList<ContactGroup> get() {

        // Built anew on every access from the store's groups followed by the all-contacts group.
        // Callers see that group in the list although it is never saved to the store.
        val returnList = ObservableResultList<ContactGroup>(false).apply { addSourceList(contactDatabaseObjectsCache.items) }

        // Kontaktgruppe für alle Kontakte anhängen
        returnList.addSourceList(
            ObservableListWrapper(Collections.singletonList(ContactRepository.getInstance()!!.allContactsGroup))
        )


        return returnList
    }

    fun getObservableContactGroups(): ObservableList<ContactGroup> {
        return lazyGroups.value
    }

    /**
     * Queues the rebuild on the FX thread and returns immediately; if nothing has requested the
     * display list yet, this call creates it.
     */
    fun scheduleRefresh() {
        Platform.runLater {
            rebuildGroupList(getObservableContactGroups())
        }
    }

    private fun rebuildGroupList(list: ObservableList<ContactGroup>) {
        // A group is kept only when its account exists and syncs contacts. Example: a group whose
        // fkAccount names no account, or an account with isSyncContacts false, is dropped.
        val groups = items.filter {
            val account = programSettings.settings.getAccount(it.fkAccount)
            // this means the ContactGroup may not be displayed
            if (account==null || !account.isSyncContacts) {
                return@filter false
            }

            // For Google accounts, system groups are narrowed to the two names in
            // SystemContactGroups. Example: a system group "contactGroups/starred" stays, while a
            // system group with any other identifier is hidden. Non-system groups of the same
            // account stay.
            if (account.accountType==Account.AccountType.GOOGLE_CALENDAR &&
                it.systemGroup=="SYSTEM_CONTACT_GROUP") {
                return@filter SystemContactGroups.getSystemGroupResourceNames().contains(it.identifier)
            } else {
                return@filter true
            }
        }.toMutableList()

        // Kontaktgruppe für alle Kontakte anhängen
        groups.add(ContactRepository.getInstance()!!.allContactsGroup)

        // The same display list object is reused on every rebuild; ListUtils.updateList receives
        // it together with the newly filtered groups.
        ListUtils.updateList(list, groups)
    }

    fun findContactGroup(i: Int): ContactGroup? {
        return contactDatabaseObjectsCache.findByPk(i)
    }

    /**
     * save delegates here, so both names reach the wrapped store's save.
     */
    fun addContactGroup(obj: ContactGroup) {
        contactDatabaseObjectsCache.save(obj)
    }

    override fun saveAll(objects: List<out ContactGroup>) {
        contactDatabaseObjectsCache.saveAll(objects)
    }

    override fun save(entity: ContactGroup) {
        addContactGroup(entity)
    }

    /**
     * Same lookup as findContactGroup, which reads from the wrapped store and never sees the
     * all-contacts group.
     */
    override fun findByPk(pk: Int): ContactGroup? {
        return findContactGroup(pk)
    }
    override fun persist(entity: ContactGroup) {
        contactDatabaseObjectsCache.persist(entity)
    }

    /**
     * Removes the group from the stored groups, which deletes it with its memberships.
     */
    fun remove(group: ContactGroup) {
        contactDatabaseObjectsCache.items.remove(group)
    }
}
