/*
 * Forwards each change in a BaseEntityStore's items to the matching action, and skips all changes
 * while the store reloads. A replacement made by set reports both added and removed, and because
 * wasAdded is tested first, only addAction runs for it.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.DbEntity

import javafx.collections.ListChangeListener

class EntityListChangeListener<T : DbEntity>(
    private val owner: BaseEntityStore<T>
) : ListChangeListener<T> {

    override fun onChanged(c: ListChangeListener.Change<out T>) {
        if (owner.loading) {
            return
        }
        while (c.next()) {
            if (c.wasAdded()) {
                c.addedSubList?.forEach { added ->
                    owner.addAction(added)
                }
            } else if (c.wasRemoved()) {
                c.removed?.forEach { removed ->
                    owner.removeAction(removed)
                }
            } else if (c.wasUpdated()) {
                c.list.subList(c.from, c.to).forEach { updated ->
                    owner.updateAction(updated)
                }
            }
        }
    }

}
