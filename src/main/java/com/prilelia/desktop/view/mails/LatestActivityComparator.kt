/*
 * Sorts messages latest activity first, where activity is the later of the internal date and the
 * snooze untilDate, with a missing value counting as 0.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSnooze

class LatestActivityComparator<T>(private val snoozes: Map<Int?, MailSnooze>) : Comparator<MailMessage> {

	override fun compare(o1: MailMessage, o2: MailMessage): Int {
		// For example, a message dated 100 and snoozed until 500 comes before one dated 300 with
		// no snooze.
		return maxOf((o2.internalDate?.time ?: 0L), (snoozes[o2.pk]?.untilDate?.time ?: 0L)).compareTo(maxOf((o1.internalDate?.time ?: 0L), (snoozes[o1.pk]?.untilDate?.time ?: 0L)))
	}

}
