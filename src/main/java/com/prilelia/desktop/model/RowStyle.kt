/*
 * Holds optional display settings for a removable row, each starting as null, and offers a static
 * loader for snoozed reminders.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.SnoozedReminder
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.RemoveableRow
import javafx.scene.paint.Color

open class RowStyle(
    open var row: RemoveableRow<*>? = null,
    open var color: Color? = null,
    open var iconUrl: String? = null,
    open val hideEvents: Boolean? = null,
) {
    /**
     * Every property starts as null.
     */
    constructor() : this(null, null, null, null)

    companion object {
        /**
         * Loads all snoozed reminders.
         */
        @JvmStatic
        fun loadSnoozedReminders(): List<SnoozedReminder> {
            val db = DatabaseAccess.getInstance()
            // The condition 1=1 matches every row, so every stored SnoozedReminder record is
            // returned.
            return db.findWhere(SnoozedReminder::class.java, "1=1", null)
        }
    }
}
