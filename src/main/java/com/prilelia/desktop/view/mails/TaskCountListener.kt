/*
 * Keeps the shared DialogUtils.taskCount in step with a Worker's state while the MailHtmlEditor is
 * disabled, and resets it to zero once the editor is enabled.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.concurrent.Worker.State.CANCELLED
import javafx.concurrent.Worker.State.FAILED
import javafx.concurrent.Worker.State.SCHEDULED
import javafx.concurrent.Worker.State.SUCCEEDED

class TaskCountListener(private val bridge: MailHtmlEditor) : ChangeListener<Worker.State> {
	override fun changed(ov: ObservableValue<out Worker.State>, old: Worker.State?, newState: Worker.State?) {
		if (!bridge.isEnabled) {
			if (newState == SCHEDULED) {
				DialogUtils.taskCount++
			}
			if (newState == SUCCEEDED || newState == CANCELLED || newState == FAILED) {
				// Stops the count going negative when a worker scheduled while the editor was
				// enabled later finishes.
				if (DialogUtils.taskCount > 0) {
					DialogUtils.taskCount--
				}
			}
		} else {
			DialogUtils.taskCount = 0
		}
	}
}
