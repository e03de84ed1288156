/*
 * Renders one row of the mail folder tree, either an account row or a label row. An account row
 * shows the account name in the account's colour. A label row shows the last path segment of the
 * label name, its unread/total counts and, when the row carries no account, an icon for special
 * folders. While a label is shown, the cell watches that label's total and unread properties
 * through one weak listener and refreshes the whole tree when either changes. Every update also
 * reinstalls the drag-and-drop handlers for the current item.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.scene.control.TreeCell
import javafx.scene.image.ImageView
import org.apache.commons.lang.StringUtils

class FolderTreeCell(private val treeView: MailFolderTreeView): TreeCell<MailFolderItem?>() {

    private var mailLabel: MailLabel? = null
    /**
     * Kept as a field so the weak wrapper below stays reachable for as long as the cell exists;
     * the label properties only hold it weakly, so they never keep a discarded cell alive.
     */
    private val messagesChangeListener = ChangeListener<Number> { observable, oldValue, newValue ->
        onLabelCountChanged(this, treeView, observable, oldValue, newValue)
    }
    private val weakMessagesChangeListener = WeakChangeListener(messagesChangeListener)

    private fun onLabelCountChanged(
        cell: FolderTreeCell,
        view: MailFolderTreeView,
        observable: ObservableValue<out Number>,
        oldValue: Number,
        newValue: Number
    ) {
        // Refreshes the entire tree view, not just this cell, and only while the cell is tracking
        // a label.
        if (cell.mailLabel != null) {
            view.treeViewMailFolders.refresh()
        }
    }

    override fun updateItem(itemParam: MailFolderItem?, empty: Boolean) {
        super.updateItem(itemParam, empty)

        // A recycled cell first detaches from the label it showed before, so old labels stop
        // triggering refreshes through it.
        mailLabel?.also {
            it._messagesTotalProperty.removeListener(weakMessagesChangeListener)
            it._messagesUnreadProperty.removeListener(weakMessagesChangeListener)
        }
        // Clears the icon so a special-folder icon from a previous item does not remain on a row
        // that gets none.
        this.graphic = null
        if (!empty && itemParam != null) {
            itemParam.account?.also {
                text = it.name
                // A stored account without colour reads back as 0 (transparent): it keeps the default text colour.
                DialogUtils.applyTextColor(this, DialogUtils.toCssColor(it.color?.takeIf { c -> c != 0 }), "-fx-text-fill")
            }
            itemParam.label?.also {
                it._messagesTotalProperty.addListener(weakMessagesChangeListener)
                it._messagesUnreadProperty.addListener(weakMessagesChangeListener)

                style = ""
                mailLabel = it
                // With no stored separator "/" is assumed; for example, "Work/Projects" displays
                // as "Projects", while a name without the separator is shown whole.
                val pathSeparator = it.pathSeparator ?: "/"
                val displayLabelName = if (StringUtils.contains(it.name, pathSeparator))
                    StringUtils.substringAfterLast(it.name, pathSeparator)
                else it.name
                // For example, 3 unread of 10 messages gives "Projects (3/10)"; with a total of 0
                // only the name is shown.
                if (it.messagesTotal > 0) {
                    text = displayLabelName + " (${it.messagesUnread}/${it.messagesTotal})"
                } else {
                    text = displayLabelName
                }

                // Icons go only on label rows without an account, and the first matching folder
                // flag in this order wins.
                if (itemParam.account == null) {
                    when {
                        it.isSentFolder -> graphic = ImageView(MailUtils.getOutbox2Icon())
                        it.isInboxFolder -> graphic = ImageView(MailUtils.getInboxIcon())
                        it.isStarredFolder -> graphic = ImageView(MailUtils.getStarredIcon())
                        it.isSpamFolder -> graphic = ImageView(MailUtils.getSpamIcon())
                        it.isTrashFolder -> graphic = ImageView(MailUtils.getTrashIcon())
                        it.isDraftFolder -> graphic = ImageView(MailUtils.getDraftIcon())
                    }
                }
            }
        } else {
            text = ""
        }

        // The handlers are replaced on every update so they act on the current item; the drop
        // handler can receive a null item for an empty cell.
        this.setOnDragOver(DragOverAcceptHandler2)
        this.setOnDragEntered(DragEnterHighlightHandler(this))
        this.setOnDragExited(DragExitHighlightHandler(this))
        this.setOnDragDropped(DragDropHandler2(treeView, itemParam))

    }
}
