/*
 * Builds the detail pane for one event and keeps it current. The constructor lays out a fixed
 * skeleton of the title label and two button rows, then buildContent fills the rows between them.
 * A calendar-data listener and a time-format redraw listener can call buildContent again, and each
 * call replaces only the rows and the buttons. Ticking an event task is the one edit made here: it
 * marks the view dirty and schedules a delayed task on a daemon timer. saveChanges writes the
 * event, and both onClose and leaveView call it.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.foundation.ClosableView;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.FutureResult;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.EventTask;
import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.CustomerNotification;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.AttachmentRow;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang.StringUtils;

/**
 * The details of an event: title in the calendar's colour, time, location, calendar, recurrence,
 * description (event tasks can be ticked here), reminders, guests, SMS notifications,
 * categories, conference data and attachments; below them Edit, Delete and Close and the
 * event's actions. The view follows changes of the event in the calendar data.
 */
public class DetailView extends BasePaneRowsVBox implements ClosableView {

    /**
     * The event currently shown. buildContent replaces it, and the task check boxes, buttons and
     * saves use this field rather than the event they were built with.
     */
    public Event event;
    /**
     * Set by a task tick and cleared by saveChanges just before it saves, so a second saveChanges
     * with no new tick does nothing.
     */
    public boolean needsSave;
    public final CalendarData dataStore;
    /**
     * Edit, Delete and Close, rebuilt by buildButtons on every buildContent.
     */
    public final HBox hBoxButtons = new HBox(5);
    /**
     * The calendar's event actions; it stays empty when the event has no calendar.
     */
    public final HBox hBoxButtons2 = new HBox(5);
    private final ViewContext context;
    private final DetailCalendarListener calendarListener;
    private final Redrawable timeFormatListener;
    /**
     * Handed to the calendar listener; it starts out holding the constructor's event.
     */
    private final SimpleObjectProperty<Event> selectedProperty;
    private final Label headerLabel = new Label();
    /**
     * Created on the first task tick and reused afterwards; as a daemon timer it does not keep the
     * JVM running.
     */
    private Timer saveTimer;
    private boolean inPopUpWindow;

    public DetailView(Event event, ViewContext context) {
        super(context.bundle);
        this.event = event;
        this.context = context;
        this.dataStore = context.settings;
        this.selectedProperty = new SimpleObjectProperty<>(event);
        headerLabel.getStyleClass().add("detail-title");
        headerLabel.setWrapText(true);
        headerLabel.setPadding(new Insets(12, 10, 8, 10));
        headerLabel.setMaxWidth(Double.MAX_VALUE);
        // The skeleton must exist before buildContent runs, because buildContent keeps exactly
        // these three nodes and inserts its rows right after headerLabel.
        vBoxEntries.getChildren().add(headerLabel);
        vBoxEntries.getChildren().add(hBoxButtons);
        vBoxEntries.getChildren().add(hBoxButtons2);
        buildContent(event, context, selectedProperty);
        // Registered after the first build; leaveView removes it again.
        calendarListener = new DetailCalendarListener(this, context, selectedProperty);
        dataStore.addCalendarDataListener(calendarListener);
        // The times follow a change of the time format at once.
        timeFormatListener = () -> buildContent(this.event, context, selectedProperty);
        // The redraw uses the event field, not the constructor argument, so it shows the event the
        // view currently holds even after buildContent has switched it.
        PropertyUtils.registerRedrawListener(timeFormatListener, "maintenanceforcetimeformat");
    }

