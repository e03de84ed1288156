/*
 * ThreadStore wraps another EntityStore of MailThread and passes items, saveAll, findByPk, save
 * and persist straight to it without any caching of its own. It adds threadRefs, a ChangeNotifier
 * of ThreadRef that no code in this class publishes to, so any changes must be pushed by other
 * code.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ChangeNotifier
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList

class ThreadStore(private val threadCache: EntityStore<MailThread>) : EntityStore<MailThread> {
    val threadRefs = ChangeNotifier<ThreadRef>()

    override val items: ObservableEntityList<MailThread>
        get() = threadCache.items

    override fun saveAll(obj: List<MailThread>) {
        threadCache.saveAll(obj)
    }

    override fun findByPk(pk: Int): MailThread? = threadCache.findByPk(pk)

    override fun save(obj: MailThread) {
        threadCache.save(obj)
    }

    override fun persist(obj: MailThread) = threadCache.persist(obj)
}
