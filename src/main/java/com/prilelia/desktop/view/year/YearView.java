/*
 * Shows the year as a paging grid of quarter rows (YearViewsView) placed in an anchor pane and
 * pinned to all four edges, and passes data reloads on to that grid. Moving back or forward
 * changes the shared start-date property by a whole year. The grid watches that same property, so
 * it re-pages itself when the property changes.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.CalendarView.Direction;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.scene.layout.AnchorPane;

public class YearView extends DefaultCalendarView {

    public AnchorPane anchorPane;
    
    private final YearViewsView yearViewsView;

    public YearView(ViewContext viewContext, ObjectProperty<Date> startDate) {
        // anchorPane is never assigned in this class, yet it is used right after super returns, so
        // it must already be set by then.
        super(viewContext.bundle, viewContext.settings);
        this.calendarData = viewContext.settings;
        this.calendarActionsManager = viewContext.actionsManager;

        // Arguments are rowCount 5 and columnCount 2. The grid receives the caller's startDate
        // property, so prevNextDay changes reach it through its listener.
        yearViewsView = new YearViewsView(viewContext, 5, 2, startDate);
        anchorPane.getChildren().add(yearViewsView);
        AnchorPane.setLeftAnchor(yearViewsView, 0.);
        AnchorPane.setTopAnchor(yearViewsView, 0.);
        AnchorPane.setRightAnchor(yearViewsView, 0.);
        AnchorPane.setBottomAnchor(yearViewsView, 0.);
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/anchorpane.fxml";
    }

    @Override
    public void reloadData(CalendarItem2... items) {
        yearViewsView.reloadData();
    }

    @Override
    public void prevNextDay(ObjectProperty<Date> startPointProperty, Direction direction) {
        // Steps a whole year, not a day. For example, NEXT from 10 March gives 10 March of the
        // following year, and PREVIOUS gives the year before.
        startPointProperty.setValue(this.calendarData.addMonths(direction == Direction.NEXT ? 12 : -12, startPointProperty.get()));
    }

    @Override
    public final void addTaskDataChangedListener(CalendarData calendarData) {

    }
}
