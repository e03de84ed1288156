/*
 * Lets a pane stand wherever a CalendarView is required by making every calendar call do nothing.
 * Day navigation, data loading and the calendar setters therefore have no effect on it, and
 * subclasses supply only their own content.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.custom.BasePane
import java.util.Date
import java.util.ResourceBundle
import javafx.beans.property.ObjectProperty

/**
 * A view that takes the place of the calendar in the main window without showing days; the
 * calendar calls do nothing. It loads the FXML named by getXMLFilename into itself.
 */
abstract class NotCalendarView(bundle: ResourceBundle) : BasePane(bundle), CalendarView {

    override fun leaveView() {
    }

    override fun prevNextDay(startOfFirstSelectedDay: ObjectProperty<Date>, direction: CalendarView.Direction) {
    }

    override fun modifyStartDateOfNewEvent(draft: CalendarEventDraft) {
    }

    /**
     * No days are ever visible, so callers that go through the visible days get nothing.
     */
    override fun getVisibleDays(): List<Date> = listOf()

    override fun reloadData(vararg changedItems: CalendarItem2) {
    }

    override fun setCalendarData(calendarData: CalendarData) {
    }

    override fun setStartDate(startDate: ObjectProperty<Date>) {
    }

    override fun setCalendarActionsManager(calendarActionsManager: CalendarActionsManager) {
    }

    override fun setSelectedDayProperty(selectedDay: ObjectProperty<Date>) {
    }
}
