/*
 * Tells a change in folder message counts apart from a change in message flags.
 */
package com.prilelia.desktop.view.mails

enum class MailFolderChangeType {
    MESSAGE_COUNT,
    MESSAGE_FLAGS
}
