/*
 * An implementation names the folders one push subscription covers and receives each FolderEvent
 * from them through onFolderChanged.
 */
package com.prilelia.desktop.controller

import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * The folders one Exchange push listener watches, and what it does when one of them changes.
 */
interface PushExchangeConfiguration {
    fun getFolderIds(): MutableList<FolderId>

    fun onFolderChanged(folderEvent: FolderEvent)
}
