/*
 * Answers the SyncCallback steps for task lists, matching server and stored lists by identifier
 * and writing changes through SyncContext and DatabaseAccess.
 */
package com.prilelia.common.exchange

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.network.SyncContext
import com.prilelia.desktop.persistency.DatabaseAccess
import org.apache.commons.lang.StringUtils

/**
 * Merges the task lists of the server into the stored lists of a sync: new server lists are
 * added, renamed ones take the server's name unless renamed here too, and lists the server no
 * longer has are removed with their tasks. Lists not yet created on the server stay.
 */
class ListSyncCallback(private val sync: SyncContext) : SyncCallback<GTasksList, GTasksList> {

    override fun add(received: GTasksList) {
        sync.insertTasksList(received)
    }

    override fun update(received: GTasksList, inDb: GTasksList) {
        // A local rename marked isModified wins over the server; equal names cause no save.
        if (!StringUtils.equals(received.name, inDb.name) && !inDb.isModified) {
            inDb.name = received.name
            DatabaseAccess.getInstance().save(inDb)
        }
    }

    override fun delete(inDb: GTasksList) {
        // Only lists with a server identifier are removed: from the sync's lists, as a row, and
        // with every task whose fkTasksList is the list's pk.
        if (!StringUtils.isBlank(inDb.identifier)) {
            sync.lists.remove(inDb)
            DatabaseAccess.getInstance().delete(inDb)
            DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask::class.java, inDb.pk.toString())
        }
    }

    override fun matches(received: GTasksList, inDb: GTasksList): Boolean {
        // StringUtils.equals also counts two null identifiers as equal.
        return StringUtils.equals(received.identifier, inDb.identifier)
    }
}
