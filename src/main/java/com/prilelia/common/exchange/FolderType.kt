package com.prilelia.common.exchange

/**
 * Folders the program names by a fixed identifier instead of a server id.
 */
enum class FolderType(val folderId: String) {
    /**
     * The default Tasks folder of the mailbox.
     */
    PRILELIA_EXCHANGE_TASKS("PRILELIA_EXCHANGE_TASKS")
}
