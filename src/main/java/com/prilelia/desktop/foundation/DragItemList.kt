/*
 * Wraps the dragged items and keeps only the mails, so a task dropped from them is named after the
 * mails.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.ResourceBundle

/**
 * Mails dragged from the mail list.
 */
class DragItemList(items: List<*>) : DragDropContainer2 {

    /**
     * The list is filtered once, at construction. For example, a list holding 2 mails and 1 note
     * keeps the 2 mails in their order.
     */
    val messages: List<MailMessage> = items.filterIsInstance<MailMessage>()

    val items: List<MailMessage>
        get() = messages

    /** A task made from the mails is named after their subjects. */
    override fun fillTask(task: GTasksTask, bundle: ResourceBundle?) {
        // Null subjects count as empty; with no mails at all the name is "".
        task.setName(messages.joinToString(", ") { it.subject ?: "" })
    }
}
