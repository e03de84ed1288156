/*
 * Shows one detail pane for several selected calendar items and applies bulk actions to all of
 * them: delete, move or copy to a date, send as email text, build a template, change calendar, set
 * label or event color, and set an individual color. The constructor builds one of two layouts,
 * chosen by SceneStyler.isModernTheme(). Both layouts add the entry list, the action buttons and
 * the keep-selection check box. The calendar and color rows are added only when the selection
 * holds a SimpleEvent. Each bulk action walks selectedItems, saves through layoutContext.settings,
 * then calls fireDataChanged and actionsManager.refresh. The view registers itself as a
 * CalendarDataListener so that calendarDataChanged rebuilds the entry list, and leaveView removes
 * that registration.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.ClosableView;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.FutureResult;
import com.prilelia.desktop.foundation.MeetingResponseException;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.LabelCache;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GoogleEventLabel;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.TemplateFolder;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.edit.HBoxCalendarEventColors;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import kotlin.Unit;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

public class MultiDetailView extends BasePaneRowsVBox implements ClosableView, CalendarDataListener {

    /**
     * Set by createColorRow and read back inside its own callback to get the chosen color index
     * and label id; it stays null when no SimpleEvent is selected.
     */
    private HBoxCalendarEventColors eventColorsBox;
    /**
     * Both this and colorPicker exist only when the "proprietarycolors" property is true;
     * applyColorToEvents reads colorPicker, so it may only run after createCustomColorRow has
     * built it.
     */
    private CheckBox colorCheckBox;
    private ColorPicker colorPicker;

    /**
     * The live list handed to the constructor, kept without copying; actions iterate it at the
     * moment they run, and confirmDeleteEvents empties it.
     */
    ObservableList<CalendarItem> selectedItems;
    ViewContext layoutContext;
    /**
     * Container that rebuildEntryList clears and refills, so each layout branch creates it before
     * the first rebuild.
     */
    VBox eventList;

    public MultiDetailView(ObservableList<CalendarItem> events, ViewContext layoutContext) {
        super(layoutContext.bundle);
        this.selectedItems = events;
        this.layoutContext = layoutContext;

        // The modern branch builds styled cards and returns early; the code after this block
        // builds the classic row layout instead.
        if (SceneStyler.isModernTheme()) {
            ResourceBundle bundle = layoutContext.bundle;
            vBoxEntries.setSpacing(18);
            vBoxEntries.setPadding(new Insets(16, 20, 20, 20));
            vBoxEntries.getStyleClass().addAll("multi-detail", "modern-dialog");

            Label heading = new Label(bundle.getString("events"));
            heading.getStyleClass().add("multi-title");
            // The count is taken once here and is not updated when the selection changes later.
            Label count = new Label(String.valueOf(events.size()));
            count.getStyleClass().add("multi-count");

            HBox headingRow = new HBox(8, heading, count);
            headingRow.setAlignment(Pos.BASELINE_LEFT);
            headingRow.setPadding(new Insets(0, 28, 0, 0));
            paneRows.addNodeAt(headingRow, null, 0);

            eventList = new VBox(8);
            paneRows.addNodeAt(eventList, null, 0);

            // Must follow the creation of eventList, because rebuildEntryList clears that
            // container before filling it.
            rebuildEntryList(events, layoutContext);

            VBox actionsCard = new VBox();
            actionsCard.getStyleClass().add("option-card");
            actionsCard.getChildren().addAll(
                    createActionButton("M8 2v4 M16 2v4 M3 10h18 M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z",
                            "movetodate", this::moveEventsToDate, true, false),
                    createActionButton("M9 9h11a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H9a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z M5 15H4a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2h9a2 2 0 0 1 2 2v1",
                            "copytodate", this::copyEventsToDate, false, false),
                    createActionButton("M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M22 7l-8.99 5.73a2 2 0 0 1-2.02 0L2 7",
                            "sendasemail", this::sendEventsAsEmail, false, false),
                    createActionButton("M14 2H7a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V7z M14 2v5h5 M9 13h6 M9 17h6",
                            "createtemplate", this::createTemplateFromEvents, false, true)
            );
            paneRows.addNodeAt(actionsCard, null, 0);

            // findAny picks one SimpleEvent as the reference for the initial calendar, color and
            // picker values; tasks alone give no calendar or color controls.
            Optional<CalendarItem> first = events.stream().filter(b -> b instanceof SimpleEvent).findAny();
            if (first.isPresent()) {
                SimpleEvent event = (SimpleEvent) first.get();
                Calendar calendar = layoutContext.settings.getCalendar(event);

                VBox secondaryCard = new VBox(14);
                secondaryCard.setPadding(new Insets(14, 16, 14, 16));

                HBox calendarRow = createCalendarRow(event);
                // Relies on the selector row's label being its first child; adding the label and
                // combo to calendarGroup below moves them out of calendarRow, because a JavaFX
                // node has only one parent.
                Label calendarLabel = (Label) calendarRow.getChildren().get(0);
                calendarLabel.getStyleClass().add("multi-field-label");
                ComboBox<Calendar> calendarCombo = Utils.findChildOfType(ComboBox.class, calendarRow);
                calendarCombo.setMinWidth(0);
                // A preferred width of 0 with an unbounded maximum lets the combo fill the card's
                // width instead of sizing itself to its longest calendar name.
                calendarCombo.setPrefWidth(0);
                calendarCombo.setMaxWidth(Double.MAX_VALUE);
                calendarCombo.setConverter(new CalendarStringConverter(this));
                VBox calendarGroup = new VBox(6, calendarLabel, calendarCombo);
                secondaryCard.getChildren().add(calendarGroup);

                HBoxCalendarEventColors colorRow = createColorRow(event, calendar);
                if (!colorRow.getChildren().isEmpty()
                        && colorRow.getChildren().get(0) instanceof FlowPane) {
                    FlowPane colorFlowPane = (FlowPane) colorRow.getChildren().get(0);
                    // Wrap length tracks the pane width minus 122 and never drops below 150, e.g.
                    // width 400 gives 278 and width 250 gives 150; the listener below keeps it
                    // current on resize.
                    colorFlowPane.setPrefWrapLength(Math.max(150, getWidth() - 122));
                    widthProperty().addListener((value, oldValue, newValue) ->
                            colorFlowPane.setPrefWrapLength(Math.max(150, newValue.doubleValue() - 122)));
                }
                secondaryCard.getChildren().add(colorRow);

                HBox customColorRow = createCustomColorRow(event, calendar);
                if (customColorRow != null) {
                    secondaryCard.getChildren().add(customColorRow);
                }

                VBox secondaryContainer = new VBox(secondaryCard);
                secondaryContainer.getStyleClass().add("option-card");
                paneRows.addNodeAt(secondaryContainer, null, 0);
            }

            // Uses "mulkeepsel", the same property key that clearSelectionUnlessKept reads.
            CheckBox keepSelectionCheckBox = Utils.createCheckBox(
                    bundle.getString("keepselectionafterperformingaction"),
                    "mulkeepsel",
                    false
            );
            VBox.setMargin(keepSelectionCheckBox, new Insets(0, 0, 0, 4));
            paneRows.addNodeAt(keepSelectionCheckBox, null, 0);

            // The count in the label is the selection size at construction time.
            Button deleteButton = new Button(
                    StringFormatter.format(bundle.getString("deletecountevents"), events.size()),
                    StageWindow.createModernIcon("M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11v6 M14 11v6", 16)
            );
            deleteButton.setGraphicTextGap(8);
            deleteButton.getStyleClass().add("danger-button");
            deleteButton.setOnAction(event -> confirmDeleteEvents());
            HBox deleteRow = new HBox(deleteButton);
            deleteRow.setAlignment(Pos.CENTER_RIGHT);
            paneRows.addNodeAt(deleteRow, null, 0);

            // Balanced by the removal in leaveView; the return below keeps the classic layout from
            // being added as well.
            layoutContext.settings.addCalendarDataListener(this);
            return;
        }

        this.paneRows.addSectionHeader(layoutContext.bundle.getString("actions"));

        Button buttonDelete = this.paneRows.addButton(layoutContext.bundle.getString("delete"),
                event -> confirmDeleteEvents());
        buttonDelete.getStyleClass().add("delete");

        this.paneRows.addButton(layoutContext.bundle.getString("sendasemail"),
                event -> sendEventsAsEmail());

        this.paneRows.addButton(layoutContext.bundle.getString("movetodate"),
                event -> moveEventsToDate());

        this.paneRows.addButton(layoutContext.bundle.getString("copytodate"),
                event -> copyEventsToDate());

        this.paneRows.addButton(layoutContext.bundle.getString("createtemplate"),
                event -> createTemplateFromEvents());


        // Same reference-event rule as in the modern branch: calendar and color rows appear only
        // when a SimpleEvent is selected.
        Optional<CalendarItem> first = events.stream().filter(b -> b instanceof SimpleEvent).findAny();

        if (first.isPresent()) {
            SimpleEvent event = (SimpleEvent) first.get();

            this.paneRows.addNodeAt(createCalendarRow(event), null, 0);

            Calendar calendar = layoutContext.settings.getCalendar(event);

            this.paneRows.addNodeWithTopMargin(createColorRow(event, calendar), 8);


            // Custom color!
            HBox customColor = createCustomColorRow(event, calendar);
            if (customColor != null) {
                this.paneRows.addNodeWithTopMargin(customColor, 5);
            }
        }

        CheckBox keepSelectionAfterPerformingActionCheckBox = Utils.createCheckBox(
                layoutContext.bundle.getString("keepselectionafterperformingaction"),
                "mulkeepsel",
                false
        );
        this.paneRows.addNodeAt(keepSelectionAfterPerformingActionCheckBox, null, 0);

        this.paneRows.addSectionHeader(layoutContext.bundle.getString("events"));


        eventList = new VBox(5);
        this.paneRows.addNodeAt(eventList, null, 0);

        rebuildEntryList(events, layoutContext);

        layoutContext.settings.addCalendarDataListener(this);

    }

    /**
     * Builds the calendar selector from the visible calendars, preselecting the reference event's
     * calendar. When the selection spans several calendars, the value is cleared and a prompt is
     * shown instead. This happens before the listener below is attached, so it does not ask for
     * confirmation.
     */
    private HBox createCalendarRow(SimpleEvent event) {
        HBox calendarHBox = Utils.createCalendarSelectorRow(layoutContext.bundle.getString("calendar"),
                layoutContext.settings.getVisibleCalendars(true),
                layoutContext.settings.getCalendar(event),
                null);

        ComboBox<Calendar> calendarComboBox = Utils.findChildOfType(ComboBox.class, calendarHBox);

        if (hasEventsInDifferentCalendars()) {
            calendarComboBox.setValue(null);
            calendarComboBox.setPromptText(layoutContext.bundle.getString("eventsbelongtodifferentcalendars"));
        }

        // Every change of the selected calendar asks for confirmation. Only the OK button moves
        // each selected SimpleEvent into the chosen calendar; the data-changed notification and
        // refresh then fire once after the loop.
        calendarComboBox.getSelectionModel().selectedItemProperty().addListener((value, oldValue, newValue) -> {
            Calendar calendar = (Calendar) newValue;

            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(layoutContext.bundle.getString("reallyallchangecalendar"));
            ButtonType okType = new ButtonType(layoutContext.bundle.getString("ok"));
            alert.getButtonTypes().setAll(
                    new ButtonType(layoutContext.bundle.getString("cancel")),
                    okType
            );
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == okType) {
                selectedItems.stream()
                        .filter(b -> b instanceof SimpleEvent)
                        .map(b -> (SimpleEvent) b)
                        .forEach(selectedEvent -> {

                            CalendarData d = layoutContext.settings;
                            Event i = d.getEvent(selectedEvent);
                            Calendar oldCalendar = d.getCalendar(selectedEvent);
                            // The old label is looked up before the calendar is changed, so its
                            // color and name are still at hand for finding a matching label in the
                            // target calendar.
                            GoogleEventLabel googleEventLabel = null;
                            if (StringUtils.isNotBlank(i.getEventLabelId())) {
                                googleEventLabel = LabelCache.getInstance().getLabelById(oldCalendar.getPk(), i.getEventLabelId());
                            }
                            // Records the old calendar's id on the event once; an id that is
                            // already set is never overwritten.
                            if (i.getOrigCalendarId() == null) {
                                i.setOrigCalendarId(oldCalendar.getIdurl());
                            }


                            // different accounts?
                            if (!StringUtils.isBlank(i.getOrigCalendarId())) {
                                Calendar c = CalendarData.instance.getCalendar((SimpleEvent) i);
                                if (c.getFkAccount() != calendar.getFkAccount()) {
                                    Event oldEvent = i;
                                    i = Event.eventInitWithUserDataOfEvent(i, new ConvertTranslations(), CalendarData.instance);
                                    CalendarData.instance.deleteEvent(oldEvent);
                                    DatabaseAccess.getInstance().save(i);
                                }
                            }

                            // Reassignment happens after any account switch, so the new event
                            // object is the one that receives the new calendar key.
                            i.setFkCalendar(calendar.getPk());

                            // Labels belong to a calendar. A new label is looked up first by the
                            // same id in the target calendar, then by the old label's background
                            // color and name. If neither matches, the label id becomes an empty
                            // string. The color index is cleared in every case.
                            if (StringUtils.isNotBlank(i.getEventLabelId()) && oldCalendar.getPk() != calendar.getPk()) {
                                GoogleEventLabel label = LabelCache.getInstance().getLabelById(calendar.getPk(), i.getEventLabelId());
                                if (label == null && googleEventLabel != null) {
                                    label = LabelCache.getInstance().findLabel(calendar.getPk(), googleEventLabel.getBackgroundColor(), googleEventLabel.getName());
                                }

                                i.setEventLabelId(label != null ? label.getLabelId() : "");
                                i.setEventColorIndex(null);
                            }

                            // Marks the event for upload before it is saved.
                            i.setNeedsUpload(true);

                            d.saveEvent(i);
                        });
                layoutContext.settings.fireDataChanged();
                layoutContext.actionsManager.refresh();

                // Runs only after the confirmed change; a cancelled dialog saves nothing and keeps
                // the selection.
                clearSelectionUnlessKept();
            }
        });
        return calendarHBox;
    }

    /**
     * Builds the label and event-color row for the reference event. The callback saves the chosen
     * color and label to every editable selected event only when it receives false. The row is
     * enabled only for a Google calendar when all selected events share one calendar.
     */
    private HBoxCalendarEventColors createColorRow(SimpleEvent firstEvent, Calendar calendar) {
        eventColorsBox = new HBoxCalendarEventColors(enabled -> {
            if (!enabled) {
                selectedItems.forEach(event -> {
                    if (event instanceof SimpleEvent) {
                        try {
                            SimpleEvent eventEntry = (SimpleEvent) event;

                            if (layoutContext.settings.isEditable(eventEntry)) {

                                Event localEvent = layoutContext.settings.getEvent(eventEntry);

                                // A recurring event is first passed to resolveRecurringEvent, and
                                // the color is written to the event that call returns.
                                if (localEvent.isRecurring()) {
                                    localEvent = layoutContext.settings.resolveRecurringEvent(localEvent, false);
                                }

                                localEvent.setEventColorIndex(eventColorsBox.getSelectedEventColor());
                                localEvent.setEventLabelId(eventColorsBox.getSelectedEventLabelId());

                                layoutContext.settings.saveEvent(localEvent);
                            }
                        } catch (MeetingResponseException e) {
                            e.printStackTrace();
                            DialogUtils.showError(e);
                        }
                    }
                });

                // Notifies once after all events are saved, not once per event.
                layoutContext.settings.fireDataChanged();
                layoutContext.actionsManager.refresh();
            }
            // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        }, calendar, firstEvent, layoutContext.bundle);
        eventColorsBox.setTriggerAllChanges(true);

        DialogUtils.setEnabled(
                eventColorsBox,
                calendar.getCalendarType() == Calendar.CalendarType.GOOGLE && !hasEventsInDifferentCalendars()
        );
        return eventColorsBox;
    }

    private HBox createCustomColorRow(SimpleEvent firstEvent, Calendar calendar) {

        // Returns null when the property is off, and both layouts then skip the row.
        if (PropertyUtils.getBooleanProperty("proprietarycolors", false)) {

            HBox hBoxCustomColor = new HBox(5);

            colorCheckBox = new CheckBox(layoutContext.bundle.getString("color"));
            // Check box state is taken from the reference event only: checked when it has an
            // individual color.
            colorCheckBox.setSelected(firstEvent.individualColor() != null);
            colorCheckBox.selectedProperty().addListener(new MultiDetailViewListener(this));
            hBoxCustomColor.getChildren().add(colorCheckBox);

            hBoxCustomColor.setAlignment(Pos.CENTER_LEFT);
            // The picker starts with the color EventFormatter computes for the reference event;
            // the reference event's individual color replaces it when one is set.
            colorPicker = new ColorPicker(DialogUtils.toFxColor(EventFormatter.getEventColor(firstEvent, true, calendar, false, layoutContext.settings)));
            if (firstEvent.individualColor() != null) {
                colorPicker.setValue(DialogUtils.toFxColor(firstEvent.individualColor()));
            }
            // The picker is visible only while the check box is selected.
            colorPicker.visibleProperty().bind(colorCheckBox.selectedProperty());
            // Each value change rewrites the individual color of every editable selected event,
            // not just the reference event.
            colorPicker.valueProperty().addListener((value, oldValue, newValue) -> {
                applyColorToEvents(colorCheckBox.isSelected(), selectedItems, layoutContext);
            });
            hBoxCustomColor.getChildren().add(colorPicker);

            return hBoxCustomColor;
        }

        return null;
    }

    /**
     * Wraps the icon in a fixed 20×20 box so that every row aligns the same. setAll replaces the
     * button's default style classes, and first and last add edge classes for the first and last
     * rows of the card.
     */
    private Button createActionButton(String svg, String textKey, Runnable action, boolean first, boolean last) {
        Node iconPath = StageWindow.createModernIcon(svg, 20);
        StackPane iconBox = new StackPane(iconPath);
        iconBox.setMinSize(20, 20);
        iconBox.setPrefSize(20, 20);
        iconBox.setMaxSize(20, 20);

        Button button = new Button(layoutContext.bundle.getString(textKey), iconBox);
        button.setGraphicTextGap(14);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        button.getStyleClass().setAll("button", "action-row");
        if (first) {
            button.getStyleClass().add("first");
        }
        if (last) {
            button.getStyleClass().add("last");
        }
        button.setOnAction(event -> action.run());
        return button;
    }

    /**
     * Clears eventList and hands each item in order to a DetailEntryConsumer built with this view
     * and context.
     */
    private void rebuildEntryList(ObservableList<CalendarItem> selectedItems, ViewContext layoutContext) {
        eventList.getChildren().clear();
        selectedItems.forEach(new DetailEntryConsumer(this, layoutContext));
    }

    /**
     * When active is true, writes the picker's color as an int to each editable selected
     * SimpleEvent; when false, sets the individual color to null. Recurring events are resolved
     * first, and one notification and refresh follow the loop.
     */
    final void applyColorToEvents(Boolean active, ObservableList<CalendarItem> selectedItems, ViewContext layoutContext) {
        selectedItems.forEach(event -> {
            if (event instanceof SimpleEvent) {
                try {
                    SimpleEvent eventEntry = (SimpleEvent) event;

                    if (layoutContext.settings.isEditable(eventEntry)) {

                        Event localEvent = layoutContext.settings.getEvent(eventEntry);

                        if (localEvent.isRecurring()) {
                            localEvent = layoutContext.settings.resolveRecurringEvent(localEvent, false);
                        }

                        localEvent.setIndividualColor(active ? DialogUtils.colorToInt(colorPicker.getValue()) : null);

                        layoutContext.settings.saveEvent(localEvent);
                    }
                } catch (MeetingResponseException e) {
                    e.printStackTrace();
                    DialogUtils.showError(e);
                }
            }
        });

        layoutContext.settings.fireDataChanged();
        layoutContext.actionsManager.refresh();
    }

    /**
     * An empty selection returns without creating a folder.
     */
    private void createTemplateFromEvents() {
        if (selectedItems.size() == 0) {
            return;
        }

        TemplateFolder tf = new TemplateFolder();
        // The folder is named after the first item's display title, and it is saved before any
        // events are added to it.
        tf.setName(selectedItems.get(0).getDisplayTitle(layoutContext.settings));
        tf.setLinkedEvents(true);

        TemplatesManager.getInstance().saveFolder(null, tf);

        // Only SimpleEvents are added to the template; tasks in the selection are skipped.
        selectedItems.filtered(b -> b instanceof SimpleEvent)
                .forEach(b -> {

                    Event event = layoutContext.settings.getEvent((SimpleEvent) b);

                    TemplatesManager.getInstance().addEventToFolder(event, tf, layoutContext.settings);
                });

        DialogUtils.showInfoDialog(layoutContext.bundle.getString("templatecreated"), "information", layoutContext.bundle, null, null);
    }

    @Override
    public void leaveView() {
        // Called by the controller whenever this view is replaced or its pane closed.
        layoutContext.settings.removeCalendarDataListener(this);
    }

    /**
     * Needs at least one selected item, since get(0) seeds the dialog's date with the first item's
     * date in the settings' time zone.
     */
    private void moveEventsToDate() {
        SimpleObjectProperty<Date> date = new SimpleObjectProperty<>(selectedItems.get(0).getDate(layoutContext.settings.getTimeZone()));

        DatePickerDialog dialog = new DatePickerDialog(layoutContext.settings, layoutContext.bundle, date);
        // Runs when the dialog signals. Each event keeps its own start time on the chosen date:
        // events at 9:00 and 14:00 moved to a new day still start at 9:00 and 14:00 there. The
        // "dragdropsendsnotifications" property is passed to moveEvent for each event.
        dialog.refreshNotifier.addListener(() -> {
            selectedItems.stream()
                    .filter(b -> b instanceof SimpleEvent)
                    .map(b -> (SimpleEvent) b)
                    .forEach(event -> {
                        try {
                            layoutContext.settings.moveEvent(
                                    event,
                                    layoutContext.settings.combineDateAndTime(date.get(), event.getStartTime()),
                                    PropertyUtils.getBooleanProperty("dragdropsendsnotifications", false),
                                    false,
                                    null
                            );
                        } catch (MeetingResponseException e) {
                            e.printStackTrace();
                            DialogUtils.showEventError(event, layoutContext.bundle.getString("recurrence_cannot_create_exception"), layoutContext, getScene().getWindow());
                        }
                    });

            // Notification, refresh and the selection rule run once after all moves.
            layoutContext.settings.fireDataChanged();
            layoutContext.actionsManager.refresh();

            clearSelectionUnlessKept();
        });
        dialog.show(getScene().getWindow());
    }

    /**
     * Same flow as moveEventsToDate, except each event is copied to the chosen date at its own
     * start time and no MeetingResponseException is caught here.
     */
    private void copyEventsToDate() {
        SimpleObjectProperty<Date> date = new SimpleObjectProperty<>(selectedItems.get(0).getDate(layoutContext.settings.getTimeZone()));

        DatePickerDialog dialog = new DatePickerDialog(layoutContext.settings, layoutContext.bundle, date);
        dialog.refreshNotifier.addListener(() -> {
            selectedItems.stream()
                    .filter(b -> b instanceof SimpleEvent)
                    .map(b -> (SimpleEvent) b)
                    .forEach(event ->
                            layoutContext.settings.copyEvent(event,
                                    layoutContext.settings.combineDateAndTime(date.get(), event.getStartTime())));

            layoutContext.settings.fireDataChanged();
            layoutContext.actionsManager.refresh();

            clearSelectionUnlessKept();
        });
        dialog.show(getScene().getWindow());
    }

    /**
     * Builds a plain-text email body from the selection, kept in selection order by
     * forEachOrdered.
     */
    private void sendEventsAsEmail() {
        StringBuilder body = new StringBuilder();
        selectedItems.stream().map(b -> {
            if (b instanceof SimpleEvent) {
                DateFormat dateFormat = layoutContext.settings.getTimeFormat();
                DateFormat dateFormatLocalized = DateFormats.getDateFormat(layoutContext.settings.getTimeZone());
                SimpleEvent se = (SimpleEvent) b;
                // Each event becomes a line with start and end, each given as time then date,
                // followed by the duration in parentheses. The title follows on the next line,
                // then the location and comment when present, then a blank line.
                String entry = dateFormat.format(se.getStartTime()) + " " + dateFormatLocalized.format(se.getStartTime()) + " - " + dateFormat.format(se.getEndTime()) + " " + dateFormatLocalized.format(se.getEndTime()) + " (" + EventFormatter.formatDuration(se.getStartTime(), se.getEndTime()) + ")\n" +
                        se.getDisplayTitle(layoutContext.settings) + "\n";
                if (se.isHasLocation()) {
                    entry += se.getLocation() + "\n";
                }
                if (se.isHasComment()) {
                    entry += se.getComment() + "\n";
                }
                entry += "\n";
                return entry;
            } else if (b instanceof Task2) {
                Task2 d = (Task2) b;

                String entry = "[" + (d.isCompleted() ? "x" : " ") + "] ";
                if (d.isHasDueDate()) {
                    DateFormat dateFormat = layoutContext.settings.getTimeFormat();
                    entry += dateFormat.format(d.getDueDateAsDate(layoutContext.settings.getTimeZone())) + " ";
                }
                entry += d.getDisplayTitle(layoutContext.settings) + "\n";

                return entry;
            }
            return "";
        })
                .forEachOrdered(body::append);


        // The first two arguments are empty strings; only the body and context are filled in.
        Browser.createEmail(
                "",
                "",
                body.toString(),
                layoutContext
        );
    }

    /**
     * Compares each SimpleEvent's calendar key with that of one picked event. Non-event items
     * count as matching, so keys 3, 3 and 5 give true, while 3 and a task give false. The get()
     * throws when no SimpleEvent is selected, and both callers run only after one was found.
     */
    private boolean hasEventsInDifferentCalendars() {
        SimpleEvent event = (SimpleEvent) selectedItems.stream().filter(b -> b instanceof SimpleEvent).findAny().get();

        if (!selectedItems.stream().allMatch(b -> {
            if (b instanceof SimpleEvent) {
                return ((SimpleEvent) b).getFkCalendar() == event.getFkCalendar();
            }
            return true;
        })) {
            return true;
        }

        return false;
    }

    /**
     * Asks for confirmation. On Delete, each item is deleted with false passed to deleteItem, and
     * then the shared selection list is emptied.
     */
    private void confirmDeleteEvents() {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setContentText(layoutContext.bundle.getString("reallydeleteevents"));
        ButtonType okType = new ButtonType(layoutContext.bundle.getString("delete"));
        alert.getButtonTypes().setAll(
                new ButtonType(layoutContext.bundle.getString("cancel")),
                okType
        );
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == okType) {
            selectedItems.forEach(b -> layoutContext.settings.deleteItem(b, false));
            selectedItems.clear();
            layoutContext.settings.fireDataChanged();
            layoutContext.actionsManager.refresh();

            clearSelectionUnlessKept();
        }
    }

    /**
     * Clears the selected event unless the "mulkeepsel" property is true.
     */
    private void clearSelectionUnlessKept() {
        if (!PropertyUtils.getBooleanProperty("mulkeepsel", false)) {
            layoutContext.actionsManager.setSelectedEvent((SimpleEvent) null);
        }
    }

    /**
     * Unlike clearSelectionUnlessKept, this clears the selected event without checking the
     * keep-selection property.
     */
    public void onClose() {
        layoutContext.actionsManager.setSelectedEvent((SimpleEvent) null);
    }

    @Override
    public void canBeClosed(FutureResult<Boolean> u) {
        // Reports at once that the view can close; there is nothing to confirm.
        u.finished(true);
    }

    @Override
    public void setIsInPopUpWindow(boolean popupWindow) {

    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/multidetailview.fxml";
    }

    /**
     * Posts the rebuild onto the JavaFX application thread, so it runs there whichever thread
     * sends the notification.
     */
    @Override
    public void calendarDataChanged() {
        Platform.runLater(() -> rebuildEntryList(selectedItems, layoutContext));
    }

    @Override
    public void calendarDataFilterChanged() {

    }
}
