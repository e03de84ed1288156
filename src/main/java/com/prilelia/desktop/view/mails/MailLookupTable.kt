package com.prilelia.desktop.view.mails

/**
 * Access to the lookup table of the attachment list.
 */
object MailLookupTable {

    /**
     * The lazily created lookup map.
     */
    val labelMap: java.util.HashMap<String, Pair<String, List<String>>>
        get() = AttachmentListHandler.fileTypeMap
}
