/*
 * Sorts messages so the newest internal date comes first; because the arguments are swapped,
 * messages with a null date end up last.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage

class MailMessageDateComparator : Comparator<MailMessage> {
    override fun compare(o1: MailMessage, o2: MailMessage): Int {
        return compareValues(o2.internalDate, o1.internalDate)
    }

}
