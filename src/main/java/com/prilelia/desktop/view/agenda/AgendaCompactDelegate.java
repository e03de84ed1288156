/*
 * Supplies the rows of the compact agenda. Each day header gets size-15 bold label styling and top
 * padding. Every event becomes a WideTextEventView configured from stored properties. Each day is
 * titled with its weekday name, or the bundle's today or tomorrow text, above its date. Task,
 * current-time and sunrise/sunset rows come unchanged from AgendaRowsProviderBase.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.text.Font;

final class AgendaCompactDelegate extends AgendaRowsProviderBase {

    private AgendaViewCompact agendaViewCompact;
    private CalendarData dataStore;
    private CalendarActionsManager calendarActionsManager;
    private ResourceBundle bundle;
    private ViewContext context;

    AgendaCompactDelegate(final AgendaViewCompact agendaViewCompact, final CalendarData dataStore, final CalendarActionsManager calendarActionsManager, final ResourceBundle bundle, final ViewContext context) {
        super();
        this.agendaViewCompact = agendaViewCompact;
        this.dataStore = dataStore;
        this.calendarActionsManager = calendarActionsManager;
        this.bundle = bundle;
        this.context = context;
    }

    @Override
    public final void decorateDay(final AgendaViewsSubViewSingleDay day) {
        // Insets run top, right, bottom, left: 15 above the header and 5 on its left.
        day.hBoxHeader.setPadding(new Insets(15, 0, 0, 5));
        day.dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15");
    }

    @Override
    public final TextItemView createEventView(final SimpleEvent event, final Date dayDate, final Date nextDayDate, final CellStyle style) {
        final Font font = PropertyUtils.getFontProperty("agendafonttitle", "14:0");
        // Position decides meaning. The two agendacompactbgbar settings fill the
        // timeEventsAreMarkedDuringFreeTime and displayingDate slots, and the end-time setting
        // fills displayEndTime. The literal true before the location setting is
        // displayCalendarColor, which in WideTextEventView decides whether the time column is
        // built.
        return new WideTextEventView(event, dataStore, calendarActionsManager, PropertyUtils.getBooleanProperty("agendacompactbgbarallday", true), PropertyUtils.getBooleanProperty("agendacompactbgbartimed", false), dayDate, nextDayDate, true, font, bundle, PropertyUtils.getBooleanProperty("agendacompactshowendtime", false), PropertyUtils.getBooleanProperty("agendastatusicons", true), true, PropertyUtils.getBooleanProperty("agendalocation", true), PropertyUtils.getBooleanProperty("agendadescription", false), context);
    }

    @Override
    public final DayHeader createDayHeader(final Date date, final CalendarData calendarData) {
        // The title starts as the full weekday name; today is tested before tomorrow, and if
        // neither matches the weekday stays.
        String title = calendarData.getDateFormat("EEEE", new ConvertTranslations()).format(date);
        if (calendarData.isToday(date)) {
            title = bundle.getString("today");
        } else if (calendarData.isTomorrow(date)) {
            title = bundle.getString("tomorrow");
        }

        // Both texts are upper-cased, the localized today or tomorrow word included; the subtitle
        // is the date in the calendar's default date format.
        final String subtitle = calendarData.getDateFormat().format(date).toUpperCase();
        return new DayHeader(title.toUpperCase(), subtitle);
    }
}
