/*
 * Setters through which a view receives what it needs. The start date and selected day arrive as
 * shared properties, so the view and its caller observe and change the same values.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.persistency.CalendarData;

import java.util.Date;

import javafx.beans.property.ObjectProperty;

/**
 * A view that is handed the calendar data, the actions manager and the shown and selected days.
 */
public interface CalendarDataView {

    void setCalendarData(CalendarData calendarData);

    void setStartDate(ObjectProperty<Date> startDate);

    void setCalendarActionsManager(CalendarActionsManager calendarActionsManager);

    void setSelectedDayProperty(ObjectProperty<Date> selectedDay);
}
