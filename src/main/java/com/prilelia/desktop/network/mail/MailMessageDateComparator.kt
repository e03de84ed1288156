/*
 * Orders mail messages by internalDate, falling back to mailDateAsDate when that is null;
 * compareValues sorts a null date before any non-null date.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.Comparator

class MailMessageDateComparator: Comparator<MailMessage> {
    override fun compare(first: MailMessage, second: MailMessage): Int {
        val v0 = first.internalDate ?:first.mailDateAsDate
        val v1 = second.internalDate ?:second.mailDateAsDate
        return compareValues(v0, v1)
    }

}
