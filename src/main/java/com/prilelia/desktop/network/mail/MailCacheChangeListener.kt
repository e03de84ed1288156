/*
 * Reacts to any change in a cached entity list by handing a notification of the owning cache's
 * mailsChangedListener manager to DialogUtils.runLater; the change details themselves are ignored.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.DbEntity
import javafx.collections.ListChangeListener

class MailCacheChangeListener<T>(private val owner: MailChangeNotifyingCache<T>): ListChangeListener<T> where T : DbEntity {

    override fun onChanged(change: ListChangeListener.Change<out T>?) {
        owner.let {target ->
            DialogUtils.runLater {
                notifyOwner(target)
            }
        }

    }

    private fun notifyOwner(target: MailChangeNotifyingCache<T>) {
        target.mailsChangedListener.notifyListeners()
    }

}
