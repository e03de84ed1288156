/*
 * Displays an email priority as localized text, built from the "priority" resource string followed
 * by the level.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.mails.EmailPriority
import java.util.ResourceBundle
import javafx.scene.control.ListCell

class PriorityCell(private val bundle: ResourceBundle) : ListCell<EmailPriority>() {

    override fun updateItem(item: EmailPriority?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty || item == null) {
            text = ""
        } else {
            val str = bundle.getString("priority")
            // Levels 1, 3 and 5 add a localized word in parentheses, while 2 and 4 show only the
            // number. For example, if "priority" is "Priority" and "prio_high" is "high", PRIO_1
            // shows "Priority 1 (high)".
            text = when (item) {
                EmailPriority.DEFAULT -> "$str ${bundle.getString("defaultstring")}"
                EmailPriority.PRIO_1 -> str + " 1 (${bundle.getString("prio_high")})"
                EmailPriority.PRIO_2 -> str + " 2"
                EmailPriority.PRIO_3 -> str + " 3 (${bundle.getString("prio_normal")})"
                EmailPriority.PRIO_4 -> str + " 4"
                EmailPriority.PRIO_5 -> str + " 5 (${bundle.getString("prio_low")})"
            }
        }
    }
}
