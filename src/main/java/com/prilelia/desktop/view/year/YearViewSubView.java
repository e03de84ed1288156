/*
 * A horizontal row of MONTHS_PER_ROW month views that start on consecutive months. setStartDate
 * stores the row's start-date property and gives each month its own date, one month apart.
 * reloadData reloads each month's events from that property, so setStartDate must have run before
 * reloadData or showsDate. showsDate tests whether a date falls inside the row's span of months.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.CalendarDataReceiver;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Orientation;

/**
 * A row of the year view, showing {@link #MONTHS_PER_ROW} consecutive months side by side.
 */
public class YearViewSubView extends EqualSizesLayout implements CalendarDataReceiver {

    private ObjectProperty<Date> startDate;
    private CalendarData calendarData;
    public static final int MONTHS_PER_ROW = 3;
    /**
     * Number of month children built and walked by reloadData and showsDate. It is fixed at
     * MONTHS_PER_ROW.
     */
    private int monthCount = MONTHS_PER_ROW;
    private List<YearViewsSubViewSingleMonth> months;

    public YearViewSubView(final ViewContext viewContext) {
        super(Orientation.HORIZONTAL);
        this.calendarData = viewContext.settings;
        setMinHeight(0);
        months = new ArrayList<>();
        for (int i = 0; i < monthCount; i++) {
            YearViewsSubViewSingleMonth wsvsm = new YearViewsSubViewSingleMonth(viewContext);
            months.add(wsvsm);
            // An unbounded maximum size lets the horizontal layout stretch each month rather than
            // keep its preferred size.
            wsvsm.setMaxWidth(Double.MAX_VALUE);
            wsvsm.setMaxHeight(Double.MAX_VALUE);
            getChildren().add(wsvsm);
        }
        setMinHeight(200);
    }

    @Override
    public void setCalendarData(final CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        this.startDate = startDate;

        // Needs calendarData to be set. Each month gets a snapshot date, not the property, so a
        // start of 1 April gives April, May and June.
        Calendar gc = calendarData.createCalendar();
        gc.setTime(this.startDate.get());
        for (YearViewsSubViewSingleMonth month : months) {
            month.setStartDate(gc.getTime(), startDate);
            gc.add(Calendar.MONTH, 1);
        }
    }


    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDateProperty) {
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        for (YearViewsSubViewSingleMonth month : months) {
            month.setCalendarActionsManager(calendarActionsManager);
        }
    }

    @Override
    public void reloadData(CalendarItem2... calendarItem2s) {
        // Reads the property again on each reload and dereferences it without checking, so it
        // fails if setStartDate was never called.
        Date date = this.startDate.get();
        Calendar gc = calendarData.toCalendar(date);
        for (int i = 0; i < this.monthCount; i++) {
            YearViewsSubViewSingleMonth month = months.get(i);
            month.loadEvents(calendarData, gc.getTime());
            gc.add(Calendar.MONTH, 1);
        }
    }

    @Override
    public boolean showsDate(Date date) {
        Date d1 = this.startDate.get();
        // Covers the monthCount months of the row: a Jan 1 start gives d1 Jan 1 and d2 Mar 31 (Apr 1
        // minus one day).
        Date d2 = calendarData.addDays(-1, calendarData.addMonths(monthCount, this.startDate.get()));
        return DateUtils.isBetween(d1, d2, date);
    }

    public Date getStartDate() {
        // Returns null until setStartDate has stored a property.
        if (this.startDate != null) {
            return this.startDate.get();
        }
        return null;
    }
}
