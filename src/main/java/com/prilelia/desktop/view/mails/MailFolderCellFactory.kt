/*
 * Supplies tree cells by creating a new FolderTreeCell bound to the same MailFolderTreeView on
 * each call, ignoring the tree view passed in.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.control.TreeCell
import javafx.scene.control.TreeView
import javafx.util.Callback

class MailFolderCellFactory(private val treeView: MailFolderTreeView)
    : Callback<TreeView<MailFolderItem>, TreeCell<MailFolderItem>> {
    override fun call(param: TreeView<MailFolderItem>?): TreeCell<MailFolderItem> {
        @Suppress("UNCHECKED_CAST")
        return FolderTreeCell(treeView) as TreeCell<MailFolderItem>
    }
}
