/*
 * Sorts messages newest internal date first; compareValues ranks null below any date, so undated
 * messages come last in this reversed order.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

class MailInternalDateComparator<T> : Comparator<MailMessage> {

	override fun compare(o1: MailMessage, o2: MailMessage): Int {
		return compareValues(o2.internalDate, o1.internalDate)
	}

}
