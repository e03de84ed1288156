/*
 * Lets a message list be iterated in batches of loaded messages, where each iteration walks the
 * list again through a new FetchBatchIterator.
 */
package com.prilelia.desktop.network.imap

import javax.mail.FetchProfile
import javax.mail.Folder
import javax.mail.Message

/**
 * Fetches a list of messages in batches.
 */
class FetchBatchIterable(
    private val messages: List<Message>,
    batchSize: Int,
    private val folder: Folder,
    private val fetchProfile: FetchProfile
) : Iterable<List<LoadedMessage>> {

    private val batchSize = batchSize

    /**
     * Each call starts again at offset zero, so iterating twice fetches the messages twice.
     */
    override fun iterator(): Iterator<List<LoadedMessage>> {
        return FetchBatchIterator(messages, batchSize, folder, fetchProfile)
    }
}
