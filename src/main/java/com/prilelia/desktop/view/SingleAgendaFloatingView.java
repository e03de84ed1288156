/*
 * Builds a fresh compact agenda for the given calendar data, start date and module properties,
 * puts it in an always-on-top 300 by 500 stage from SingleMonthFloatingView.createFloatingStage
 * and shows it. The agenda gets its own ViewContext made from the caller's bundle, the calendar
 * data and the actions manager.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.ModuleProperties;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.agenda.AgendaViewCompact;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The floating agenda window: the compact agenda in a small window that stays on top.
 */
public final class SingleAgendaFloatingView {

    /**
     * Refers to the stage from the latest call; every call builds a new stage and overwrites this
     * reference.
     */
    public static Stage floatAgendaStage;

    private SingleAgendaFloatingView() {
    }

    public static void showFloatingAgendaStage(CalendarData calendarData, CalendarActionsManager actionsManager,
                                               ObjectProperty<Date> startDate, ModuleProperties properties,
                                               ViewContext context, StageStyle style) {
        ViewContext agendaContext = new ViewContext(context.bundle, calendarData, actionsManager);
        AgendaViewCompact view = new AgendaViewCompact(calendarData, startDate, actionsManager, context.bundle, properties,
                agendaContext, null);
        floatAgendaStage = SingleMonthFloatingView.createFloatingStage(view, style, 300, 500);
        floatAgendaStage.show();
    }
}
