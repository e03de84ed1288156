/*
 * Pages through the year as a vertical stack of quarter rows, each a YearViewSubView, which
 * createView and createViewsArray supply. At construction the rows get start dates one quarter
 * apart, beginning some quarters before the quarter that holds the given date. A change to the
 * external start-date property is snapped to its quarter start, shifted back, stored in this
 * view's own startDate property, passed to setSimpleStartDate, and followed by recentering.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.layout.Region;

public class YearViewsView extends PagingViewsView {

    private final ChangeListener<Date> startDateListener;
    private int rowCount;
    private final ViewContext viewContext;
    ObjectProperty<Date> startDate;
    private CalendarActionsManager calendarActionsManager;

    public YearViewsView(ViewContext viewContext, int rowCount, int columnCount, ObjectProperty<Date> startDate) {
        super(viewContext.settings, rowCount, columnCount, viewContext.bundle);
        this.viewContext = viewContext;
        initViews(rowCount, columnCount);
        this.rowCount = columnCount;

        this.startDate = startDate;
        this.calendarData = viewContext.settings;
        this.calendarActionsManager = viewContext.actionsManager;

        setPannable(true);

        // The first row starts rowCount quarters before the quarter holding the date. For example,
        // with rowCount 2 and a date in May, the quarter starts on 1 April and the first row
        // begins on 1 October of the previous year.
        Calendar calendar = quarterStart(this.calendarData, startDate.get());
        calendar.add(Calendar.MONTH, -this.rowCount * 3);
        this.startDate = new SimpleObjectProperty<>(calendar.getTime());
        DateUtils.clearTime(calendar);

        // Init all subviews with the correct values
        YearViewSubView[] subViews = (YearViewSubView[]) views;
        // Each row gets its own property, three months apart, which matches the three months a row
        // shows.
        for (YearViewSubView wsv : subViews) {
            wsv.setCalendarActionsManager(calendarActionsManager);
            wsv.setStartDate(new SimpleObjectProperty<>(calendar.getTime()));
            calendar.add(Calendar.MONTH, 3);
        }

        startDateListener = (observable, oldDate, newDate) -> {
            // For example, with columnCount 2, a new date of 15 August gives currentDate 1 July
            // and a stored startDate of 1 January. setSimpleStartDate receives the quarter start
            // itself.
            Calendar gc = YearViewsView.quarterStart(this.calendarData, newDate);
            Date currentDate = gc.getTime();
            gc.add(Calendar.MONTH, -columnCount * 3);
            this.startDate.set(gc.getTime());

            setSimpleStartDate(currentDate);

            recenterAfterDateWasSet(null);
        };

        // The weak wrapper does not keep this view alive, and the startDateListener field keeps
        // the listener alive for as long as the view exists.
        startDate.addListener(new WeakChangeListener<>(startDateListener));
    }

    private static Calendar quarterStart(CalendarData calendarData, Date date) {
        Calendar calendar = calendarData.createCalendar();
        calendar.setTime(date);
        // The day is set to 1 before the month changes, so a date on the 31st cannot roll into the
        // following month. The month index is rounded down to a multiple of three: August, index
        // 7, becomes July, index 6.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) % 3);
        DateUtils.clearTime(calendar);
        return calendar;
    }

    @Override
    public final ReorderLayout createHBox(int rows) {
        // Row height is the current height divided by the row count, truncated to an int.
        return new YearReorderLayout(this, (int) (getHeight() / rows), Orientation.VERTICAL, rowCount, this);
    }

    @Override
    public final Orientation getOrientation() {
        return Orientation.VERTICAL;
    }

    @Override
    public final Date getStartDateForRow(final Date startDate, final int row) {
        // Row rowCount maps to startDate itself, and each row away from it shifts by one quarter.
        // With rowCount 2, row 0 is six months earlier.
        return calendarData.addMonths((row - rowCount) * 3, startDate);
    }

    @Override
    public Region[] createViewsArray(int position) {
        // Creates the array with the runtime type YearViewSubView[], which the constructor's cast
        // of views depends on.
        return new YearViewSubView[position];
    }

    @Override
    public int moveByDays() {
        // A row is a quarter; the rows' dates come from getStartDateForRow in whole months.
        return 91;
    }

    @Override
    public Region createView(final int row) {
        return new YearViewSubView(viewContext);
    }

    @Override
    public final double getMinSize(double width, double height, boolean vertical) {
        // A fixed minimum of 200 whatever the arguments, the same as the minimum height each row
        // sets.
        return 200;
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDateProperty) {

    }
}
