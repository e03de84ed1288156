/*
 * Orders MailMessage elements newest first by comparing internalDate with the arguments swapped.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

class InternalDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        var compare = compareValues((o2 as MailMessage).internalDate, (o1 as MailMessage).internalDate)
        return compare
    }
}
