/*
 * Builds a JavaFX context menu of actions on a set of selected mail messages and carries those
 * actions out against MailManager's shared store. buildMenu assembles the items once, and their
 * handlers call the helpers below, which edit messages, snooze entries or label links in
 * MailManager.store. Some helpers then fire change listeners so views refresh. Server-side work,
 * such as flag updates, folder moves and account syncs, is handed to MailManager.executor. The
 * optional callback is told when a permanent delete finishes and when a folder move is started.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSnooze
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URLEncoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.ArrayList
import java.util.Date
import java.util.logging.Logger
import javafx.collections.ObservableList
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.DatePicker
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.Spinner
import javafx.scene.layout.HBox
import javafx.stage.Window

/**
 * Acts on a fixed list of messages: programSettings supplies the resource bundle for item texts,
 * window owns the dialogs, label (when present) enables re-downloading, and callback is optional.
 */
class MailContextMenu(private val programSettings: ViewContext, private val selectedEmails: List<MailMessage>, private val window: Window, private val label: MailLabel?, private val callback: MailActionListener? = null) {

    /**
     * Returns an empty menu for an empty selection. Otherwise it adds groups in a fixed order
     * separated by SeparatorMenuItems. Snooze state is read now, so the cancel item reflects the
     * state at the moment the menu opens.
     */
    fun buildMenu(): ContextMenu {
        val menu = ContextMenu()

        if (selectedEmails.isEmpty()) {
            return menu
        }

        val bundle = programSettings.bundle

        val snoozeMenu = Menu(bundle.getString("mail_snooze"))
        // Each preset time is computed by its supplier when the item is clicked, not when the menu
        // is built; for example, "tomorrow" becomes the next day at 09:00 local time.
        addSnoozeItem(snoozeMenu, bundle.getString("mail_snooze_hour")) { LocalDateTime.now().plusHours(1) }
        addSnoozeItem(snoozeMenu, bundle.getString("mail_snooze_tomorrow")) { LocalDate.now().plusDays(1).atTime(9, 0) }
        addSnoozeItem(snoozeMenu, bundle.getString("mail_snooze_week")) { LocalDate.now().plusWeeks(1).atTime(9, 0) }
        snoozeMenu.items += MenuItem(bundle.getString("mail_snooze_custom")).apply {
            onAction = EventHandler {
                val dialog = Dialog<ButtonType>()
                dialog.initOwner(window)
                dialog.title = bundle.getString("mail_snooze_custom")

                // The custom dialog defaults to tomorrow at 09:00, and the spinners limit hours to
                // 0–23 and minutes to 0–59.
                val date = DatePicker(LocalDate.now().plusDays(1))
                val hour = Spinner<Int>(0, 23, 9).apply { isEditable = true; prefWidth = 75.0 }
                val minute = Spinner<Int>(0, 59, 0).apply { isEditable = true; prefWidth = 75.0 }

                dialog.dialogPane.content = HBox(8.0, date, hour, Label(":"), minute)
                dialog.dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)

                val okButton = dialog.dialogPane.lookupButton(ButtonType.OK)
                // Registered as an event filter, so SnoozeConfirmHandler sees the OK action before
                // the dialog's own handling closes it.
                okButton.addEventFilter(ActionEvent.ACTION, SnoozeConfirmHandler<ActionEvent>(date, hour, minute, dialog, bundle))

                val result = dialog.showAndWait().orElse(ButtonType.CANCEL)
                if (result == ButtonType.OK) {
                    // Reads the spinners' editor text rather than their values, so a number typed
                    // but not yet committed is still used. It is then interpreted in the system
                    // default zone.
                    val datetime = date.value.atTime(hour.editor.text.toInt(), minute.editor.text.toInt())
                    setSnooze(Date.from(datetime.atZone(ZoneId.systemDefault()).toInstant()))
                }
            }
        }
        menu.items += snoozeMenu

        // True if any selected message has a snooze entry whose untilDate is still in the future;
        // expired entries don't count.
        val hasSnooze = selectedEmails.any { msg ->
            MailManager.store.snoozes.items.any { it.fkMailMessage == msg.pk && it.untilDate.after(Date()) }
        }
        if (hasSnooze) {
            val cancelItem = MenuItem(bundle.getString("mail_snooze_cancel"))
            cancelItem.onAction = EventHandler {
                setSnooze(null)
            }
            menu.items += cancelItem
        }

