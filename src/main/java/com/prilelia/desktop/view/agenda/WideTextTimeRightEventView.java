/*
 * A WideTextEventView whose constructor fixes displayCalendarColor and displayLocation to true and
 * displayDescription to false, passing everything else through. The single-day agenda uses it for
 * style 1. setupPadding repeats the parent's layout and is final here, so further subclasses keep
 * it.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * {@link WideTextEventView} that shows the location but not the description
 */
public class WideTextTimeRightEventView extends WideTextEventView {

    public WideTextTimeRightEventView(final SimpleEvent regularEvent, final CalendarData calendarData, final CalendarActionsManager calendarActionsManager, final boolean timeEventsAreMarkedDuringFreeTime, final boolean displayingDate, final Date dayDate, final Date nextDayDate, final boolean isJustTime, final Font font, final ResourceBundle bundle, final boolean displayEndTime, final boolean displayIcons, final ViewContext viewContext) {
        // Because displayCalendarColor gates the time column in the parent, a time column is built
        // unless the event shows as all-day.
        super(regularEvent, calendarData, calendarActionsManager, timeEventsAreMarkedDuringFreeTime, displayingDate, dayDate, nextDayDate, isJustTime, font, bundle, displayEndTime, displayIcons, true, true, false, viewContext);
    }

    @Override
    protected boolean isAlwaysDisplayDateOrTime() {
        // Still false, so clock times and the all-day shortcut behave as in the parent.
        return false;
    }

    @Override
    public final void setupPadding() {
        if (backgroundBar) {
            contentBox.setPadding(SceneStyler.themedInsets(new Insets(2, 4, 2, 4), 1, 2));
            setPadding(roundedCorners ? SceneStyler.themedInsets(new Insets(2, 2, 0, 2), 0, 1) : new Insets(0, 0, 0, 0));
        } else {
            contentBox.setPadding(new Insets(0, 6, 3, 6));
        }
        VBox.setMargin(contentBox, new Insets(0, 0, 4, 0));
    }
}
