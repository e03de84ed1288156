/*
 * Supplies the month view's day popup through the AgendaRowsProviderBase hooks. decorateDay pads
 * the day header and adds the popup style class. createEventView builds one WideTextEventView per
 * event from the context and the agenda settings.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.agenda.AgendaRowsProviderBase;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.agenda.WideTextEventView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.geometry.Insets;

/**
 * Rows of the day popup of the month view: the date header stays, and the description is shown
 * as far as the given style asks.
 */
public class AgendaHeaderFactory extends AgendaRowsProviderBase {

    private final ViewContext context;

    public AgendaHeaderFactory(ViewContext context) {
        this.context = context;
    }

    @Override
    public void decorateDay(AgendaViewsSubViewSingleDay day) {
        day.hBoxHeader.setPadding(new Insets(5, 5, 5, 5));
        day.getStyleClass().add("month-popup-day");
    }

    @Override
    public TextItemView createEventView(SimpleEvent event, Date dayDate, Date nextDayDate, CellStyle cellStyle) {
        // Descriptions show whenever the style asks for any lines; a null style or 0 lines hides
        // them.
        boolean description = cellStyle != null && cellStyle.linesToShow != 0;
        // Title font, end time, status icons and location are read from the agenda settings on
        // every call, so a changed setting applies to the next row built.
        return new WideTextEventView(event, context.settings, context.actionsManager, true, false, dayDate, nextDayDate,
                false, PropertyUtils.getFontProperty("agendafonttitle", "14:0"), context.bundle,
                PropertyUtils.getBooleanProperty("agendaendtime", PropertyUtils.getDefaultShowEndTime()),
                PropertyUtils.getBooleanProperty("agendastatusicons", true), true,
                PropertyUtils.getBooleanProperty("agendalocation", true), description, context);
    }
}
