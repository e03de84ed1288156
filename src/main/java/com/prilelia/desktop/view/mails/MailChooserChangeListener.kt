/*
 * Reloads the chooser's mail list whenever the calendar filter reports a change.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.CalendarFilterListener

class MailChooserChangeListener(private val controller: MailChooserController) : CalendarFilterListener {

	override fun changed() {
		this.controller.updateMailList()
	}

}
