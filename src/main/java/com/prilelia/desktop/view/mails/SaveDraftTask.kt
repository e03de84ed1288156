/*
 * Saves the composer's draft each time a java.util.Timer runs it, handing the save to
 * DialogUtils.execute.
 */
package com.prilelia.desktop.view.mails

import java.util.TimerTask

import com.prilelia.desktop.foundation.DialogUtils

class SaveDraftTask internal constructor(private val composerView: MailComposerView) : TimerTask() {
    override fun run() {
        DialogUtils.execute {
            saveDraft(composerView)
        }
    }
    companion object {

        private fun saveDraft(view: MailComposerView) {
            view.saveDraft()
        }
    }
}
