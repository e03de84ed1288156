/*
 * Shows one expanded row per mail account with its visible labels nested beneath it by their path
 * names. The tree is rebuilt whenever the store sends a change or its label list changes.
 * Selecting a label row passes that label to the most recently created mail list, if one is still
 * alive. Adding, renaming and deleting ask for a name or a confirmation, run the server call
 * through runOnServer and then rebuild the tree. Dropping mails on a label assigns that label to
 * the dropped mails that belong to the label's account.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.ExchangeSharedMailFolders
import com.prilelia.desktop.foundation.CalendarFilterListener
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.DragItemList
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.TextInputDialog
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.DragEvent
import javafx.scene.layout.AnchorPane
import org.apache.commons.lang.StringUtils

/**
 * The mail folder module: each account with its folders (labels), nested by their path, with the
 * unread and total counts. Choosing a folder shows it in the mail list; the context menu adds,
 * renames and deletes folders; mails dropped on a folder are moved there. Hidden labels are left
 * out.
 */
class MailFolderTreeView(context: ViewContext, baseSettings: BaseSettings?, private val settingsString: String?) :
        ModuleBasePane(context, baseSettings) {

    /**
     * The root is an empty item that stays hidden, so the account rows form the top level; rebuild
     * only replaces the root's children.
     */
    val treeViewMailFolders = TreeView<MailFolderItem>(TreeItem())

    private val storeListener = CalendarFilterListener { DialogUtils.runOnFxThread { rebuild() } }

    init {
        treeViewMailFolders.isShowRoot = false
        treeViewMailFolders.cellFactory = MailFolderCellFactory(this)
        treeViewMailFolders.setOnContextMenuRequested(FolderContextMenuHandler<ContextMenuEvent>(this, programSettings.bundle))
        // Account rows carry no label, so selecting one leaves the mail list unchanged.
        treeViewMailFolders.selectionModel.selectedItemProperty().addListener { _, _, item ->
            item?.value?.label?.let { showLabel(it) }
        }
        // Anchoring all four sides at zero makes the tree fill the pane.
        AnchorPane.setTopAnchor(treeViewMailFolders, 0.0)
        AnchorPane.setRightAnchor(treeViewMailFolders, 0.0)
        AnchorPane.setBottomAnchor(treeViewMailFolders, 0.0)
        AnchorPane.setLeftAnchor(treeViewMailFolders, 0.0)
        children.add(treeViewMailFolders)
        MailManager.store.changeNotifier.addListener(storeListener)
        MailManager.store.labels.items.addListener(javafx.collections.ListChangeListener { DialogUtils.runOnFxThread { rebuild() } })
        // Fills the tree once at construction; after that, rebuilds come from the two listeners
        // registered above.
        rebuild()
    }

    /** Builds the tree again from the accounts and their visible labels. */
    fun rebuild() {
        // The items are recreated below, so the earlier selection is kept as its label and found
        // again by pk.
        val selected = treeViewMailFolders.selectionModel.selectedItem?.value?.label
        val root = treeViewMailFolders.root
        root.children.clear()
        // Iterating a copy keeps the loop unaffected by changes to the account list while it runs.
        for (account in ArrayList(MailManager.store.accounts.items)) {
            val accountItem = TreeItem(MailFolderItem(null, account))
            accountItem.isExpanded = true
            val byName = HashMap<String, TreeItem<MailFolderItem>>()
            // Sorting by name puts a parent before its children, because a name sorts ahead of any
            // longer name it begins, so the parent's item is already in byName when a child looks
            // for it.
            val labels = MailManager.store.labels.labelsByAccount(account.pk).filter { !it.hidden }.sortedBy { it.name ?: "" }
            for (label in labels) {
                val item = TreeItem(MailFolderItem(label, null))
                byName[label.name ?: ""] = item
                val separator = label.pathSeparator ?: "/"
                // The parent is the name up to the last separator, e.g. "Inbox/Work/Done" gives
                // "Inbox/Work", and a name without the separator has no parent; a label whose
                // parent is hidden or absent goes directly under the account.
                val parentName = if (StringUtils.contains(label.name, separator)) StringUtils.substringBeforeLast(label.name, separator) else null
                (parentName?.let { byName[it] } ?: accountItem).children.add(item)
                if (label.pk == selected?.pk) {
                    treeViewMailFolders.selectionModel.select(item)
                }
            }
            root.children.add(accountItem)
        }
    }

    /** Shows the label's mails in the mail list. */
    private fun showLabel(label: MailLabel) {
        // active is null when no mail list exists or it has been collected, and then nothing is
        // selected.
        MailListView.active?.comboLabel?.selectionModel?.select(label)
    }

    fun addFolder(account: MailAccount) {
        // askName returns null on cancel or a blank entry, so no folder is created in that case.
        askName("", programSettings.bundle.getString("addfolder"))?.let { createFolder(it, account) }
    }

    fun onAddFolderTo(account: MailAccount, parent: MailLabel) {
        askName("", programSettings.bundle.getString("addfolder"))?.let {
            // The new name is the parent's full name, its separator ("/" when it has none) and the
            // entry, e.g. parent "Inbox" with separator "." and entry "Work" gives "Inbox.Work".
            createFolder(parent.name + (parent.pathSeparator ?: "/") + it, account)
        }
    }

    fun onEditLabel(label: MailLabel) {
        // The dialog starts with the label's full path name, and the trimmed result replaces that
        // whole name.
        askName(label.name ?: "", programSettings.bundle.getString("edit"))?.let { renameFolder(label, it) }
    }

    fun onDeleteLabel(label: MailLabel) {
        // The {0} placeholder in the bundle text is filled with the label name, and deleteFolder
        // is the action handed to the confirmation.
        DialogUtils.showConfirmation(programSettings.bundle.getString("reallydeletefolder").replace("{0}", label.name ?: ""),
                "delete", programSettings.bundle, null, Runnable { deleteFolder(label) })
    }

    fun onSettings(account: MailAccount) {
        MailComposeLauncher.openAccountSettings(account, programSettings)
    }

    /** The shared mailboxes of an Exchange account. */
    fun onSharedMailboxes(account: MailAccount) {
        DialogUtils.openDialog(programSettings.bundle.getString("sharedmailboxes"), "/com/prilelia/desktop/controller/exchangesharedmailfolders.fxml",
                programSettings, { controller: ExchangeSharedMailFolders -> controller.account = account }, false)
    }

    /** Creates the folder on the server and in the store. */
    fun createFolder(name: String, account: MailAccount) {
        runOnServer { MailManager.addFolder(name, account) }
    }

    fun renameFolder(label: MailLabel, name: String) {
        runOnServer { MailManager.renameLabel(label, name) }
    }

    fun deleteFolder(label: MailLabel) {
        runOnServer { MailManager.deleteLabel(label) }
    }

    private fun runOnServer(work: () -> Unit) {
        // The work and the rebuild both run inside the block given to DialogUtils.execute. A
        // failure is printed and shown as an error dialog on the FX thread, and the tree is
        // rebuilt on the FX thread whether or not the work failed.
        DialogUtils.execute {
            try {
                work()
            } catch (e: Exception) {
                e.printStackTrace()
                DialogUtils.runOnFxThread { DialogUtils.showError(e) }
            }
            DialogUtils.runOnFxThread { rebuild() }
        }
    }

    private fun askName(initial: String, title: String): String? {
        val dialog = TextInputDialog(initial)
        dialog.title = title
        dialog.headerText = null
        scene?.window?.let { dialog.initOwner(it) }
        // Trims the entry and turns a cancelled dialog or an empty result into null, e.g. "  Work
        // " becomes "Work" and "   " becomes null.
        return dialog.showAndWait().orElse(null)?.trim()?.ifEmpty { null }
    }

    /** Mails dropped on a folder are moved into it. */
    fun onDropped(event: DragEvent, item: MailFolderItem?) {
        // Drops on an account row or on empty space are ignored, and so are drags that did not
        // carry a DragItemList.
        val label = item?.label ?: return
        val messages = (DragDropContainer.current as? DragItemList)?.messages ?: return
        // Only mails of the label's account are moved, since a label belongs to one account; the
        // drop counts as completed only when at least one such mail was dropped.
        val sameAccount = messages.filter { it.fkMailAccount == label.fkMailAccount }
        if (sameAccount.isNotEmpty()) {
            MailManager.assignLabel(sameAccount, label, false)
            event.isDropCompleted = true
        }
    }

    /**
     * Returns the constructor's settings string unchanged.
     */
    override fun getSettingsString(): String? = settingsString

    override fun getNodeName(viewContext: ViewContext): String = viewContext.bundle.getString("emailfolders")

    override fun getXMLFilename(): String? = null
}
