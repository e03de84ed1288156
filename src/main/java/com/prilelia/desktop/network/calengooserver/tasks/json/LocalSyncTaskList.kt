/*
 * Maps a stored task list to its id, name and color for the phone.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

import com.prilelia.desktop.model.db.GTasksList

/**
 * A task list as the local sync server sends it to the phone app (JSON).
 */
class LocalSyncTaskList() {
    var id: String? = null
    var name: String? = null
    var color: Int = 0

    constructor(list: GTasksList) : this() {
        id = list.identifier
        name = list.name
        // The color is sent as stored, with no ARGB packing.
        color = list.color
    }
}
