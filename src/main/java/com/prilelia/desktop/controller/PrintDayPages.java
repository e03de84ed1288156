/*
 * Builds printable week pages, one page per getRegion call. Each page is a grid of seven
 * consecutive days that starts at the shared Calendar. Row 0 holds a compact date header per day,
 * row 1 that day's all-day labels, and row 2 an hour timeline beside one DayViewLayout per day.
 * The grid is laid out once without the hour views to measure the height the top rows use, and the
 * remaining printable height sets the hour scale. Each successful call moves the Calendar forward
 * seven days, and a null result means the end date has been passed.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.RegionProvider;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.day.DayHeaderDate;
import com.prilelia.desktop.view.day.DayViewHours;
import com.prilelia.desktop.view.day.DayViewLayout;
import com.prilelia.desktop.view.day.TimelineView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.print.PageLayout;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

final class PrintDayPages implements RegionProvider {

    /**
     * Page cursor: getRegion reads the page's first day from it and advances it by seven days, so
     * the caller's Calendar object moves too.
     */
    private Calendar calendar;

    private PageLayout pageLayout;
    private int hourEnd;
    private int hourStart;
    private PrintController printController;

    /**
     * Note the argument order: hourEnd comes before hourStart.
     */
    PrintDayPages(PrintController printController, Calendar calendar, PageLayout pageLayout,
                  int hourEnd, int hourStart) {
        this.printController = printController;
        this.calendar = calendar;
        this.pageLayout = pageLayout;
        this.hourEnd = hourEnd;
        this.hourStart = hourStart;
    }

    @Override
    public final Region getRegion() {
        // Stays null when no page is left to print, which tells the caller to stop.
        GridPane gridPanePage = null;

        // A page is still built when its first day equals the end date, since only dates strictly
        // after it stop output.
        if (!calendar.getTime().after(printController.endDateProperty.get())) {
            gridPanePage = new GridPane();

            List<DayViewLayout> dayViews = new ArrayList<>();

            // Time
            gridPanePage.getColumnConstraints().add(new ColumnConstraints(50));
            // Each of the seven day columns gets the same width, derived from the printable width
            // minus the 50-pixel timeline column and truncated to whole pixels by the int cast.
            int printedPixelWith = (int) ((pageLayout.getPrintableWidth() - 50) / 7 * 2);
            // Zero when start and end hour match; the double division below then yields Infinity
            // instead of throwing.
            int numberOfMinHours = hourEnd - hourStart;
            // Provisional hour height used while the columns are built. The grid has not been laid
            // out yet, so its height is zero and the whole printable height counts; pixelPerHour2
            // replaces it before the page is returned.
            SimpleDoubleProperty pixelPerHour = new SimpleDoubleProperty((double) (pageLayout.getPrintableHeight() - gridPanePage.getHeight()) / (double) numberOfMinHours * 2);

            for (int i = 0; i < 7; i++) {
                gridPanePage.getColumnConstraints().add(new ColumnConstraints(printedPixelWith));

                // Date of this column
                SimpleObjectProperty<Date> dateProperty = new SimpleObjectProperty<>(printController.calendarData.addDays(i,
                        calendar.getTime()));

                // Header
                DayHeaderDate dayHeaderDate = new DayHeaderDate();
                dayHeaderDate.setDateFont(Font.font("Helvetica", 16));
                dayHeaderDate.setWeekdayFont(Font.font("Helvetica", 12));
                dayHeaderDate.setCalendarData(printController.calendarData);
                dayHeaderDate.setDate(dateProperty);
                dayHeaderDate.setManaged(true);
                dayHeaderDate.setMinHeight(50);
                dayHeaderDate.setCompactMode(true);
                dayHeaderDate.setEmbeddedMode(true);
                dayHeaderDate.setMaxWidth(Double.MAX_VALUE);
                gridPanePage.getChildren().add(dayHeaderDate);

                // Position it
                GridPane.setConstraints(dayHeaderDate,
                        i + 1, 0, 1, 1, HPos.LEFT, VPos.TOP);

                // All day
                VBox vBoxAllDay = new VBox();
                gridPanePage.getChildren().add(vBoxAllDay);

                // Position it
                GridPane.setConstraints(vBoxAllDay,
                        i + 1, 1);

                // Main layout
                DayViewLayout dayView = new DayViewLayout();
                // Each day view gets its own DayViewHours bound to the provisional scale. The day
                // views are kept in dayViews and join the grid only after the measuring layout
                // pass.
                DayViewHours dayViewHours = new DayViewHours(dayView, pixelPerHour);
                dayViewHours.startHour = hourStart;
                dayViewHours.endHour = hourEnd;
                dayView.setStartHourEndHourListener(dayViewHours);
                dayView.setCalendarData(printController.calendarData);
                // Set the date
                dayView.setDate(dateProperty, 0);
                dayViews.add(dayView);

                // All items
                Date date = dateProperty.get();

                // The "tasksdisplayday" setting (default true) picks the source: the controller's
                // getEvents for the date, otherwise the calendar data's own events for that date.
                // Both go through prepareItems.
                final List<CalendarItem> calendarItems;
                if (PropertyUtils.getBooleanProperty("tasksdisplayday", true)) {
                    // Read the events-list
                    List events = printController.getEvents(date, false, false, false);
                    calendarItems = printController.calendarData.prepareItems(events, true);
                } else {
                    calendarItems = new ArrayList<CalendarItem>(printController.calendarData.prepareItems(printController.calendarData.getEvents(date), true));
                }
                // Keeps only items whose calendar is listed in the "printcalendars" setting; the
                // empty default is passed on to filterByCalendars unchanged.
                List<CalendarItem> filteredDayItems = CalendarData.filterByCalendars(calendarItems,
                        PropertyUtils.getPropertyOrDefault("printcalendars", ""));

                // Filter out events for different days.
                Date dateEnd = printController.calendarData.addDays(1, date);
                // Only items between this date and the next day become all-day labels in row 1;
                // the hour view is fed from filteredDayItems without this date-range filter.
                List<CalendarItem> dayItemsWithSameDate = EventFormatter.INSTANCE.filterByDateRange((List) filteredDayItems, date, dateEnd);

                // All day backgrounds
                boolean backgroundAllDay = PropertyUtils.getBooleanProperty("weekbackgroundalldayeventsswitch", true);
                boolean backgroundTimed = PropertyUtils.getBooleanProperty("weekbackgroundtimedeventsswitch", false);
                // Fonts
                Font eventFont = PropertyUtils.getFontProperty("dayalldayfont", "13:0");

                // Same value as dateEnd; it marks the end of the day each label is drawn for.
                Date dateEndState = printController.calendarData.addDays(1, date);
                List<Node> dayStateLabels = new ArrayList<>();
                // One label per item, in list order, all with the same font, colours and day
                // colour.
                for (CalendarItem calendarItem : dayItemsWithSameDate) {
                    final Node label = com.prilelia.desktop.model.EventFormatter.INSTANCE.createTextItemView(calendarItem,
                            printController.calendarData, printController.getCalendars(), date,
                            dateEndState, eventFont, "iconsdisplayday", backgroundAllDay,
                            backgroundTimed, PropertyUtils.getIntegerProperty(null, "monthhours", 0),
                            false, true, false,
                            printController.context.bundle, true, null, false,
                            DialogUtils.toColor(PropertyUtils.getIntegerProperty("colordaytext", 0xFFFFFFFF)),
                            new CellStyle(0), null, printController.context,
                            (Color) DialogUtils.getDayColor(date, printController.calendarData));
                    dayStateLabels.add(label);
                }

                // Items that are viewed on the Day-view
                List viewedItems = com.prilelia.desktop.model.EventFormatter.INSTANCE.toSimpleEvents((List) filteredDayItems);

                // Set the items
                dayView.setEvents(viewedItems, printController.getCalendars(), printController.context);
                vBoxAllDay.getChildren().setAll(dayStateLabels);
            }

            // Timeline
            Group groupToLoadTimeLine = new Group();
            // Putting the grid in a Group and running applyCss and layout forces a layout pass
            // outside any scene, so getHeight now returns the measured height of the header and
            // all-day rows.
            groupToLoadTimeLine.getChildren().add(gridPanePage);
            groupToLoadTimeLine.applyCss();
            groupToLoadTimeLine.layout();

            // Get the initial height to calculate the divider.. and keep it static
            SimpleDoubleProperty pixelPerHour2 = new SimpleDoubleProperty((double) (pageLayout.getPrintableHeight() - gridPanePage.getHeight()) / (double) numberOfMinHours * 2);
            // Worked example of the scale: hours 8 to 18 give 10 hours, and a printable height of
            // 700 with a measured grid height of 100 gives (700 - 100) / 10 * 2 = 120 pixels per
            // hour. The timeline and every day view share this one property, so their hour lines
            // match.
            TimelineView timelineView = new TimelineView();
            DayViewHours dayViewHours = new DayViewHours(timelineView, pixelPerHour2);
            dayViewHours.startHour = (hourStart);
            dayViewHours.endHour = (hourEnd);
            timelineView.setStartHourEndHourListener(dayViewHours);
            timelineView.setHourHeightProperty(pixelPerHour2);
            timelineView.setMinWidth(50);
            timelineView.setFont(Font.font("Helvetica"));
            gridPanePage.getChildren().add(timelineView);

            // Position it
            GridPane.setConstraints(timelineView, 0, 2);

            // Each day view swaps its provisional hour height for pixelPerHour2 and fills row 2
            // next to the timeline in column 0.
            for (int i = 0; i < dayViews.size(); i++) {

                DayViewLayout dayView = dayViews.get(i);
                dayView.setHourHeightProperty(pixelPerHour2);
                gridPanePage.getChildren().add(dayView);

                // Position it
                GridPane.setConstraints(dayView, i + 1, 2);
            }

            // Draw the border around the page
            gridPanePage.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;" +
                    "-fx-padding:1;");

            // Increase the calendar by 7 day
            calendar.add(Calendar.DATE, 7);
        }

        return gridPanePage;
    }
}
