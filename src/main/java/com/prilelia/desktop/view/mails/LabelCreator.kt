package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.CreateChoiceHandler
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.Node

/**
 * Shared label creation entry.
 */
class LabelCreator internal constructor(
    private val programSettings: ViewContext,
    private val mailMessage: MailMessage
) : CreateChoiceHandler {

    /**
     * Create prompt text.
     *
     * @param enteredText text entered by the user.
     * @return a string to be shown to the user.
     */
    override fun formatCreateLabelPrompt(enteredText: String?): String {
        // The bundle entry is a format string; the entered text is inserted into it, even when
        // null.
        return StringFormatter.format(programSettings.bundle.getString("pressreturncreate"), 
            enteredText)
    }

    /**
     * Create upon submit.
     * @param label entered by user.
     * @param view an attached control.
     */
    override fun createLabel(label: String, view: Node) {
        // Throws if the message's account is no longer in the store or is not a MailAccount.
        val account = MailManager.store.accounts.findByPk(mailMessage.fkMailAccount)!! as MailAccount
        // If no folder with this exact name is found afterwards, nothing is toggled, but the
        // window still closes.
        MailManager.addFolder(label, account)

        // Find the newly created folder
        ArrayList(MailManager.store.labels.labelsByAccount(mailMessage.fkMailAccount)).find { it.name == label }
            ?.let { folder ->
                MailLabelUtils.toggleLabel(mailMessage, folder, mailMessage)
            }

        // Hides the window holding the control, which closes the chooser.
        view.scene.window.hide()
    }
}
