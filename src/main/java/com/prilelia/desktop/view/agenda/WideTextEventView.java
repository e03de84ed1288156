/*
 * Builds the agenda row for one event in contentBox, inherited from TextEventView. The row may
 * hold a time column, a completion checkbox, a calendar colour marker, event icons, the title with
 * location and description beneath it, and status icons. backgroundBar, a TextEventView field read
 * after the super call, decides where text colours come from: agenda colour settings with a bar,
 * otherwise the calendar colour or a dark-gray CSS fill. Completed and past events are faded
 * through contentBox opacity. getTime gives Timed the start time.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.LocationLabelStyle;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.Timed;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.jetbrains.annotations.Nullable;

/**
 * Customized {@link TextEventView} with location and description
 */
public class WideTextEventView extends TextEventView implements Timed {

    /**
     * Here displayCalendarColor only decides whether the time column block runs. The calendar
     * colour marker depends on backgroundBar and the agendaswcalcoltxt setting instead.
     */
    public WideTextEventView(final SimpleEvent event, final CalendarData calendarData, final CalendarActionsManager calendarActionsManager, final boolean timeEventsAreMarkedDuringFreeTime, final boolean displayingDate, final Date dayDate, final Date nextDayDate, final boolean isJustTime, final Font font, final ResourceBundle bundle, final boolean displayEndTime, final boolean displayIcons, final boolean displayCalendarColor, final boolean displayLocation, final boolean displayDescription, final ViewContext viewContext) {
        super(event, calendarData, calendarActionsManager, timeEventsAreMarkedDuringFreeTime, displayingDate, dayDate, nextDayDate, isJustTime, Color.WHITE, font, null, PropertyUtils.getIntegerProperty(null, "monthhours", 0), false, true, false, bundle, PropertyUtils.getBooleanProperty("agendaswcalcoltxt", true), new CellStyle(0), null, viewContext);

        final Color textColorDate;
        // A null title colour means no explicit fill, and the style at the end of the title setup
        // is then skipped.
        if (backgroundBar) {
            textColorDate = DialogUtils.parseColor(PropertyUtils.getColorSetting("agendacolortitle", PropertyUtils.getDefaultTextColor()));
        } else {
            if (PropertyUtils.getBooleanProperty("agendaswcalcoltxt", true)) {
                textColorDate = DialogUtils.toColor(EventFormatter.getEventColor(event, true, calendarData.getCalendar(event), false, viewContext.settings));
            } else {
                textColorDate = null;
            }
        }

        final Color textColorTime = backgroundBar ? DialogUtils.parseColor(PropertyUtils.getColorSetting("agendacolortime", PropertyUtils.getDefaultTimeColor())) : null;
        // Without a bar this copies textColorTime, which is null there, so the location also falls
        // back to dark gray.
        final Color textColorLocation = backgroundBar ? DialogUtils.parseColor(PropertyUtils.getColorSetting("agendacolorlocation", PropertyUtils.getDefaultTextColor())) : textColorTime;
        final Color textColorDescription = backgroundBar ? DialogUtils.parseColor(PropertyUtils.getColorSetting("agendacolordescription", PropertyUtils.getDefaultTextColor())) : null;

        final HBox hBoxTimeAndTitle = new HBox();

        if (displayCalendarColor) {
            // An event shown as all-day gets no time column unless a subclass forces dates or
            // times on.
            if (CalendarData.isShownAsAllday(event, dayDate, nextDayDate) && !isAlwaysDisplayDateOrTime()) {
                hBoxTimeAndTitle.setAlignment(Pos.TOP_LEFT);
            } else {
                final DateFormat shortDateFormat = calendarData.getTimeFormat();
                final Font agendaFontTime = PropertyUtils.getFontProperty("agendafonttime", "11:0");
                // Every row computes the same width from the same font and format, so the time
                // labels line up. A sample text measuring 38.3 gives 40.3, rounded up to a minimum
                // width of 41 in createTimeLabel.
                final double maxTimeWidth = DialogUtils.getTextWidth(agendaFontTime, shortDateFormat.format(new Date(0))) + 2;

                final HBox hbox = new HBox();
                // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the time box never
                // shrinks below its preferred width.
                hbox.setMinWidth(Double.NEGATIVE_INFINITY);
                hbox.setAlignment(Pos.BASELINE_RIGHT);
                hbox.setPadding(new Insets(0, 7, 0, 0));

                // With both day bounds given, clock times are shown. Otherwise EventFormatter
                // builds a date-or-time label for the event.
                if (dayDate != null && nextDayDate != null && !isAlwaysDisplayDateOrTime()) {
                    Date startTime = event.getStartTime();
                    // An event that began on an earlier day shows dayDate's time as its start in
                    // this day's row.
                    if (startTime.before(dayDate)) {
                        startTime = dayDate;
                    }

                    final Label labelStart = createTimeLabel(textColorTime, agendaFontTime, maxTimeWidth, shortDateFormat.format(startTime));
                    hbox.getChildren().add(labelStart);

                    if (displayEndTime) {
                        final Label sep = new Label(" - ");
                        sep.setFont(agendaFontTime);
                        if (textColorTime != null) {
                            sep.setTextFill(textColorTime);
                        } else {
                            sep.setStyle("-fx-text-fill: text-color-darkgray;");
                        }
                        hbox.getChildren().add(sep);

                        // The end is not clamped to nextDayDate, so an event running past the day
                        // shows its real end time.
                        final Label labelEnd = createTimeLabel(textColorTime, agendaFontTime, maxTimeWidth, shortDateFormat.format(event.getEndTime()));
                        hbox.getChildren().add(labelEnd);
                    }
                } else {
                    final String minuteEventTime = EventFormatter.formatEventDateLabel(event, calendarData, dayDate, nextDayDate, true, true);
                    hbox.getChildren().add(createTimeLabel(textColorTime, agendaFontTime, maxTimeWidth, minuteEventTime));
                }
                hBoxTimeAndTitle.getChildren().add(hbox);
                hBoxTimeAndTitle.setAlignment(Pos.BASELINE_LEFT);
            }
        }

        // The checkbox needs both the setting, off by default, and EventFormatter allowing the
        // event's calendar.
        if (PropertyUtils.getBooleanProperty("eventsfloatingagendacheckbox", false) && EventFormatter.isDropAllowed(event, calendarData.getCalendar(event))) {
            final CheckBox checkBox = new CheckBox();
            checkBox.setPadding(new Insets(4));
            // The listener acts only when the new state differs from the completed tag in the
            // title. So setSelected below, called after the listener is attached, matches the tag
            // and triggers no update.
            checkBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
                if (newValue != EventFormatter.hasCompletedTag(event.getTitle())) {
                    EventFormatter.completeEvent(calendarData, event, newValue, true, new ConvertTranslations());
                    calendarActionsManager.refreshViews();
                }
            });
            checkBox.setSelected(EventFormatter.hasCompletedTag(event.getTitle()));
            hBoxTimeAndTitle.getChildren().add(checkBox);
        }

        // The calendar colour then appears as a separate marker. Otherwise it is carried by the
        // bar or by the title text colour.
        if (!backgroundBar && !PropertyUtils.getBooleanProperty("agendaswcalcoltxt", true)) {
            final Node calendarColorNode = DialogUtils.createCalendarColorNode(event, calendarData);
            hBoxTimeAndTitle.getChildren().add(calendarColorNode);
            hBoxTimeAndTitle.setAlignment(Pos.BASELINE_LEFT);
        }

        if (PropertyUtils.getBooleanProperty("iconsdisplayagenda", true)) {
            Utils.createEventIconView(event, calendarData, hBoxTimeAndTitle, null);
        }

        final Region agendaTextTitle = DialogUtils.createTextRegion(event.getTitleText(calendarData, new ConvertTranslations(), dayDate, false, false), font, textColorDate, false, true);
        if (EventFormatter.hasCompletedTag(event.getTitle())) {
            // 0 leaves the event unchanged, 1 (the default) fades it, 2 strikes the title through,
            // and other values change nothing. With agendafadepasttr at its default 5, the opacity
            // is 1 - 5 * 0.1 = 0.5.
            switch (PropertyUtils.getIntegerProperty("displaycompletedevents", 1)) {
                case 0:
                    // Do nothing.
                    break;

                case 1:
                    contentBox.setOpacity(1 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1);
                    break;

                case 2:
                    agendaTextTitle.getStyleClass().add("strikethrough");
                    break;
            }
        }

        final VBox agendaTitleVBox = new VBox();
        agendaTitleVBox.getChildren().add(agendaTextTitle);
        hBoxTimeAndTitle.getChildren().add(agendaTitleVBox);

        // A zero minimum and unbounded maximum let the title shrink and stretch with its VBox. The
        // growing VBox pushes the status icons to the right edge.
        agendaTextTitle.setMinWidth(0);
        agendaTextTitle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(agendaTitleVBox, Priority.ALWAYS);

        if (textColorDate != null) {
            agendaTitleVBox.setStyle("-fx-fill: " + DialogUtils.toCss(textColorDate));
        }

        if (displayIcons) {
            // Icons are colour-inverted only without a bar; with a bar no adjustment is passed.
            final ColorAdjust inverse = backgroundBar ? null : DialogUtils.invertColorAdjust;
            final HBox iconsHBox = new HBox();
            iconsHBox.getChildren().addAll(EventFormatter.getEventIcons(event, inverse));
            iconsHBox.setPadding(new Insets(2, 0, 0, 0));
            hBoxTimeAndTitle.getChildren().add(iconsHBox);
        }
        // Location and description added below still appear, because agendaTitleVBox is already
        // inside this row.
        contentBox.getChildren().add(hBoxTimeAndTitle);

        if (displayLocation && event.isHasLocation()) {
            final Font locationFont = PropertyUtils.getFontProperty("agendafontlocation", "11:0");
            final Region agendaTextLoc = DialogUtils.createTextRegion(event.getLocation(), locationFont, textColorLocation, false, true);
            if (textColorLocation == null) {
                agendaTextLoc.setStyle("-fx-text-fill: text-color-darkgray;");
            }
            agendaTitleVBox.getChildren().add(agendaTextLoc);
        }

        if (displayDescription && event.isHasComment()) {
            final Font descriptionFont = PropertyUtils.getFontProperty("agendafontdescription", "11:0");
            final Region agendaTextDesc = DialogUtils.createTextRegion(event.getDisplayComment(), descriptionFont, textColorDescription, false, true);
            if (textColorDescription == null) {
                agendaTextDesc.setStyle("-fx-text-fill: text-color-darkgray;");
            }
            agendaTitleVBox.getChildren().add(agendaTextDesc);
        }

        if (PropertyUtils.getBooleanProperty("agendafadepast", true)) {
            // Events whose end is not after now count as past. Taking the minimum keeps an already
            // faded completed event from being brightened: a future completed event stays at
            // min(0.5, 1) = 0.5.
            contentBox.setOpacity(Math.min(contentBox.getOpacity(), event.getEndTime().after(calendarData.getNow()) ? 1 : 1 - PropertyUtils.getIntegerProperty("agendafadepasttr", 5) * 0.1));
        }
    }

    /**
     * Override to return <code>true</code> to always display time and date.
     */
    protected boolean isAlwaysDisplayDateOrTime() {
        // Returning true drops the all-day shortcut and the clamped clock times in favour of
        // EventFormatter's date label.
        return false;
    }

    @Override
    public void setupPadding() {
        // With a bar, the outer padding applies only when roundedCorners is set; without one,
        // contentBox gets 6 on each side and 3 below. Either way contentBox keeps a 4 bottom
        // margin inside a VBox.
        if (backgroundBar) {
            contentBox.setPadding(SceneStyler.themedInsets(new Insets(2, 4, 2, 4), 1, 2));
            setPadding(roundedCorners ? SceneStyler.themedInsets(new Insets(2, 2, 0, 2), 0, 1) : new Insets(0, 0, 0, 0));
        } else {
            contentBox.setPadding(new Insets(0, 6, 3, 6));
        }
        VBox.setMargin(contentBox, new Insets(0, 0, 4, 0));
    }

    /**
     * A null colour falls back to the dark-gray CSS fill. Right alignment within the shared
     * rounded-up minimum width right-aligns the times in one column.
     */
    private static Label createTimeLabel(final Color textColor, final Font font, final double width, final String text) {
        final Label label = new Label(text);
        label.setFont(font);
        if (textColor != null) {
            label.setTextFill(textColor);
        } else {
            label.setStyle("-fx-text-fill: text-color-darkgray;");
        }
        label.setAlignment(Pos.BASELINE_RIGHT);
        label.setMinWidth(Math.ceil(width));

        return label;
    }

    /**
     * Final, so subclasses cannot add labels this way; the row's labels come from the constructor.
     */
    @Override
    public final void addLabelsToVBox(final SimpleEvent regularEvent, final CalendarData calendarData, final VBox vbox, final Date dayDate, final Date nextDayDate, final boolean forWidget, final Color textColor, final Font font, final int nrLines, final boolean isJustTime, final boolean displayReminderRelativeOffset, final CellStyle cellStyle, final LocationLabelStyle locationLabelStyle, final CalendarActionsManager calendarActionsManager) {
        // Do nothing.
    }

    @Override
    @Nullable
    public Date getTime() {
        return getSimpleEvent().getStartTime();
    }
}
