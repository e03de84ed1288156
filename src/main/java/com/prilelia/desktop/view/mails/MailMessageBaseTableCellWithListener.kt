/*
 * Keeps a table cell in step with its message: each new item points the listener binding at that
 * message's change listeners, and any change redraws the item currently shown.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.Callback3
import com.prilelia.desktop.foundation.ListenerBinding
import com.prilelia.desktop.model.db.mails.MailMessage
import javafx.scene.control.TableCell

/**
 * A table cell showing a message; it is drawn again when the message's flags or labels change.
 */
abstract class MailMessageBaseTableCellWithListener : TableCell<MailMessage, MailMessage>() {

    /**
     * The change type is ignored, so any change redraws the whole cell; nothing is drawn if the
     * cell has become empty by then.
     */
    private val binding = ListenerBinding(Callback3<MailMessage.ChangeType> { _ ->
        val message = item
        if (message != null) renderMessage(message, false)
    })

    override fun updateItem(item: MailMessage?, empty: Boolean) {
        super.updateItem(item, empty)
        // An empty cell sets the source to null, so the binding follows only the message the cell
        // now shows.
        binding.setSource(if (empty || item == null) null else item._changedListeners)
        if (empty || item == null) {
            renderMessage(null, true)
        } else {
            renderMessage(item, false)
        }
    }

    /** Draws the message; with empty set the cell is cleared and the message is null. */
    protected abstract fun renderMessage(message: MailMessage?, empty: Boolean)
}
