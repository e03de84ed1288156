/*
 * Reloads the chooser's mail list whenever the observed label changes; it ignores the old and new
 * values, so any change triggers a reload.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class MailChooserLabelListener(private val controller: MailChooserController) : ChangeListener<MailLabel> {

	override fun changed(observable: ObservableValue<out MailLabel>?, oldValue: MailLabel?, newValue: MailLabel?) {
		this.controller.updateMailList()
	}

}
