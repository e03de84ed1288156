/*
 * Builds the header strip at the top of a month-grid day: a date label, an optional short weekday
 * name, an optional day-of-year number, and a label showing either the week number or a plus sign.
 * setStartDate is called for each day shown; it fills the labels through the DayHeaderFormatter,
 * chooses their text colors and sets a first-of-month pseudo class. Clicking the date or weekday
 * opens a popup with an agenda view of that day, which can be moved into its own window. Clicking
 * the week-number label starts a new all-day event on the day.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jetbrains.annotations.NotNull;

public class MonthViewsSubViewSingleDayHeader extends HBox {


    private final Label dateLabel;
    private final Label weekdayLabel;
    private final Label dayOfYearLabel;
    private final Label weekNumberLabel;

    private Date startDate;
    private ViewContext context;
    private DayDisplaySettings displaySettings;
    private DayHeaderFormatter headerFormatter;
    /**
     * Multiplier applied to the header width to size the day popup; it stays 2.0 unless the
     * four-argument constructor is given another value.
     */
    private float widthFactor = 2.0f;
    /**
     * True only when the header is built through the two-argument constructor; the white
     * first-of-month date color then also depends on isHeaderVisible.
     */
    private boolean compactMode;

    /**
     * True if any one of three settings allows it: vertical scrolling on (default true), header
     * name off (default false), or header on the first day on (default true). With all defaults
     * the result is true.
     */
    static boolean isHeaderVisible() {
        return PropertyUtils.getBooleanProperty("monthverticalscrollable", true) || !PropertyUtils.getBooleanProperty("monthheadername", false)
                || PropertyUtils.getBooleanProperty("monthheaderonfirst", true);
    }

    public MonthViewsSubViewSingleDayHeader(ViewContext context, DayDisplaySettings displaySettings) {
        this(context, displaySettings, new DefaultHeaderFormatter(), 2.0f);
        compactMode = true;
    }

    public MonthViewsSubViewSingleDayHeader(ViewContext context, DayDisplaySettings displaySettings, DayHeaderFormatter headerFormatter, float widthFactor) {
        super();

        this.context = context;

        this.displaySettings = displaySettings;
        
        this.headerFormatter = headerFormatter;
        this.widthFactor = widthFactor;
        
        setAlignment(Pos.CENTER_LEFT);
        getStyleClass().add("month-header");
        setPadding(new Insets(1, 2, 1, 2));

        dateLabel = new Label();
        // Fonts come from the monthdatefont and monthweekdayfont settings; setStartDate reads the
        // date font again, so a changed setting takes effect on the next date.
        dateLabel.setFont(PropertyUtils.getFontProperty("monthdatefont", "16:0"));
        getChildren().add(dateLabel);
        
        weekdayLabel = new Label();
        weekdayLabel.setFont(PropertyUtils.getFontProperty("monthweekdayfont", "11:0"));
        weekdayLabel.setPadding(new Insets(0, 0, 0, 5));
        getChildren().add(weekdayLabel);
        
        dayOfYearLabel = new Label();
        dayOfYearLabel.getStyleClass().add("dayofyear");
        HBox.setHgrow(dayOfYearLabel, Priority.ALWAYS);
        // The day-of-year label sits centered in a BorderPane that takes the spare width, which
        // pushes the week-number label to the right end.
        BorderPane dayOfYearHBox = new BorderPane(); 
        getChildren().add(dayOfYearHBox);
        dayOfYearHBox.setCenter(dayOfYearLabel);
        
        // Only primary clicks open the popup, sized to the header width times widthFactor, so a
        // 120 px header with factor 2 gives a 240 px popup. The event is not consumed, so parent
        // handlers also receive the click.
        EventHandler<MouseEvent> showDayPopup = event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                showDayPopup(context, dateLabel.getScene().getWindow(), startDate, getWidth() * this.widthFactor, this, displaySettings.isPopDescription());
            }
        };
        
        dateLabel.setOnMouseClicked(showDayPopup);
        weekdayLabel.setOnMouseClicked(showDayPopup);
        
        HBox.setHgrow(dayOfYearHBox, Priority.ALWAYS);
        weekNumberLabel = new Label();
        getChildren().add(weekNumberLabel);
        // Starts an all-day event draft on this day; consuming the click keeps parent handlers,
        // such as a day cell's select or double-click handling, from seeing it.
        weekNumberLabel.setOnMouseClicked(event -> {
            context.actionsManager.createEvent(null, new CalendarEventDraft().setStart(startDate).setAllDay(true));
            event.consume();
        });
    }

    /**
     * Opens an auto-hiding popup owned by window, holding an agenda view of startDate and placed
     * near headerRegion on screen. customStyle chooses between showing descriptions with the week
     * popup font and color and hiding them.
     */
    public static void showDayPopup(ViewContext context, Window window, Date startDate, double width, Region headerRegion, boolean customStyle) {
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setPrefWidth(width);
        scrollPane.getStyleClass().add("my-popup-scrollpane");
        // The content starts transparent so the popup is not seen at its first, guessed height;
        // opacity is restored after the deferred resize below.
        scrollPane.setOpacity(0);

        StackPane stackPane = new StackPane(scrollPane);

        AgendaViewsSubViewSingleDay agendaViewsSubViewSingleDay = createAgendaViewsSubViewSingleDayForPopUp(context, startDate, stackPane);
        if (customStyle) {
            // The description font falls back to the weekfont setting and then to 13; the color
            // falls back to 0.
            agendaViewsSubViewSingleDay.descriptionDisplayOptions = CellStyle.Companion.getShowAll().withFont(
                    PropertyUtils.getFontProperty("weekpopupdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0"))).withColor(
                    PropertyUtils.getIntColorProperty("weekpopupdesccol", 0)
            );
        } else {
            agendaViewsSubViewSingleDay.descriptionDisplayOptions = CellStyle.Companion.getShowNone();
        }

        agendaViewsSubViewSingleDay.popoutIconImageView.setImage(EventFormatter.loadIcon("separatewindow.png"));
        // Accepting every transfer mode on drag-over lets items be dropped onto the popup's agenda
        // view.
        agendaViewsSubViewSingleDay.setOnDragOver(event -> {
            event.acceptTransferModes(TransferMode.ANY);
            event.consume();
        });

        scrollPane.setContent(agendaViewsSubViewSingleDay);
        // First height guess: the agenda's preferred height at the popup width plus 150 px of
        // room.
        scrollPane.setPrefHeight(agendaViewsSubViewSingleDay.prefHeight(width) + 150);

        Popup popup = new Popup();
        stackPane.getStyleClass().add("month-popup-background");
        popup.getContent().add(stackPane);
        popup.setAutoHide(true);
        Point2D headerRegionOffset = headerRegion.localToScreen(0.0, 0.0);
        // Centers the popup horizontally over headerRegion, then moves it 20 px left and 20 px up.
        // For example, a header at screen x 500 that is 120 px wide, with a 240 px popup, gives
        // 500 - (240 - 120) / 2 - 20 = 420.
        popup.setX(headerRegionOffset.getX() - (width - headerRegion.getWidth()) / 2 - 20);
        popup.setWidth(width);
        popup.setY(headerRegionOffset.getY() - 20);
        popup.show(window);

        // A single primary click on the pop-out icon moves the content into a separate owned
        // window titled with the day. The stackPane is removed from the popup before it becomes
        // the new scene's root, since a scene root cannot also be a child elsewhere; the window
        // takes the popup's position and size.
        agendaViewsSubViewSingleDay.popoutIconImageView.setOnMouseClicked(event -> {
            if (event.getClickCount() != 1) {
                return;
            }

            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }

            Stage stage = new Stage();
            stage.initOwner(window);
            stage.setTitle(EventFormatter.formatDayAndTime(context.settings, startDate));

            popup.hide();
            popup.getContent().remove(stackPane);

            stage.setScene(new Scene(stackPane));
            stage.setX(popup.getX());
            stage.setY(popup.getY());
            stage.setWidth(popup.getWidth());
            stage.setHeight(popup.getHeight());

            stage.show();
        });

        // Deferred twice so the height is measured after the popup has been shown and previously
        // queued work has run. Then the popup is resized to the new preferred height and
        // shown (it stays transparent until then).
        Platform.runLater(() -> {
            Platform.runLater(() -> {
                scrollPane.setPrefHeight(agendaViewsSubViewSingleDay.prefHeight(width) + 50);
                popup.sizeToScene();
                scrollPane.setOpacity(1);
            });
        });

        DialogUtils.requestLayout(scrollPane);
    }

    @NotNull
    public static AgendaViewsSubViewSingleDay createAgendaViewsSubViewSingleDayForPopUp(ViewContext context, Date startDate, Pane pane) {
        // Builds the popup agenda for one day, fixed to startDate through a new property that
        // nothing else changes, and uses AgendaHeaderFactory for its headers.
        AgendaViewsSubViewSingleDay agendaViewsSubViewSingleDay = new AgendaViewsSubViewSingleDay(context, pane, new AgendaHeaderFactory(context), false);
        agendaViewsSubViewSingleDay.setStartDate(new SimpleObjectProperty<>(startDate));
        agendaViewsSubViewSingleDay.setAutoReloadEvents(true);
        return agendaViewsSubViewSingleDay;
    }
    
    /**
     * Refreshes every label for the given day. Text, colors, style classes and the pseudo class
     * are all reset on each call, so the header can be reused for another date.
     */
    public void setStartDate(Date startDate){
        this.startDate = startDate;
        
        CalendarData calendarData = context.settings;
        
        Calendar calendar = calendarData.toCalendar(startDate);
        // showDate holds only on the first day of a month; in compact mode it also needs
        // isHeaderVisible to be true.
        boolean showDate = calendar.get(Calendar.DAY_OF_MONTH) == 1 && (!compactMode || isHeaderVisible());
        String header = headerFormatter.formatHeader(calendar, startDate, calendarData);

        // White text is used on a shown first-of-month and dark gray otherwise, but only the
        // first-of-month branch below uses this color.
        Color fontColor = showDate ? Color.WHITE : Color.color(0.2, 0.2, 0.2);

        dateLabel.setText(header);
        dateLabel.setFont(PropertyUtils.getFontProperty("monthdatefont", "16:0"));
        
        boolean showWeekDayLabel = PropertyUtils.getBooleanProperty("monthweekdayeachday", false);
        DialogUtils.setVisibleManaged(weekdayLabel, showWeekDayLabel);
        if (showWeekDayLabel) {
            DateFormat df = calendarData.getDateFormat("EE", new ConvertTranslations());
            weekdayLabel.setText(df.format(startDate));
        }
        
        // There are three cases. Today, unless the header is hidden, binds all three labels to the
        // today color. A shown first-of-month gets a fixed color. Every other day binds to the
        // date color. The unbind calls are needed because setting a bound property throws.
        if (calendarData.isToday(startDate) && !displaySettings.isHeaderHidden()) {
            dateLabel.textFillProperty().bind(displaySettings.getTodayFontColor());
            weekdayLabel.textFillProperty().bind(displaySettings.getTodayFontColor());
            weekNumberLabel.textFillProperty().bind(displaySettings.getTodayFontColor());
        } else if (showDate && !displaySettings.isHeaderHidden()) {
            dateLabel.textFillProperty().unbind();
            dateLabel.setTextFill(fontColor);
            weekdayLabel.textFillProperty().unbind();
            weekdayLabel.setTextFill(fontColor);
            weekNumberLabel.textFillProperty().unbind();
            weekNumberLabel.setTextFill(fontColor);
        } else {
            dateLabel.textFillProperty().bind(displaySettings.getDateFontColor());
            weekdayLabel.textFillProperty().bind(displaySettings.getDateFontColor());
            weekNumberLabel.textFillProperty().bind(displaySettings.getDateFontColor());
        }

        weekNumberLabel.getStyleClass().removeAll("weeknr", "plussign");
        // The number appears only when the day's week number differs from the previous day's,
        // which is the first day of a week. For example, if the day is in week 10 and the day
        // before is in week 9, the label reads 10. Other days, or formatters hiding week numbers,
        // show a plus sign.
        if (headerFormatter.isWeekNumberShown() && calendarData.getWeekNumber(calendar.getTime()) != calendarData.getWeekNumber(calendarData.addDays(-1, calendar.getTime()))) {
            weekNumberLabel.setText(String.valueOf(calendarData.getWeekNumber(calendar.getTime())));
            weekNumberLabel.getStyleClass().add("weeknr");
        } else {
            weekNumberLabel.setText("+");
            weekNumberLabel.getStyleClass().add("plussign");
        }
        
        boolean showDayOfYear = headerFormatter.isDayYearShown();
        DialogUtils.setVisibleManaged(dayOfYearLabel, showDayOfYear);
        if (showDayOfYear) {
            // A fresh calendar from createCalendar gives the day of year; for example, February 1
            // yields 32.
            Calendar calendar2 = calendarData.createCalendar(); 
            calendar2.setTime(startDate);
            dayOfYearLabel.setText(String.valueOf(calendar2.get(Calendar.DAY_OF_YEAR)));
        }

        // The first-of-month pseudo class lets CSS style those headers to match the white text
        // chosen above.
        DialogUtils.setPseudoClassState(showDate, "first-day-of-month", this);
    }
}
