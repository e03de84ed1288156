/*
 * Maps a list merge of checklist items onto Graph API calls for one task in one task list; every
 * call needs the list's identifier and the task.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.common.exchange.json.GraphToDoTask
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.GTasksList
import org.apache.commons.lang.StringUtils

/**
 * Uploads the checklist items of a task: the local items are merged into those on the server.
 */
class ChecklistSyncCallback(private val api: ExchangeGraphAPI, private val list: GTasksList, private val task: GraphToDoTask)
    : SyncCallback<GraphCheckListItem, GraphCheckListItem> {

    override fun add(received: GraphCheckListItem) {
        // The id the server assigns is written back into the item, so that the item matches on a
        // later merge.
        received.id = api.createChecklistItem(list.identifier, task, received).id
    }

    override fun update(received: GraphCheckListItem, inDb: GraphCheckListItem) {
        // Sent only when the name or the checked state differs.
        if (!StringUtils.equals(received.displayName, inDb.displayName) || received.isChecked != inDb.isChecked) {
            api.updateChecklistItem(list.identifier, task, received)
        }
    }

    override fun delete(inDb: GraphCheckListItem) {
        // Both the task and the item must have ids here.
        api.deleteChecklistItem(list.identifier, task.id!!, inDb.id!!)
    }

    override fun matches(received: GraphCheckListItem, inDb: GraphCheckListItem): Boolean {
        // Items without an id were never uploaded and match nothing, so they are always added.
        return received.id != null && received.id == inDb.id
    }
}
