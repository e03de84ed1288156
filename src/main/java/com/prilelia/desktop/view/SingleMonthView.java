/*
 * Keeps shownMonth, the first day of the month on screen, which the arrow buttons step by one
 * month and which follows every change of the shared startDate. All changes go through showMonth,
 * which hands the month with startDate to the embedded month grid; a day click there goes to the
 * actions manager's jumpToDate.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.ModularLayoutModule;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.year.YearViewsSubViewSingleMonth;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

/**
 * The mini month module: the month of the shown date with its busy days colored; the arrows page
 * through the months, and a click on a day shows that day in the main view.
 */
public class SingleMonthView extends ModuleBasePane implements ModularLayoutModule {

    private final ObjectProperty<Date> startDate;

    private final YearViewsSubViewSingleMonth month;

    private final SingleMonthDataListener dataListener = new SingleMonthDataListener(this);

    /**
     * A field because startDate holds it only weakly: it lives as long as this view, and startDate
     * does not keep the view alive.
     */
    private final ChangeListener<Date> dateListener = (observable, oldValue, newValue) -> showMonth(newValue);

    private Date shownMonth;

    public SingleMonthView(ViewContext context, ObjectProperty<Date> startDate, BaseSettings baseSettings) {
        super(context, baseSettings);
        this.startDate = startDate;
        getStyleClass().add("single-month-view");

        month = new YearViewsSubViewSingleMonth(context) {
            @Override
            protected void onDayClicked(Date date) {
                context.actionsManager.jumpToDate(date, true);
            }
        };
        Button previous = new Button("<");
        // Steps from shownMonth, not from startDate, so paging moves only this view and leaves the
        // shared date alone.
        previous.setOnAction(event -> showMonth(context.settings.addMonths(-1, shownMonth)));
        Button next = new Button(">");
        next.setOnAction(event -> showMonth(context.settings.addMonths(1, shownMonth)));
        // BorderPane order is center, top, right, bottom, left, so next sits on the right and
        // previous on the left.
        BorderPane pane = new BorderPane(month, null, next, null, previous);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        getChildren().add(pane);

        startDate.addListener(new WeakChangeListener<>(dateListener));
        context.settings.addCalendarDataListener(dataListener);
        // Shows the month once at build time, since the listener fires only on later changes.
        showMonth(startDate.get());
    }

    /**
     * Shows the month holding the date.
     */
    private void showMonth(Date date) {
        Calendar cal = programSettings.settings.createCalendar();
        cal.setTime(programSettings.settings.getDayStart(date));
        // Day start first, then day 1: any date of a month gives the same shownMonth, e.g. the
        // 17th at 14:30 becomes the 1st at day start.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        shownMonth = cal.getTime();
        month.setStartDate(shownMonth, startDate);
    }

    public Date getShownMonth() {
        return shownMonth;
    }

    public void reloadData() {
        month.reloadData();
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(ViewContext context) {
        return context.bundle.getString("month");
    }

    @Override
    public int getModuleMinSizeInPixels() {
        return 150;
    }
}
