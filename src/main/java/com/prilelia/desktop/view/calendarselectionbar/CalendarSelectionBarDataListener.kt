/*
 * Both kinds of calendar notification, data changes and filter changes, rebuild the bar's labels.
 * Each rebuild is deferred through DialogUtils.runLater instead of running inside the notification
 * call.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.CalendarDataListener

class CalendarSelectionBarDataListener(private var bar: CalendarSelectionBar) : CalendarDataListener {

    override fun calendarDataChanged() {
        DialogUtils.runLater(Runnable { refreshOnDataChange(bar) })
    }

    override fun calendarDataFilterChanged() {
        DialogUtils.runLater(Runnable { refreshOnFilterChange(bar) })
    }

    companion object {
        private fun refreshOnDataChange(bar: CalendarSelectionBar) {
            bar.refreshCalendarButtons()
        }

        private fun refreshOnFilterChange(bar: CalendarSelectionBar) {
            bar.refreshCalendarButtons()
        }
    }
}