    /**
     * Fills the view for the event: the rows after the title, then the buttons.
     */
    public void buildContent(Event e, ViewContext ctx, SimpleObjectProperty selected) {
        // Stored first, so the check boxes and buttons built below act on this event.
        this.event = e;
        Calendar calendar = dataStore.getCalendar(e);
        headerLabel.setText(e.getDisplayTitle(dataStore));
        int color = EventFormatter.INSTANCE.getEventColor(e, true, calendar, false, dataStore);
        // The title bar takes the event's colour, and its text turns black when
        // DialogUtils.isLight calls that colour light and white otherwise, so it stays readable.
        headerLabel.setStyle("-fx-background-color: #" + DialogUtils.toHex(color) + "; -fx-text-fill: "
                + (DialogUtils.isLight(DialogUtils.toColor(color)) ? "black" : "white") + "; -fx-font-size: 18px;");

        List<javafx.scene.Node> rows = new ArrayList<>();
        // The first row is always the time range, formatted in the data store's time zone.
        rows.add(new Label(EventFormatter.INSTANCE.formatEventRange(e, dataStore, new ConvertTranslations(), dataStore.getTimeZone(), ctx.bundle)));
        if (e.isHasLocation()) {
            Label location = new Label(e.getLocation());
            location.getStyleClass().add("hyperlink");
            location.setWrapText(true);
            location.setOnMouseClicked(m -> Browser.openLocation(e.getLocation()));
            rows.add(location);
        }
        // An event without a calendar gets no calendar row; the same null also disables Edit and
        // Delete and leaves the action row empty.
        if (calendar != null) {
            rows.add(new Label(ctx.bundle.getString("calendar") + ": " + calendar.getDisplayTitle()));
        }
        if (e.isRecurring()) {
            // If the recurrence cannot be parsed, the stack trace is printed and the view is built
            // without a recurrence row.
            try {
                rows.add(new Label(dataStore.parseRecurrence(e).getAsText(new ConvertTranslations(), dataStore, true, ctx.bundle)));
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        // Event task lines are cut out of the description because they appear below as check
        // boxes. A blank remainder leaves out the description row and its copy button.
        String comment = e.getCommentWithoutEventTasks(e.getDisplayComment());
        if (StringUtils.isNotBlank(comment)) {
            Label description = new Label(comment);
            description.setWrapText(true);
            Button copy = new Button(ctx.bundle.getString("copy"));
            copy.setOnAction(new CopyCommentHandler(this));
            HBox row = new HBox(5, description, copy);
            // The description takes the spare width, which keeps the copy button at the right end
            // of the row.
            HBox.setHgrow(description, Priority.ALWAYS);
            rows.add(row);
        }
        List<EventTask> tasks = e.get_eventTasks();
        for (EventTask task : tasks) {
            CheckBox box = new CheckBox(task.getText());
            box.setSelected(task.getDone());
            // A tick writes the new state into the task, writes the whole task list back into the
            // event's comment, and then marks the view for saving.
            box.selectedProperty().addListener((o, a, b) -> {
                task.setDone(b);
                event.saveEventTasksIntoComment(tasks);
                scheduleSave();
            });
            rows.add(box);
        }
        List<Reminder> reminders = e.getReminders(new ConvertTranslations(), dataStore);
        if (!reminders.isEmpty()) {
            rows.add(header(ctx.bundle.getString("reminders")));
            for (Reminder reminder : reminders) {
                // Each reminder reads as its minutes before the start, the word for minutes, and
                // the method's enum name in lower case in brackets.
                rows.add(new Label(reminder.getInMinutes(e.getStartTime()) + " " + ctx.bundle.getString("minutes")
                        + " (" + reminder.getMethod().name().toLowerCase() + ")"));
            }
        }
        List<Attendee> attendees = e.getAttendees(new ConvertTranslations(), dataStore);
        if (!attendees.isEmpty()) {
            rows.add(header(ctx.bundle.getString("edit_attendees")));
            for (Attendee attendee : attendees) {
                // A guest with a blank name shows only the email; otherwise it reads as name
                // followed by the email in angle brackets, with " - status" added when a status
                // exists.
                String name = StringUtils.isBlank(attendee.getValue()) ? attendee.getEmail() : attendee.getValue() + " <" + attendee.getEmail() + ">";
                String status = attendee.getStatus() == null ? null : attendee.getStatus().getLabel(ctx.bundle);
                rows.add(new Label(status == null ? name : name + " - " + status));
            }
        }
        for (CustomerNotification notification : e.getCustomerNotifications()) {
            rows.add(new CustomerNotificationDisplayRow(notification, ctx, e));
        }
        // Categories are shown only for EXCHANGEEWS calendars, and only when the event has some.
        if (calendar != null && calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS && StringUtils.isNotBlank(e.getExchangeCategories())) {
            rows.add(new ExchangeCategoriesOfEventOrTask(e, calendar.getFkAccount(), ctx, false, false));
        }
        if (StringUtils.isNotBlank(e.getConferenceEntryPointsJson())) {
            rows.add(new ConferenceDetailViewItem(e, ctx.bundle));
        }
        for (Attachment attachment : e.getAttachments()) {
            rows.add(new AttachmentRow(attachment, ctx.bundle));
        }

        // Drops the rows of the previous build but keeps the title and both button rows. On the
        // first build, [title, buttons, buttons2] becomes [title, rows…, buttons, buttons2].
        vBoxEntries.getChildren().retainAll(headerLabel, hBoxButtons, hBoxButtons2);
        int index = vBoxEntries.getChildren().indexOf(headerLabel) + 1;
        vBoxEntries.getChildren().addAll(index, rows);
        buildButtons(calendar);
    }

    private Label header(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("detailBoldHeader");
        label.setPadding(new Insets(8, 0, 0, 0));
        return label;
    }

    private void buildButtons(Calendar calendar) {
        hBoxButtons.getChildren().clear();
        hBoxButtons.setAlignment(Pos.CENTER_LEFT);
        hBoxButtons.setPadding(new Insets(10, 0, 0, 0));
        // Edit and Delete need a calendar that reports itself writable; Close is always enabled.
        boolean editable = calendar != null && calendar.isWritable();
        Button edit = new Button(context.bundle.getString("edit"));
        edit.setDisable(!editable);
        edit.setOnAction(a -> context.actionsManager.openEvent(event));
        Button delete = new Button(context.bundle.getString("delete"));
        delete.setDisable(!editable);
        // The window is looked up at click time and is null when the view is not in a scene;
        // onClose is handed over as the callback.
        delete.setOnAction(a -> context.actionsManager.deleteEventWithConfirmation(event, getScene() != null ? getScene().getWindow() : null, this::onClose));
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button close = new Button(context.bundle.getString("close"));
        close.setOnAction(a -> onClose());
        hBoxButtons.getChildren().addAll(edit, delete, spacer, close);

        hBoxButtons2.getChildren().clear();
        if (calendar != null) {
            // The window supplier is evaluated only when an action asks for it, not when the
            // buttons are built.
            hBoxButtons2.getChildren().addAll(new EventDetailActions(event, context, () -> getScene() == null ? null : getScene().getWindow()).buildActions(calendar, this));
        }
    }

    private void scheduleSave() {
        // Every tick schedules another DetailRefreshTask one second later on the same timer.
        // Earlier tasks are not cancelled, so several quick ticks queue several tasks.
        needsSave = true;
        if (saveTimer == null) {
            saveTimer = new Timer(true);
        }
        saveTimer.schedule(new DetailRefreshTask(this), 1000);
    }

    /**
     * Stores the changes made in the view (ticked event tasks).
     */
    public void saveChanges() {
        if (!needsSave) {
            return;
        }
        needsSave = false;
        dataStore.saveEvent(event);
    }

    public void onClose() {
        // Saves before asking the actions manager to close, so a pending tick is kept.
        saveChanges();
        context.actionsManager.closeView(this);
    }

    @Override
    public void leaveView() {
        // Saves pending ticks, then detaches the calendar listener, and cancelling the timer
        // discards any tasks still queued.
        saveChanges();
        dataStore.removeCalendarDataListener(calendarListener);
        if (saveTimer != null) {
            saveTimer.cancel();
        }
    }

    @Override
    public void canBeClosed(FutureResult<Boolean> result) {
        // Never vetoes closing; onClose and leaveView save pending ticks instead.
        result.finished(true);
    }

    @Override
    public void setIsInPopUpWindow(boolean inPopUpWindow) {
        this.inPopUpWindow = inPopUpWindow;
    }
}
