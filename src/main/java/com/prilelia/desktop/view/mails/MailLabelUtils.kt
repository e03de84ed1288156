package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.collections.ObservableList
import javafx.stage.Window
import javax.mail.MessagingException

/**
 * Label chooser helpers.
 */
object MailLabelUtils {

    /**
     * Show the label chooser for the given mails.
     */
    fun showLabelContextMenu(
        window: Window,
        programSettings: ViewContext,
        mails: List<MailMessage>
    ) {
        // An empty list shows no chooser.
        if (mails.isEmpty()) {
            return
        }

        // Choices come only from the first mail's account; other mails are matched by label name
        // later.
        val first = mails.first()
        // Labels of the first mail's account
        val folders: ObservableList<MailLabel> = MailManager.store.labels.labelsByAccount(
            first.fkMailAccount
        )

        // Names are passed in the same order as folders, so the chosen index maps straight back
        // into folders.
        DialogUtils.showChoiceDialog(
            ChoiceCallback { applyLabelToAll(folders, mails, it) },
            LabelCreator(programSettings, first),
            window,
            window,
            *folders.map { it.name }.toTypedArray()
        )
    }

    /**
     * Toggle the chosen label on all given mails.
     *
     * @param folders available labels
     * @param mails all message in scope.
     * @param chosenIndex the index of the chosen label in folders.
     */
    private fun applyLabelToAll(
        folders: ObservableList<MailLabel>,
        mails: List<MailMessage>,
        chosenIndex: Int
    ) {
        val label = folders[chosenIndex]
        val labelName = label.name

        // Mails whose account has no label with the chosen name are skipped.
        for (message in mails) {
            // Find the label with the same name in the message's account
            val labels: MutableList<MailLabel> = ArrayList(MailManager.store.labels.labelsByAccount(
                message.fkMailAccount
            ))

            val sourceLabel = labels.find {
                it.name == labelName
            }

            if (sourceLabel != null) {
                // Each message is its own reference to update, so every mail is saved and notified
                // separately.
                toggleLabel(message, sourceLabel, message)
            }
        }
    }

    /**
     * Toggle the label on the message.
     */
    internal fun toggleLabel(
        message: MailMessage,
        label: MailLabel,
        referenceToUpdate: MailMessage
    ) {
        // Look for the label among the mail's current labels
        var toggleLabel: MailLabel? = null
        // Labels are matched by name, not by pk.
        val labels = ArrayList<MailLabel>(MailManager.store.labelLinks.getLabels(message))
        for (labelI in labels) {
            val labelName = labelI.name

            if (labelName == label.name) {
                toggleLabel = labelI
                break
            }
        }

        // Present label: its link is marked deleted. Absent label: a new link is added. That makes
        // this a toggle.
        if (toggleLabel != null) {
            val possibleLink = MailManager.store.labelLinks.getLinks(message.pk).find {
                it.fkMailLabel == toggleLabel.pk
            }

            // Abort if there's nothing to do
            if (possibleLink != null) {
                // The link is flagged rather than removed, so the change is kept for upload.
                possibleLink.deleted = true
                possibleLink.needsUpload = true
                MailManager.store.labelLinks.saveLink(possibleLink)
            }
        } else {
            // A new link starts with _UNKNOWN_UID and is flagged for upload.
            val newLink = MailLabelToMessage(
                message.fkMailAccount,
                label.pk,
                message.pk,
                MailLabelToMessage._UNKNOWN_UID
            )
            newLink.needsUpload = true
            MailManager.store.labelLinks.saveLink(newLink)
        }

        // Update UI as well
        referenceToUpdate.needsUpload = true
        // The message is saved and flagged even when no link was found to change.
        MailManager.store.messages.save(referenceToUpdate)
        referenceToUpdate.fireChangedListener(MailMessage.ChangeType.LABELS)

        // One sync is queued per toggled message, so labeling ten mails queues ten syncs.
        MailManager.executor.submit { uploadLabels(message) }
    }

    /**
     * Enqueue upload.
     */
    private fun uploadLabels(message: MailMessage) {
        try {
            // Only MessagingException is shown to the user; other exceptions escape to the
            // executor.
            MailManager.syncAccounts(MailManager.store.accounts.findByPk(message.fkMailAccount))
        } catch (ex: MessagingException) {
            DialogUtils.showError("Mail Upload Label", ex);
        }
    }
}
