/*
 * Walks a message list in slices of batchSize, asking the folder to fetch each slice with the
 * profile before pairing every message with its UID.
 */
package com.prilelia.desktop.network.imap

import javax.mail.FetchProfile
import javax.mail.Folder
import javax.mail.Message
import javax.mail.UIDFolder
import kotlin.math.min

/** Fetches the messages batch by batch while iterating. */
class FetchBatchIterator internal constructor(
    private val messages: List<Message>,
    private val batchSize: Int,
    private val folder: Folder,
    private val fetchProfile: FetchProfile,
) : Iterator<List<LoadedMessage>> {

    override fun next(): List<LoadedMessage> {
        // Example: 25 messages with a batch size of 10 give slices 0-10, 10-20 and 20-25; min
        // keeps the last slice inside the list.
        val newMessages = messages.subList(offset, min(messages.size, offset + batchSize))
        folder.fetch(newMessages.toTypedArray(), fetchProfile)
        // Folders that are not UIDFolders yield a null UID for every message.
        val uidFolder = folder as? UIDFolder
        val loadedMessages = newMessages.map { LoadedMessage(it, uidFolder?.getUID(it)) }
        offset += batchSize
        return loadedMessages
    }

    private var offset = 0

    override fun hasNext(): Boolean {
        return offset < messages.size
    }
}
