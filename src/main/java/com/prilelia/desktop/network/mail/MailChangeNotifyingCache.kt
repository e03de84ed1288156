/*
 * Wraps an EntityStore and delegates every lookup and write to it, adding change notification on
 * top. The init block registers a MailCacheChangeListener on the wrapped items, and save also
 * schedules a notification of its own. Both paths end in mailsChangedListener.notifyListeners, run
 * through DialogUtils.runLater.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ChangeListenerManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList

class MailChangeNotifyingCache<T>(private val cache: EntityStore<T>, val mailsChangedListener: ChangeListenerManager) : EntityStore<T> where T:DbEntity {

    override val items: ObservableEntityList<T>
        get() = cache.items

    override fun findByPk(pk: Int): T? {
        return cache.findByPk(pk)
    }

    override fun save(item: T) {
        cache.save(item)
        DialogUtils.runLater {
            notifyChanged(this)
        }
    }

    override fun persist(item: T) {
        return cache.save(item)
    }

    private fun notifyChanged(target: MailChangeNotifyingCache<T>) {
        target.mailsChangedListener.notifyListeners()
    }

    init {
        // Registers during construction, so list changes are reported from then on; the listener
        // keeps this wrapper as its owner.
        cache.items.addListener(MailCacheChangeListener(this))
    }

    override fun saveAll(mailsToSave: List<T>) {
        return cache.saveAll(mailsToSave)
    }

}
