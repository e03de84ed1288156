/*
 * Contract through which an agenda view obtains its row nodes: per-day decoration, event and task
 * views, day header texts, and current-time and sunrise/sunset marker rows. AgendaRowsProviderBase
 * supplies shared defaults, and the delegates override day decoration and event views plus headers
 * or marker rows.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.scene.Node;

public interface AgendaRowsProvider {

    void decorateDay(AgendaViewsSubViewSingleDay agendaViewsSubViewSingleDay);

    /**
     * The implementations here treat d1 and d2 as the day's date and the next day's date.
     */
    TextItemView createEventView(SimpleEvent regularEvent, Date d1, Date d2, CellStyle cellStyle);

    Node createTaskView(GTasksTask task, ViewContext context, boolean showDueDate, int backgroundColorRGB);

    DayHeader createDayHeader(Date date, CalendarData calendarData);

    Node createCurrentTimeRow(CalendarData calendarData);

    Node createSunriseSunsetRow(CalendarData calendarData, Date sunrise, SunriseSunsetRow.Type type);
}