        menu.items += SeparatorMenuItem()

        // Only offered when a label is being viewed, because each message is reloaded from IMAP
        // against that label.
        if (label != null) {
            menu.items += MenuItem(programSettings.bundle.getString("redownload")).apply {
                onAction = EventHandler {
                    for (m in selectedEmails) {
                        val imapmsg = MailManager.getImapMessage(m)
                        val acc = MailManager.store.accounts.findByPk(m.fkMailAccount)
                        MailManager.reloadImapMessage(acc!!, imapmsg, true, true, true, label!!)
                    }
                }
            }
        }

        menu.items += SeparatorMenuItem()
        menu.items += MenuItem(programSettings.bundle.getString("markread")).apply {
            onAction = EventHandler { setRead(true) }
        }
        menu.items += MenuItem(programSettings.bundle.getString("markunread")).apply {
            onAction = EventHandler { setRead(false) }
        }

        menu.items += SeparatorMenuItem()
        menu.items += MenuItem(programSettings.bundle.getString("markflagged")).apply {
            onAction = EventHandler { setFlagged(true) }
        }
        menu.items += MenuItem(programSettings.bundle.getString("markunflagged")).apply {
            onAction = EventHandler { setFlagged(false) }
        }

        menu.items += SeparatorMenuItem()
        // Only the first selected message's account decides whether the Google label item appears;
        // the other messages' accounts are not checked.
        val acc = MailManager.store.accounts.findByPk(selectedEmails.first().fkMailAccount)
        if (acc?.accountType == MailAccount.MailAccountType.GOOGLE_IMAP || acc?.accountType == MailAccount.MailAccountType.GOOGLE) {
            menu.items += MenuItem(programSettings.bundle.getString("addremovelabels")).apply {
                onAction = EventHandler {
                    MailLabelUtils.showLabelContextMenu(window, programSettings, selectedEmails)
                }
            }
        }

        menu.items += MenuItem(programSettings.bundle.getString("movetofolder")).apply {
            onAction = EventHandler {
                // Copies the selection, and the folder list comes from the first message's
                // account; the chosen index is passed to onLabelSelected.
                val l = ArrayList(selectedEmails)
                if (l.isNotEmpty()) {
                    val folders = MailManager.store.labels.labelsByAccount(l[0].fkMailAccount)
                    DialogUtils.showChoiceDialog(ChoiceCallback { i: Int -> onLabelSelected(folders, l, i) }, null, window, window, *folders.map { it.name }.toTypedArray())
                }
            }
        }

        menu.items += SeparatorMenuItem()

        menu.items += MenuItem(programSettings.bundle.getString("trash")).apply {
            onAction = EventHandler {
                trash()
            }
        }
        menu.items += MenuItem(programSettings.bundle.getString("delete")).apply {
            onAction = EventHandler {
                delete()
            }
        }

        menu.items += SeparatorMenuItem()

        menu.items += MenuItem(programSettings.bundle.getString("copylink")).apply {
            onAction = EventHandler {
                if (selectedEmails.isNotEmpty()) {
                    val msg = selectedEmails[0]
                    // Uses only the first selected message, and URL-encodes its messageId as UTF-8
                    // so characters such as '<', '>' and '@' are escaped in the query string.
                    val code = URLEncoder.encode(msg.messageId, "UTF-8")
                    val url = "https://www.mailapp.example/desktop/api/view.php?id=$code"
                    DialogUtils.copyToClipboard(url)
                }
            }
        }

        menu.items += SeparatorMenuItem()

        // Has no handler; choosing it only closes the menu.
        menu.items += MenuItem(programSettings.bundle.getString("cancel"))

