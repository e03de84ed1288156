/*
 * Adds, for a synced template, a setter for the stamp of its last change.
 */
package com.prilelia.desktop.network.calengooserver.templates

import com.prilelia.desktop.network.calengooserver.localsync.SyncItem

/**
 * A template that the local sync server exchanges; the change stamp tells which side changed it last.
 */
interface TemplateItem : SyncItem {
    fun setSyncChangeStamp(syncChangeStamp: Long)
}
