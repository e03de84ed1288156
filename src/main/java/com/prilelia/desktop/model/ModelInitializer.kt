/*
 * Reloads LabelCache and then ColorEntryCache, each through its shared instance.
 */
package com.prilelia.desktop.model

/**
 * Loads the model's caches (event labels, account colours) once the database is open.
 */
object ModelInitializer {
    @JvmStatic
    fun initialize() {
        LabelCache.getInstance().reload()
        ColorEntryCache.getInstance().reload()
    }
}
