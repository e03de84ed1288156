/*
 * Builds and shows a context menu for the mail folder tree, based on the tree item currently
 * selected rather than the one under the cursor. An account node gets add-folder and settings
 * entries, plus a shared-mailboxes entry for EXCHANGE accounts. A label node gets edit and delete
 * entries, and an add-folder entry when its folderType bit allows. Each entry calls the matching
 * MailFolderTreeView method, and the private helpers only adapt menu actions to those calls.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent

    @Suppress("UNUSED_PARAMETER")
    internal class FolderContextMenuHandler<T: Event>(private val treeView: MailFolderTreeView, private val resourceBundle: ResourceBundle): EventHandler<T> {

        // Account
        private fun onAddFolderForAccount(view: MailFolderTreeView, account: MailAccount, it: ActionEvent) = view.addFolder(account)
        private fun onAccountSettings(view: MailFolderTreeView, account: MailAccount, it: ActionEvent) = view.onSettings(account)

        // Folder
        private fun onAddFolderForLabel(view: MailFolderTreeView, label: MailLabel, it: ActionEvent) {
            // The label's owning account is looked up by fkMailAccount in the store and must
            // exist, or the !! throws.
            view.onAddFolderTo(MailManager.store.accounts.findByPk(label.fkMailAccount)!!, label)
        }
        private fun onEditLabel(view: MailFolderTreeView, label: MailLabel, it: ActionEvent) = view.onEditLabel(label)
        private fun onDeleteLabel(view: MailFolderTreeView, label: MailLabel, it: ActionEvent) = view.onDeleteLabel(label)

        override fun handle(event: T) {
            // Registered only for context-menu requests; any other event type would fail this
            // cast.
            val event2 = event as ContextMenuEvent
            val view = this.treeView
            val resourceBundle = this.resourceBundle
            // The menu is built for the selected item, so a tree item must be selected when the
            // menu is requested.
            val treeItem = view.treeViewMailFolders.selectionModel.selectedItem
            (treeItem.value as MailFolderItem).account?.let { account ->
                val menuItems = arrayOf(
                        MenuItem(resourceBundle.getString("addfolder")).also {
                            it.setOnAction { this.onAddFolderForAccount(view, account, it) }
                        },
                        MenuItem(resourceBundle.getString("settings")).also {
                            it.setOnAction { this.onAccountSettings(view, account, it) }
                        },
                        MenuItem(resourceBundle.getString("sharedmailboxes")).also {
                            it.setOnAction { view.onSharedMailboxes(account) }
                            // The shared-mailboxes entry is always created but is shown only for
                            // EXCHANGE accounts.
                            it.isVisible = account.accountType == MailAccount.MailAccountType.EXCHANGE
                        },

                        SeparatorMenuItem(),
                        MenuItem(resourceBundle.getString("cancel"))

                )
                // The "cancel" item has no action; clicking it just lets the menu close.
                val popupMenu = ContextMenu(*menuItems)
                // Screen coordinates from the event place the popup where the user clicked.
                popupMenu.show(view.treeViewMailFolders, event2.screenX, event2.screenY)
            }

            (treeItem.value as MailFolderItem).label?.let { label ->
                val menuItems = mutableListOf<MenuItem>()

                // Only labels with bit value 2 set in folderType get the add-folder entry and its
                // separator. For example, folderType 3 qualifies and folderType 1 does not.
                if ( (label.folderType and 2) != 0 ) {
                    menuItems.addAll(listOf(
                            MenuItem(resourceBundle.getString("addfolder")).also { it.setOnAction { this.onAddFolderForLabel(view, label, it) } },
                            SeparatorMenuItem()
                    ))
                }

                // Edit, delete and cancel are added for every label, after the optional add-folder
                // block.
                menuItems.addAll(listOf(
                        MenuItem(resourceBundle.getString("edit")).also { it.setOnAction { this.onEditLabel(view, label, it) } },
                        SeparatorMenuItem(),
                        MenuItem(resourceBundle.getString("delete")).also { it.setOnAction { this.onDeleteLabel(view, label, it) } },
                        SeparatorMenuItem(),
                        MenuItem(resourceBundle.getString("cancel"))
                ))
                val popupMenu = ContextMenu(*menuItems.toTypedArray())
                popupMenu.show(view.treeViewMailFolders, event2.screenX, event2.screenY)
            }
        }
    }
