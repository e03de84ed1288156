/*
 * Decodes an event's or task's category string into one coloured label per category inside a
 * wrapping pane with 5-pixel gaps. refresh can be called again with new data to replace the
 * labels.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.model.db.CategorizedEvent
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Label
import javafx.scene.layout.FlowPane

/**
 * Exchange categories of an event or a task. Flow pane with [ExchangeCategoryLabel] as children.
 */
class ExchangeCategoriesOfEventOrTask(event: CategorizedEvent, accountId:Int, private val programSettings: ViewContext, private val showPlaceholder: Boolean, private val task:Boolean=false): FlowPane(5.0, 5.0) {
    init {
        refresh(event, accountId)
    }

    fun isTask():Boolean {
        return task
    }

    fun refresh(event: CategorizedEvent, accountId:Int) {
        val allCategories = MimeTypes.splitAndDecode(event.exchangeCategories)
        // Clearing first makes refresh replace the labels instead of adding to them.
        children.clear()
        for (category in allCategories) {
            children.add(
                ExchangeCategoryLabel(category, accountId, if (task) ExchangeCategory.AccountType.TASKS else ExchangeCategory.AccountType.CALENDAR, programSettings)
            )
        }

        // The placeholder appears only when it was requested and no category was decoded.
        if (showPlaceholder && children.size == 0) {
            children.add(Label(programSettings.bundle.getString("nocategoriesselected")))
        }
    }
}
