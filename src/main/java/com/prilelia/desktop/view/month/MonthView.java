/*
 * Builds a VBox of an optional month title, a weekday header and a WeekRowsView of rowCount
 * vertically paged week rows. The start date property drives all of it. Its listener refreshes the
 * title, displayedMonth and the weekday names, while the rows receive the same property. Paging a
 * row moves the date by seven days, whereas prevNextDay moves it by a month. displayedMonth is
 * shared with every row, so each row can leave out days of other months.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.AcceptCopyOrMoveHandler;
import com.prilelia.desktop.view.CalendarLayoutBase;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The month view: a row of weekday names over week rows of day cells. With
 * "monthverticalscrollable" the weeks scroll endlessly and "monthverticalnumrows" rows are shown;
 * otherwise the six weeks around the month of the date are shown.
 */
public class MonthView extends DefaultCalendarView {

    private final ViewContext context;

    private final boolean scrollable;

    private final int rowCount;

    /**
     * Zero-based Calendar month of the shown date; -1 until the first updateHeader.
     */
    private final SimpleIntegerProperty displayedMonth = new SimpleIntegerProperty(-1);

    private final Label monthTitle = new Label();

    private final EqualSizesLayout weekdayHeader = new EqualSizesLayout(Orientation.HORIZONTAL);

    private final WeekRowsView rowsView;

    /**
     * The property currently followed; setStartDate ignores the same property when it is passed
     * again.
     */
    private ObjectProperty<Date> shownDate;

    /**
     * Held in a field because it is registered only through a WeakChangeListener; without a strong
     * reference here it could be collected and the header would stop updating.
     */
    private final ChangeListener<Date> dateListener = (observable, oldValue, newValue) -> updateHeader();

