/*
 * Builds printable pages of whole days while advancing a shared Calendar. Each day is a box with a
 * full date header above a month-view cell that lists that day's events. A page normally covers
 * one week, two days per row, with Saturday and the next day stacked in one cell. A page that
 * starts mid-week instead opens with one wide day and ends after three rows. A null region means
 * the Calendar has reached the end date.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.Callback2;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.RegionProvider;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.month.MonthViewSettings;
import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

final class PrintMonthPages implements RegionProvider {

    /**
     * Cursor shared with the caller and advanced one day per box. buildDayBox reads the current
     * day from it, so each box must be built before the advance.
     */
    private Calendar calendar;
    private boolean startsMidWeek;

    private PrintController printController;

    PrintMonthPages(PrintController printController, Calendar calendar, boolean startsMidWeek) {
        this.printController = printController;
        this.calendar = calendar;
        this.startsMidWeek = startsMidWeek;
    }

    @Override
    public final Region getRegion() {
        VBox vBoxPage = null;

        // Unlike the day pages, no page is built when the Calendar equals the end date, because
        // only dates strictly before it qualify.
        if (calendar.getTime().before(printController.endDateProperty.get())) {
            vBoxPage = new VBox();

            boolean endPageReached = false;
            int y = 0;
            // Worked example: this single day plus three rows of two days gives seven days on a
            // mid-week page.
            if (startsMidWeek) {
                final Pane paneDay = new StackPane();
                paneDay.setMaxWidth(Double.MAX_VALUE);
                VBox vBox = buildDayBox();
                paneDay.getChildren().add(vBox);

                paneDay.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
                vBoxPage.getChildren().add(paneDay);

                // Increase the calendar by 1 day
                calendar.add(Calendar.DATE, 1);
            }
            // The end date is checked before each row, not before each cell, so a row always gets
            // both of its cells.
            while (calendar.getTime().before(printController.endDateProperty.get()) && !endPageReached) {
                final Pane pane = new EqualSizesLayout(Orientation.HORIZONTAL);
                boolean endOfWeekReached = false;
                for (int i = 0; i < 2; i++) {
                    // Build a box for the current date
                    VBox vBox = buildDayBox();

                    // Saturday and the following day share one cell
                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && !startsMidWeek) {
                        // Increase the calendar by 1 day
                        calendar.add(Calendar.DATE, 1);
                        // Saturday's box gets the next day stacked below it; if that next day
                        // opens a new week, the page ends after this row.
                        if (calendar.get(Calendar.DAY_OF_WEEK) == printController.calendarData.getFirstDayOfWeek()) {
                            // When the calendar is now the start of the new week
                            // we reached the end of the week
                            endPageReached = true;
                        }
                        // Add the following day below it
                        VBox vBoxWeek = buildDayBox();
                        vBox.getChildren().add(vBoxWeek);
                    }
                    pane.getChildren().add(vBox);

                    // Increase the calendar by 1 day
                    calendar.add(Calendar.DATE, 1);
                    // Example with Monday as the first day: the rows are Mon Tue, Wed Thu, then
                    // Fri next to Saturday with Sunday below it. The advance after that cell lands
                    // on Monday, which sets endOfWeekReached, so the page stops after three rows.
                    if (calendar.get(Calendar.DAY_OF_WEEK) == printController.calendarData.getFirstDayOfWeek() && !startsMidWeek) {
                        endOfWeekReached = true;
                    }
                }

                pane.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
                vBoxPage.getChildren().add(pane);

                // Pages starting mid-week end after three rows
                y++;
                if (startsMidWeek && y == 3) {
                    endPageReached = true;
                }
                // Both flags are checked only once a row holds its two cells.
                if (endPageReached || endOfWeekReached) {
                    break;
                }
            }
        }

        return vBoxPage;
    }

    @NotNull
    private VBox buildDayBox() {
        MonthViewsSubViewSingleDay singleDay = new MonthViewsSubViewSingleDay(printController.context, null, null, new MonthViewSettings(printController.getProgramSettings()),
                false, null);

        // Events are fetched for the Calendar's date at call time. The lambda below calls
        // calendar.getTime() again when it runs instead of keeping its own copy.
        final List events = printController.getEvents(calendar.getTime(), false, false, false);
        DialogUtils.runAndWait((Callback2<Integer>) () -> {
            // Add the events
            singleDay.setEvents(calendar.getTime(), events, Collections.emptySet(), null, false);
            return 0;
        });

        // Build a header
        DateFormat simpleDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        // The header uses the calendar data's time zone and the default locale's full date style.
        simpleDateFormat.setTimeZone(printController.calendarData.getTimeZone());
        Label labelDate = new Label(simpleDateFormat.format(calendar.getTime()));
        labelDate.setPadding(new Insets(0, 4, 0, 4));

        labelDate.setFont(Font.font(24));

        return new VBox(labelDate, singleDay);
    }
}
