/*
 * Default row builders shared by the agenda delegates: tasks become TaskListEntry nodes, headers
 * carry only the formatted date, and marker rows are new CurrentTimeRow and SunriseSunsetRow
 * instances that subclasses may wrap. decorateDay and createEventView are left to each subclass.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

import javafx.scene.Node;

public abstract class AgendaRowsProviderBase implements AgendaRowsProvider {

    /**
     * Final, so every delegate renders tasks the same way.
     */
    @Override
    public final Node createTaskView(final GTasksTask task, final ViewContext context, final boolean showDueDate, final int backgroundColorRGB) {
        // The task is cast to Task2 to look up its account, so a GTasksTask that is not a Task2
        // throws ClassCastException here. Showing notes and the agenda due date follow two
        // settings that default to true.
        return new TaskListEntry(task, false, context, null, PropertyUtils.getBooleanProperty("tasksshownotesagenda", true), true, false, showDueDate, backgroundColorRGB, context.settings.getTaskManager().getAccountForTask((Task2) task), PropertyUtils.getBooleanProperty("tasksshowduedateagenda", true));
    }

    @Override
    public DayHeader createDayHeader(final Date date, final CalendarData calendarData) {
        // The subtitle is null; the compact delegate replaces this with a weekday title and a date
        // subtitle.
        return new DayHeader(calendarData.getDateFormat().format(date), null);
    }

    @Override
    public Node createCurrentTimeRow(final CalendarData calendarData) {
        // A fresh node per call, since a JavaFX node can sit in only one parent.
        return new CurrentTimeRow(calendarData);
    }

    @Override
    public Node createSunriseSunsetRow(final CalendarData calendarData, final Date sunrise, final SunriseSunsetRow.Type type) {
        return new SunriseSunsetRow(calendarData, sunrise, type);
    }

}
