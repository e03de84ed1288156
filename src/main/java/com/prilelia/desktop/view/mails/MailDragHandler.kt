/*
 * Starts a drag of the selected mails from the mail list. The first selected message is drawn into
 * an offscreen 300 by 100 list item, and a snapshot of it becomes the drag image. All selected
 * items go into DragDropContainer.current. Their subjects are put into the clipboard, both as a
 * plain string and in the app's drag format.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.DragItemList
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.Pane
import unnamed.StageWindow

/**
 * Handles drag of emails.
 */
internal class MailDragHandler<T: javafx.event.Event>(private val listView: MailListView, private val settings: ViewContext) : EventHandler<javafx.event.Event> {

	override fun handle(event: javafx.event.Event) {
		val e = event as MouseEvent

		val items = listView.listViewMails.selectionModel.selectedItems
		// Needs at least one selected item, and it must be a MailMessage; an empty selection
		// throws here.
		val item = items[0] as MailMessage
		val (mailListItem, mailListNode) = MailListViewItem.createItem(settings, true)
		// Only the first message is drawn, with its labels and an empty thread.
		mailListItem.setData(item, MailManager.store.labelLinks.getLabels(item), settings, MailThread(), item.fkMailAccount)
		(mailListNode as Pane).setMaxSize(300.0, 100.0)

		// The node needs a scene to be laid out and rendered into the drag image
		val scene = Scene(mailListNode, 300.0, 100.0)

		// Lays the node out now so that the snapshot sees its children sized and placed.
		mailListNode.layout()
		val image = StageWindow.snapshotRegion(mailListNode, 0)

		val dragboard = listView.startDragAndDrop(*TransferMode.ANY)
		dragboard.dragView = image
		if (DragDropContainer.dragRegion != image) {
			DragDropContainer.dragRegion = mailListNode
			DragDropContainer.dragItems = null
			DragDropContainer.dragSource = null
		}
		if (dragboard.dragView != null) {
		}

		DragDropContainer.current = DragItemList(items)

		// Subjects are joined with commas, so "Hi" and "Re: Plan" give "Hi,Re: Plan".
		val draggedText = items.map { (it as MailMessage).subject }.joinToString(",")

		val content = ClipboardContent()
		content.putString(draggedText)

		content.put(DragDropContainer.dragFormat, draggedText)
		dragboard.setContent(content)

		e.consume()
	}

}
