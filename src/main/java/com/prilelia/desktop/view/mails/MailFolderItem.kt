/*
 * Pairs an optional mail label with an optional mail account for a folder tree entry.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

class MailFolderItem(val label: MailLabel?, val account: MailAccount?)
