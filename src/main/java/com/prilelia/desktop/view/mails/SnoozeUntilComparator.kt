/*
 * Orders messages by ascending snooze end; a message with no snooze or no untilDate counts as 0
 * and so comes first.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSnooze

class SnoozeUntilComparator<T>(private val snoozes: Map<Int?, MailSnooze>) : Comparator<MailMessage> {

	override fun compare(o1: MailMessage, o2: MailMessage): Int {
		return ((snoozes[o1.pk]?.untilDate?.time ?: 0L)).compareTo((snoozes[o2.pk]?.untilDate?.time ?: 0L))
	}

}