        return menu
    }

    /**
     * Wraps a time supplier into a snooze item. The local time is converted through the system
     * default zone into a Date when the item is clicked.
     */
    private fun addSnoozeItem(menu: Menu, label: String, timeSupplier: () -> LocalDateTime) {
        val item = MenuItem(label)
        item.onAction = EventHandler {
            val dateTime = timeSupplier()
            setSnooze(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()))
        }
        menu.items += item
    }

    /**
     * With null, the first entry matching each message's pk is removed from the snooze list's
     * items. Otherwise, that entry, or a new MailSnooze tied to msg.pk, gets the new date and is
     * saved. The selection is iterated over a snapshot copy.
     */
    private fun setSnooze(untilDate: Date?) {
        val snoozeList = MailManager.store.snoozes
        for (msg in selectedEmails.toList()) {
            val existing = snoozeList.items.find { it.fkMailMessage == msg.pk }
            if (untilDate == null) {
                if (existing != null) {
                    snoozeList.items.remove(existing)
                }
            } else {
                val snooze = existing ?: MailSnooze().also { it.fkMailMessage = msg.pk }
                snooze.untilDate = untilDate
                snoozeList.save(snooze)
            }
        }
    }

    private fun setRead(read: Boolean) {
        MailManager.markSeen(selectedEmails, read)
    }

    /**
     * The local state is changed first: each message is saved and its FLAGS listeners fire
     * immediately. A single executor task then pushes the flag for every message to the server.
     */
    private fun setFlagged(withFlag: Boolean) {
        for (m in selectedEmails) {
            m.flagged = withFlag
            MailManager.store.messages.save(m)
            m.fireChangedListener(MailMessage.ChangeType.FLAGS)
        }
        MailManager.executor.submit {
            for (m in selectedEmails) {
                MailManager.updateFlaggedFlag(m, withFlag)
            }
        }
    }

    /**
     * Moves the selection to trash with an empty completion, so the callback is not notified.
     */
    fun trash() {
        MailManager.deleteMessages(selectedEmails, programSettings, window) {
            // Nothing
        }
    }

    /**
     * Permanently deletes the selection; callback.onFirstAction runs in the completion passed to
     * MailManager.
     */
    fun delete() {
        MailManager.deleteMessagesPermanently(selectedEmails, programSettings, window) {
            callback?.onFirstAction()
        }
    }

    /**
     * Moves messages to folders[i] by rewriting label links. All of the work runs on the executor,
     * but onSecondAction is called straight away on the caller's thread, before the move
     * completes.
     */
    private fun onLabelSelected(folders: ObservableList<MailLabel>, l: java.util.ArrayList<MailMessage>, i: Int) {
        MailManager.executor.submit {
            val label = folders[i]
            // Links to the account's "All" label are kept during a move; findOrCreateLabel may
            // return null, in which case no label is spared.
            val allLabel = MailManager.store.labels.findOrCreateLabel(l[0].fkMailAccount, "All", false, true)

            for (m in l) {
                val others = ArrayList(MailManager.store.labelLinks.getLinks(m.pk))

                var modified = false

                // Make sure we have the label
                Logger.getGlobal().info("Move to folder")
                var labelFound = false
                // For example, a message in Inbox and All that is moved to Archive has its Inbox
                // link marked deleted and needsUpload, keeps its All link and gains a new Archive
                // link. Links whose label no longer exists are left untouched.
                for (ml in others) {
                    if (ml.fkMailLabel == label.pk) {
                        labelFound = true
                    } else {
                        val lbl = MailManager.store.labels.findByPk(ml.fkMailLabel)
                        if (lbl != null && (allLabel == null || lbl.pk != allLabel.pk)) {
                            ml.deleted = true
                            ml.needsUpload = true
                            MailManager.store.labelLinks.saveLink(ml)
                            modified = true
                            Logger.getGlobal().info("Removing label ${MailManager.store.labels.findByPk(ml.fkMailLabel)}")
                        }
                    }
                }
                if (!labelFound) {
                    // The new link is created with MailLabelToMessage._UNKNOWN_UID as its UID and
                    // is marked for upload.
                    val newLink = MailLabelToMessage(m.fkMailAccount, label.pk, m.pk, MailLabelToMessage._UNKNOWN_UID).apply {
                        needsUpload = true
                    }
                    MailManager.store.labelLinks.saveLink(newLink)
                    modified = true
                    Logger.getGlobal().info("Adding label ${MailManager.store.labels.findByPk(newLink.fkMailLabel)}")
                }

                // The message is saved, marked needsUpload and announced with LABELS only when at
                // least one link was added or removed.
                if (modified) {
                    m.needsUpload = true
                    MailManager.store.messages.save(m)
                    m.fireChangedListener(MailMessage.ChangeType.LABELS)
                }
            }
            // The sync is queued as a separate task after all messages are processed, and it
            // covers only the first message's account.
            MailManager.executor.submit {
                MailManager.syncAccounts(MailManager.store.accounts.findByPk(l[0].fkMailAccount))
            }
        }

        callback?.onSecondAction()
    }
}
