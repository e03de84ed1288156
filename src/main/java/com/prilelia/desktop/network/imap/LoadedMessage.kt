package com.prilelia.desktop.network.imap

import javax.mail.Message

/**
 * A message fetched from a folder, with its UID; the UID is null when the folder has none.
 */
data class LoadedMessage(val message: Message, val uid: Long?)
