/*
 * Gives a year-view row a new start date after the base reorder layout has moved it to one end.
 * The new date is derived from the row's neighbour, so the rows keep showing consecutive month
 * ranges. YearViewsView is held only to reach its calendar data for the month arithmetic. The
 * computation relies on getChildren() already being in the new order when
 * itemHasBeenMovedToPosition is called.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderIndividualSizesLayout;

import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;

/**
 * Quarter rows of the year view: a row moved to either end shows the quarter after the last row or
 * before the first row.
 */
final class YearReorderLayout extends ReorderIndividualSizesLayout {

    private final YearViewsView yearViewsView;

    YearReorderLayout(YearViewsView yearViewsView, int itemSize, Orientation orientation, int additionalItemsPerSide,
                      PagingViewsView pagingView) {
        super(itemSize, orientation, additionalItemsPerSide, pagingView);
        this.yearViewsView = yearViewsView;
    }

    @Override
    public void itemHasBeenMovedToPosition(Node item, int position) {
        CalendarData calendarData = yearViewsView.getCalendarData();
        Date date;
        // Position 0 means the row went to the front, and its neighbour is now child 1. The row
        // starts one row's worth of months (MONTHS_PER_ROW) before that neighbour.
        if (position == 0) {
            Date next = ((YearViewSubView) getChildren().get(1)).getStartDate();
            date = calendarData.addMonths(-YearViewSubView.MONTHS_PER_ROW, next);
        } else {
            // Any other position takes the child just before the moved row and goes MONTHS_PER_ROW
            // months forward. This branch reads index position - 1, so it expects position to be
            // at least 1.
            Date previous = ((YearViewSubView) getChildren().get(position - 1)).getStartDate();
            date = calendarData.addMonths(YearViewSubView.MONTHS_PER_ROW, previous);
        }
        ((YearViewSubView) item).setStartDate(new SimpleObjectProperty<>(date));
    }
}