    public MonthView(ObjectProperty<Date> startDate, ViewContext context) {
        super(context.bundle, context.settings);
        this.context = context;
        this.calendarActionsManager = context.actionsManager;
        this.scrollable = PropertyUtils.getBooleanProperty("monthverticalscrollable", true);
        // A fixed month grid needs six rows, because a month can touch six weeks; scrolling uses
        // the stored row count, which defaults to 5.
        this.rowCount = scrollable ? PropertyUtils.getIntegerProperty("monthverticalnumrows", 5) : 6;
        getStyleClass().add("monthview");

        monthTitle.getStyleClass().add("month-title");
        monthTitle.setMaxWidth(Double.MAX_VALUE);
        monthTitle.setAlignment(Pos.CENTER);
        monthTitle.setFont(PropertyUtils.getFontProperty("monthheaderfont", "16:0"));
        monthTitle.setVisible(PropertyUtils.getBooleanProperty("monthheadername", false));
        // A hidden title takes no space in the VBox.
        monthTitle.managedProperty().bind(monthTitle.visibleProperty());
        weekdayHeader.getStyleClass().add("month-weekdays");

        rowsView = new WeekRowsView();
        // Rows can be dragged only when the view scrolls.
        rowsView.setPannable(scrollable);
        VBox box = new VBox(monthTitle, weekdayHeader, rowsView);
        VBox.setVgrow(rowsView, Priority.ALWAYS);
        AnchorPane.setTopAnchor(box, 0.0);
        AnchorPane.setRightAnchor(box, 0.0);
        AnchorPane.setBottomAnchor(box, 0.0);
        AnchorPane.setLeftAnchor(box, 0.0);
        getChildren().add(box);
        // Events dragged over the day cells may be dropped there; each cell handles its drop.
        setOnDragOver(AcceptCopyOrMoveHandler.INSTANCE);

        // Called last, because it updates the header and the rows, which must exist by then.
        setStartDate(startDate);
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    /**
     * The first day of the week row holding the date; without vertical scrolling the rows start
     * with the week of the first of the month.
     */
    Date alignToRowStart(Date date) {
        Calendar cal = calendarData.createCalendar();
        // Uses the start of the day, so the time of day does not carry into the result.
        cal.setTime(calendarData.getDayStart(date));
        if (!scrollable) {
            // Without scrolling, every day of a month first moves to the 1st, so all of that
            // month's days give the same row start.
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendarData.getWeekStart(cal.getTime(), calendarData.getFirstDayOfWeek());
    }

    private void updateHeader() {
        Date date = shownDate.get();
        Calendar cal = calendarData.createCalendar();
        cal.setTime(date);
        displayedMonth.set(cal.get(Calendar.MONTH));
        monthTitle.setText(calendarData.getDateFormat("MMMM yyyy", new ConvertTranslations()).format(date));

        List<Node> names = new ArrayList<>();
        // The weekday names begin at the row start, so they follow the configured first day of the
        // week.
        Date day = alignToRowStart(date);
        for (int i = 0; i < 7; i++) {
            Label label = new Label(calendarData.getDateFormat("EE", new ConvertTranslations()).format(day));
            label.setMaxWidth(Double.MAX_VALUE);
            label.setAlignment(Pos.CENTER);
            // A zero minimum width lets the labels shrink in a narrow view.
            label.setMinWidth(0);
            names.add(label);
            day = calendarData.addDays(1, day);
        }
        weekdayHeader.getChildren().setAll(names);
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        // Ignoring a null property or the one already followed means the listener is never added
        // twice to the same property.
        if (startDate == null || startDate == shownDate) {
            return;
        }
        super.setStartDate(startDate);
        shownDate = startDate;
        startDate.addListener(new WeakChangeListener<>(dateListener));
        updateHeader();
        rowsView.setStartDate(startDate);
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
        super.setCalendarActionsManager(calendarActionsManager);
        rowsView.setCalendarActionsManager(calendarActionsManager);
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> dateProperty) {
        super.setSelectedDayProperty(dateProperty);
        rowsView.setSelectedDayProperty(dateProperty);
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        rowsView.reloadData(changedItems);
    }

    @Override
    public void prevNextDay(ObjectProperty<Date> startOfFirstSelectedDay, Direction direction) {
        // Moves the date by a whole month rather than by the week that one row page moves.
        startOfFirstSelectedDay.set(calendarData.addMonths(direction == Direction.NEXT ? 1 : -1, startOfFirstSelectedDay.get()));
    }

    @Override
    public List<Date> getVisibleDays() {
        List<Date> days = new ArrayList<>();
        Date day = alignToRowStart(shownDate.get());
        // rowCount weeks of seven days; for example, 5 rows give 35 days starting at the row
        // start.
        for (int i = 0; i < rowCount * 7; i++) {
            days.add(day);
            day = calendarData.addDays(1, day);
        }
        return days;
    }

    /**
     * The week rows; the row at position 2 shows the week of the date.
     */
    private final class WeekRowsView extends PagingViewsView {

        WeekRowsView() {
            super(MonthView.this.calendarData, rowCount, 2, context.bundle);
            initViews(rowCount, 2);
        }

        @Override
        public ReorderLayout createHBox(int viewCount) {
            // Each shift moves the shared start date first, so code run by the super call already
            // sees the new week.
            return new ReorderLayout(0, Orientation.VERTICAL, additionalViewsPerSide) {
                @Override
                public void shiftRight(Node node) {
                    // Shifting right moves forward a week, and shifting left moves back a week.
                    startDate.set(calendarData.addDays(7, startDate.get()));
                    super.shiftRight(node);
                }

                @Override
                public void shiftLeft(Node node) {
                    startDate.set(calendarData.addDays(-7, startDate.get()));
                    super.shiftLeft(node);
                }

                // A row moved to a position gets its own new date property for that position's
                // week, not the shared one.
                @Override
                public void itemHasBeenMovedToPosition(Node item, int position) {
                    ((CalendarLayoutBase) item).setStartDate(new SimpleObjectProperty<>(getStartDateForRow(startDate.get(), position)));
                }
            };
        }

        @Override
        public Orientation getOrientation() {
            return Orientation.VERTICAL;
        }

        @Override
        public double getMinSize(double width, double height, boolean vertical) {
            // A fixed minimum of 40, whatever the arguments.
            return 40;
        }

        @Override
        public int moveByDays() {
            // One page of rows is one week.
            return 7;
        }

        @Override
        public Region[] createViewsArray(int count) {
            return new Region[count];
        }

        @Override
        public Region createView(int index) {
            // Every row gets the shared displayedMonth and the context's actions manager.
            MonthViewSubViewWithOverlay row = new MonthViewSubViewWithOverlay(context, MonthView.this);
            row.setDisplayedMonth(displayedMonth);
            row.setCalendarActionsManager(context.actionsManager);
            return row;
        }

        @Override
        public Date alignStartDate(Date date) {
            // Uses the same alignment as the header and getVisibleDays, so the rows and the
            // weekday names line up.
            return alignToRowStart(date);
        }

        @Override
        public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
            // Forwards the same property to every row view.
            for (Region view : views) {
                ((CalendarLayoutBase) view).setSelectedDayProperty(selectedDay);
            }
        }
    }
}
