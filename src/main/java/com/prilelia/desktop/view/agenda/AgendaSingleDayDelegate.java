/*
 * Row provider for the single-day agenda. Each day's header box is removed and the day is given a
 * minimum height of 80. The event view class is picked from the agendastyle setting. Current-time
 * and sunrise/sunset rows get a 5-pixel right margin. Event views take calendar data and the
 * actions manager from the AgendaView fields and the resource bundle from the view context.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

final class AgendaSingleDayDelegate extends AgendaRowsProviderBase {

    private AgendaView agendaView;
    private ViewContext context;

    AgendaSingleDayDelegate(final AgendaView agendaView, final ViewContext viewContext) {
        super();
        this.agendaView = agendaView;
        this.context = viewContext;
    }

    @Override
    public final void decorateDay(final AgendaViewsSubViewSingleDay agendaViewsSubViewSingleDay) {
        // List.remove by object; if the header is already gone the call changes nothing.
        agendaViewsSubViewSingleDay.vBox.getChildren().remove(agendaViewsSubViewSingleDay.hBoxHeader);
        // Keeps the day at least 80 high even when it holds few or no rows.
        agendaViewsSubViewSingleDay.setMinHeight(80);
    }

    @Override
    public final TextItemView createEventView(final SimpleEvent regularEvent, final Date dayDate, final Date nextDayDate, final CellStyle cellStyle) {
        final Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        // The switch unboxes this Integer, so a null value would throw NullPointerException.
        final Integer style = PropertyUtils.getIntegerProperty("agendastyle", 3);
        // With no stored agendaendtime value, the shared default for showing end times applies.
        final boolean displayEndTime = PropertyUtils.getBooleanProperty("agendaendtime", PropertyUtils.getDefaultShowEndTime());
        final boolean displayIcons = PropertyUtils.getBooleanProperty("agendastatusicons", true);
        // Style 1 gives WideTextTimeRightEventView (location, no description), 2 a
        // WideTextEventView with the first flag false, 3 (the default) AgendaViewTextEventView and
        // 4 its white variant. Any other stored number, say 7, falls to the default branch.
        switch (style) {
            case 1:
                return new WideTextTimeRightEventView(regularEvent, agendaView.calendarData, agendaView.calendarActionsManager, true, false, dayDate, nextDayDate, false, font, context.bundle, displayEndTime, displayIcons, context);
            case 2:
                return new WideTextEventView(regularEvent, agendaView.calendarData, agendaView.calendarActionsManager, false, false, dayDate, nextDayDate, false, font, context.bundle, displayEndTime, displayIcons, true, PropertyUtils.getBooleanProperty("agendalocation", true), PropertyUtils.getBooleanProperty("agendadescription", false), context);
            case 3:
                return new AgendaViewTextEventView(regularEvent, agendaView.calendarData, agendaView.calendarActionsManager, dayDate, nextDayDate, true, font, context.bundle, displayEndTime, displayIcons, context);
            case 4:
                return new AgendaViewTextEventViewWhite(regularEvent, agendaView.calendarData, agendaView.calendarActionsManager, dayDate, nextDayDate, true, font, context.bundle, displayEndTime, displayIcons, context);
            default:
                // Same as case 2 except that the first flag is true.
                return new WideTextEventView(regularEvent, agendaView.calendarData, agendaView.calendarActionsManager, true, false, dayDate, nextDayDate, false, font, context.bundle, displayEndTime, displayIcons, true, PropertyUtils.getBooleanProperty("agendalocation", true), PropertyUtils.getBooleanProperty("agendadescription", false), context);
        }
    }

    @Override
    public final Node createCurrentTimeRow(final CalendarData calendarData) {
        Node node = super.createCurrentTimeRow(calendarData);
        // A VBox.setMargin constraint only acts when the node sits in a VBox; Insets(0, 5, 0, 0)
        // is 5 on the right.
        VBox.setMargin(node, new Insets(0, 5, 0, 0));
        return node;
    }

    @Override
    public final Node createSunriseSunsetRow(final CalendarData calendarData, final Date sunrise, final SunriseSunsetRow.Type type) {
        Node node = super.createSunriseSunsetRow(calendarData, sunrise, type);
        VBox.setMargin(node, new Insets(0, 5, 0, 0));
        return node;
    }
}
