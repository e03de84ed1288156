/*
 * Opens the day popup for this month-columns day whenever the handled event fires, owned by the
 * label's window.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDayHeader
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.layout.Region

internal class ShowDayPopupHandler<T : Event>(private val day: YearMonthColumnsViewSingleDay, private val label: Label) : EventHandler<Event> {
    override fun handle(event: Event?) {
        // The popup gets twice the day's width, so a 60-pixel day yields 120.
        MonthViewsSubViewSingleDayHeader.showDayPopup(day.programSettings, label.scene.window, day.date, day.width*2, day, false)
    }
}
