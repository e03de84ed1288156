/*
 * Wraps a MonthViewSubView in a plain Pane, so the sub view can add spanning overlay nodes next to
 * itself as siblings. Every MonthViewContent and CalendarDataReceiver call goes straight to the
 * sub view. This pane only fits the sub view to its own bounds.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.prilelia.desktop.view.CalendarDataReceiver;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.jetbrains.annotations.NotNull;

public class MonthViewSubViewWithOverlay extends Pane implements MonthViewContent, CalendarDataReceiver {

    /**
     * The sub view.
     */
    protected MonthViewSubView subView;

    /**
     * @param modelData The model data.
     * @param pane The pane.
     */
    public MonthViewSubViewWithOverlay(ViewContext modelData, Pane pane) {
        // The sub view is the first child; the overlay nodes it adds later come after it.
        this.subView = createSubView(modelData, pane);
        getChildren().add(this.subView);
    }

    /**
     * @param modelData The model data.
     * @param pane The pane.
     * @return The sub view.
     */
    @NotNull
    protected MonthViewSubView createSubView(ViewContext modelData, Pane pane) {
        // Override point for subclasses that need a different sub view; it must not return null.
        return new MonthViewSubView(modelData, pane);
    }

    @Override
    protected void layoutChildren() {
        // Only the sub view is fitted to the full area; overlay children keep the positions the
        // sub view gave them.
        Node firstChild = getChildren().get(0);
        Pane.layoutInArea(firstChild, 0, 0, getWidth(), getHeight(), 0, null, true, true, HPos.LEFT, VPos.TOP, true);
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        subView.setCalendarData(calendarData);
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        subView.setStartDate(startDate);
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        subView.setCalendarActionsManager(actionsManager);
    }

    @Override
    public void reloadData(CalendarItem2... changedItems) {
        subView.reloadData(changedItems);
    }

    @Override
    public boolean showsDate(Date day) {
        return subView.showsDate(day);
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
        subView.setSelectedDayProperty(selectedDay);
    }

    @Override
    public Date getStartDate() {
        return subView.getStartDate();
    }

    public void setDisplayedMonth(SimpleIntegerProperty b) {
        // Passed on so the sub view can hide days of other months.
        subView.setDisplayedMonth(b);
    }

}
