/*
 * Holds one watched folder: its label, its account and the listener registered for it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

class MonitoredFolder(
        val mailLabel: MailLabel,
        val mailAccount: MailAccount,
        val watcherInterface: MailFolderListener)
