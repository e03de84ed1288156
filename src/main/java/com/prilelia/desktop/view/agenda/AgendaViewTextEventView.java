/*
 * Builds an agenda row for one event: a card pane inside contentBox holds a time line, a title row
 * with optional icons and an optional location line. The text color is either the one given, or
 * black or white picked from the event color's lightness. The second constructor does all the
 * work; the first only passes a null text color. Clicks are wired only when an actions manager is
 * given, and the row's selected state and style are set last, after the children exist.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.SingleDoubleClickHandler;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.Timed;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Agenda row drawn as a card in the event's color: time (or "all day"), title with icons, and
 * location. A click selects the event, a double click opens it.
 */
public class AgendaViewTextEventView extends TextItemView implements Timed {

    /**
     * The card that carries the event color.
     */
    public final Pane backgroundPane = new VBox(1);

    protected final SimpleEvent simpleEvent;

    public AgendaViewTextEventView(SimpleEvent simpleEvent, CalendarData calendarData, CalendarActionsManager actionsManager,
                                   Date date, Date endDate, boolean weekView, Font font, ResourceBundle bundle,
                                   boolean displayEndTime, boolean displayIcons, ViewContext context) {
        this(simpleEvent, calendarData, actionsManager, date, endDate, weekView, font, bundle, null, displayEndTime,
                displayIcons, context);
    }

    public AgendaViewTextEventView(SimpleEvent simpleEvent, CalendarData calendarData, CalendarActionsManager actionsManager,
                                   Date date, Date endDate, boolean weekView, Font font, ResourceBundle bundle,
                                   Color textColor, boolean displayEndTime, boolean displayIcons, ViewContext context) {
        super(calendarData);
        this.simpleEvent = simpleEvent;
        this.backgroundBar = true;
        getStyleClass().add("agenda-event");
        backgroundPane.getStyleClass().add("agenda-event-card");
        backgroundPane.setPadding(new Insets(4, 6, 4, 6));
        contentBox.getChildren().add(backgroundPane);

        // E.g. a light yellow event color gives black text, and a dark blue one white text.
        Color color = textColor;
        if (color == null) {
            Color eventColor = DialogUtils.toColor(backgroundColor());
            color = DialogUtils.isLight(eventColor) ? Color.BLACK : Color.WHITE;
        }

        // The time line: all-day events on this day say so, others show their times.
        String time;
        // A day-relative time needs both day bounds; without them, or when the subclass hook asks
        // for it, the full date label from EventFormatter is used.
        if (date != null && endDate != null && !isAlwaysDisplayDateOrTime()) {
            if (CalendarData.isShownAsAllday(simpleEvent, date, endDate)) {
                time = bundle.getString("allday");
            } else {
                // Clamped to date: an event that began before it, e.g. at 22:00 the evening
                // before, shows date's time instead.
                Date start = simpleEvent.getStartTime().before(date) ? date : simpleEvent.getStartTime();
                java.text.DateFormat timeFormat = DateFormats.getTimeFormat(calendarData.getTimeZone());
                // The end time is not clamped, so an event running past this day shows its real
                // end.
                time = timeFormat.format(start) + (displayEndTime ? " - " + timeFormat.format(simpleEvent.getEndTime()) : "");
            }
        } else {
            time = EventFormatter.formatEventDateLabel(simpleEvent, calendarData, date, endDate, true, true);
        }
        Label timeLabel = new Label(time);
        timeLabel.setTextFill(color);
        timeLabel.setFont(PropertyUtils.getFontProperty("agendafonttime", "11:0"));
        backgroundPane.getChildren().add(timeLabel);

        HBox titleRow = new HBox(3);
        Label titleLabel = new Label(simpleEvent.getDisplayTitle(calendarData));
        titleLabel.setWrapText(true);
        // A minimum width of 0 lets the title shrink and wrap instead of forcing the row wider.
        titleLabel.setMinWidth(0);
        titleLabel.setTextFill(color);
        if (font != null) {
            titleLabel.setFont(font);
        }
        titleRow.getChildren().add(titleLabel);
        if (displayIcons) {
            // With white text the icons get null as their color; any other text color is turned
            // into an icon color.
            titleRow.getChildren().addAll(EventFormatter.getEventIcons(simpleEvent,
                    Color.WHITE.equals(color) ? null : DialogUtils.toIconColor(color)));
        }
        backgroundPane.getChildren().add(titleRow);

        if (simpleEvent.isHasLocation() && PropertyUtils.getBooleanProperty("agendalocation", true)) {
            Label location = new Label(simpleEvent.getLocation());
            location.setTextFill(color);
            location.setWrapText(true);
            location.setFont(PropertyUtils.getFontProperty("agendafontlocation", "11:0"));
            backgroundPane.getChildren().add(location);
        }

        // Past means the end is not after now, so an event ending exactly now already fades.
        if (PropertyUtils.getBooleanProperty("agendafadepast", true) && !simpleEvent.getEndTime().after(calendarData.getNow())) {
            // Each step of agendafadepasttr takes 0.1 off the opacity, e.g. the default 5 gives
            // 0.5 and 3 gives 0.7.
            contentBox.setOpacity(1 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1);
        }

        if (actionsManager != null) {
            // The first handler selects a selectable event with the click's modifier flags; the
            // second opens it only if it is also editable. Both consume the click so it goes no
            // further.
            setOnMouseClicked(new SingleDoubleClickHandler(event -> {
                if (simpleEvent.isSelectable()) {
                    actionsManager.selectEvent(simpleEvent, DialogUtils.getModifierFlags(event));
                }
                event.consume();
            }, event -> {
                if (simpleEvent.isSelectable() && calendarData.isEditable(simpleEvent)) {
                    actionsManager.openEvent(calendarData.getEvent(simpleEvent));
                }
                event.consume();
            }));
            DialogUtils.installContextMenu(this, bundle, actionsManager, calendarData, simpleEvent);
        }

        // The cast picks the CalendarItem overload of isSelected.
        selected = calendarData.isSelected((CalendarItem) simpleEvent);
        setupPadding();
        refreshStyle();
    }

    /**
     * Override to return true to always show the date and time instead of the time on the day.
     */
    protected boolean isAlwaysDisplayDateOrTime() {
        return false;
    }

    @Override
    protected int backgroundColor() {
        // Asks EventFormatter for the event color, passing the event's calendar from storage; the
        // card and the text contrast both use this value.
        return EventFormatter.getEventColor(simpleEvent, true, storage.getCalendar(simpleEvent), false, storage);
    }

    /**
     * The card gets the event color.
     */
    @Override
    protected void setBackgroundStyleCSS(int color) {
        // Only the card is colored, with rounded corners of radius 3, not the whole row.
        backgroundPane.setStyle("-fx-background-color: " + DialogUtils.toCssColor(color) + "; -fx-background-radius: 3;");
    }

    @Override
    protected void setupPadding() {
        setPadding(new Insets(1, 4, 2, 4));
    }

    public SimpleEvent getSimpleEvent() {
        return simpleEvent;
    }

    @Override
    public Date getTime() {
        // The event's own start, not the clamped start shown on the time line.
        return simpleEvent.getStartTime();
    }
}
