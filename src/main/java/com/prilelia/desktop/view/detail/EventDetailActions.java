/*
 * Provides the actions offered from an event's detail view: sharing it by email or SMS,
 * duplicating it into the editor, saving it as a template, printing, exporting to ICS, turning it
 * into a task, and showing diagnostic dumps. Each instance is bound to one event and one view
 * context. The calendar data store and the actions manager are taken from that context, and the
 * window supplier is asked for the owner window at the moment each dialog opens. buildActions is
 * the entry point for the UI: it builds either modern-theme icon buttons with task and overflow
 * menus or a classic row of image buttons, each wired to one public action method. The remote
 * debug action fetches data on a background thread and hands the result back to the JavaFX thread
 * through Platform.runLater.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.exchange.ExchangeCalendarSyncManager;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.CalDavSync;
import com.prilelia.desktop.controller.PrintHtmlUtilsHolder;
import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.TaskDraft;
import com.prilelia.desktop.foundation.FoundationException;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SecretStore;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Attendee;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.calengooserver.ServerClient;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.IcsConverter;
import com.prilelia.desktop.persistency.TemplatesManager;
import com.prilelia.desktop.view.FileChooserHelper;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import app.color.ColorUtils;
import unnamed.StageWindow;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;

/**
 * Every action works on the event passed to the constructor, and that field is final, so showing a
 * different event needs a new instance.
 */
public final class EventDetailActions {
    private final Event event;
    private final ViewContext context;
    private final CalendarData database;
    private final CalendarActionsManager calendarActions;
    /**
     * Stored as a supplier rather than a Window, so print, save and debug dialogs attach to
     * whichever window hosts the view when the action runs.
     */
    private final java.util.function.Supplier<Window> windowSupplier;

    public EventDetailActions(Event event, ViewContext context, java.util.function.Supplier<Window> windowSupplier) {
        this.event = event;
        this.context = context;
        // The context's settings field is the calendar data store used for reloading, deleting,
        // formatting and account lookup below.
        this.database = context.settings;
        this.calendarActions = context.actionsManager;
        this.windowSupplier = windowSupplier;
    }

    /**
     * Builds the mail body from location and comment, with a newline only when both exist. For
     * example, location "Room 4" and comment "Agenda" give "Room 4\nAgenda", and with no location
     * the body is just "Agenda". The recipient is passed empty.
     */
    public final void emailEvent() {
        StringBuilder sb = new StringBuilder();
        if (this.event.isHasLocation()) sb.append(this.event.getLocation());
        if (this.event.isHasComment()) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(this.event.getComment());
        }
        Browser.createEmail("", this.event.getDisplayTitle(this.database), sb.toString(), this.context);
    }

    public final void sendSms() {
        StringBuilder sb = new StringBuilder(this.event.getDisplayTitle(this.database));
        if (this.event.isHasLocation()) { sb.append(" @").append(this.event.getLocation()); }
        // The newline is left out only when the title is empty and there is no location, so the
        // comment never starts with a blank line.
        if (this.event.isHasComment()) { if (sb.length() > 0) sb.append("\n"); sb.append(this.event.getComment()); }
        ServerClient.INSTANCE.sendSms(this.context, sb.toString());
    }

    /**
     * Reloads the event from the store before copying, so the copy is built from stored data
     * rather than this in-memory instance. The copy is then handed to the editor. If parsing
     * fails, the stack trace is printed and no editor opens.
     */
    public final void copyEvent(DetailView detailView) {
        try {
            // reloadEvent can throw ParseException, which is why the whole copy sits inside the
            // try.
            Event e = this.database.reloadEvent(this.event);
            Event eventCopy = Event.eventInitWithUserDataOfEvent(e, new ConvertTranslations(), this.database);
            this.calendarActions.openEditor(eventCopy, null, detailView);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public final void saveAsTemplate() {
        TemplatesManager.getInstance().saveAsTemplate(this.event, null, this.database);
    }

    /**
     * The owner window is resolved now, so the print dialog belongs to the current window.
     */
    public final void printEvent() {
        try {
            PrintHtmlUtilsHolder.instance.printEvent(this.event, this.windowSupplier.get(), this.context);
        } catch (FoundationException e) {
            e.printStackTrace();
            // A FoundationException from printing is shown to the user as the localized no-printer
            // message.
            DialogUtils.showMessage(this.context.bundle.getString("noprintererror"), this.context.bundle, null);
        }
    }

    /**
     * Hands the actions manager a task draft with the event's title, start time and comment, plus
     * a callback that removes the event. This is what makes it a conversion rather than a copy.
     */
    public final void convertToTask() {
        this.context.actionsManager.createTask(new TaskDraft(
                this.event.getDisplayTitle(this.database),
                this.event.getStartTime(),
                this.event.getComment(),
                () -> {
                    // A recurring event is removed as a whole series, so no stray occurrences
                    // remain after the conversion.
                    if (this.event.isRecurring()) {
                        this.database.deleteSeries(this.event, true);
                    } else {
                        this.database.deleteEvent(this.event);
                    }
                    // Selection is cleared after the delete and before the change notification, so
                    // listeners redraw without pointing at the removed event.
                    this.calendarActions.selectEvent((SimpleEvent) null);
                    this.database.fireDataChanged();
                }
        ));
    }

    /**
     * Same draft as convertToTask, but the callback is null, so the event stays in the calendar.
     */
    public final void copyToTask() {
        this.context.actionsManager.createTask(new TaskDraft(
                this.event.getDisplayTitle(this.database),
                this.event.getStartTime(),
                this.event.getComment(),
                null
        ));
    }

    /**
     * Collects the event's toString, its instance descriptions, attendees, reminders and calendar
     * id into one text, then shows it in a resizable 600 by 600 stage.
     */
    public final void showDebugInfo() {
        AnchorPane pane = new AnchorPane();
        String text = this.event.toString();
        List<String> instances = this.database.getInstanceDescriptions(this.event);
        text += "\n\nInstances:";
        int i = 0;
        for (String s : instances) {
            text += "\n" + s;
            i++;
            // The counter rises after each line is appended, so the break fires after the 21st
            // instance. With 30 instances, 21 are listed and then "Skipping instances". With
            // exactly 21 instances, the marker still appears.
            if (i > 20) {
                text += "\nSkipping instances";
                break;
            }
        }
        text += "\n\nAttendees:";
        for (Attendee a : this.event.getAttendees(new ConvertTranslations(), this.database)) {
            text += "\n" + a.toString(new ConvertTranslations(), this.database, this.event);
        }
        text += "\n\nReminders:";
        List<Reminder> reminders = this.event.getReminders(new ConvertTranslations(), this.database);
        text += "\nuseGCReminders: " + this.event.isUseGCReminders();
        // The reminder list may be null. The useGCReminders flag above is printed either way.
        if (reminders != null) {
            for (Reminder r : reminders) {
                text += "\n" + r.toString();
            }
        }
        // The calendar id comes from the store's calendar for this event, not from the calendar
        // passed to buildActions.
        text += "\n\nCalendar ID: " + this.database.getCalendar(this.event).getIdurl();

        // The text area is anchored to all edges of the pane, so it grows with the stage.
        Utils.addAnchoredChild(pane, new TextArea(text));
        DialogUtils.showInStage("Event", pane, 600, 600, true, this.windowSupplier.get(), null);
    }

    /**
     * Picks the source from the event's own calendar type. CalDAV fetches the raw ICS data from
     * the server, and any other type is read as an Exchange item. In both paths a dialog with a
     * spinner opens at once, and a background thread later replaces the spinner with the result.
     */
    public final void showExchangeDebugInfo() {
        final EventDetailActions self = this;
        if (self.database.getCalendar(self.event).getCalendarType() == Calendar.CalendarType.CALDAV) {
            ProgressIndicator pi = new ProgressIndicator();
            // A progress of -1 puts the JavaFX indicator into its indeterminate spinning state.
            pi.setProgress(-1.0);
            final AnchorPane pane = new AnchorPane(pi);
            DialogUtils.showInStage("Event " + self.event.getIdentifier(), pane, 600, 600, true, self.windowSupplier.get(), null);
            // The network call runs off the FX thread so the UI stays responsive. Only the swap of
            // the pane's children is posted back with runLater, because the scene graph may only
            // be changed on the FX thread.
            new Thread(() -> {
                try {
                    Account account = self.database.getAccount(self.event);
                    // The sync object is built from the event's account credentials, URL and
                    // CalDAV depth, with no tasks subtype. Only its connector is used, to fetch
                    // this one event's data.
                    CalDavSync s = new CalDavSync(account.getUsername(), account.getPassword(new ColorUtils()), account.getUrl(), TasksAccount.TasksAccountSubType.NONE, false, self.database, account.getCalDAVDepth(), account);
                    final String ics = s.getConnector().fetchEventData(self.event);
                    Platform.runLater(() -> {
                        pane.getChildren().clear();
                        Utils.addAnchoredChild(pane, new TextArea(ics));
                    });
                } catch (Exception e) { e.printStackTrace(); DialogUtils.showException(e); }
            }).start();
            // Returning here keeps the CalDAV path from also running the Exchange lookup below.
            return;
        }
        ProgressIndicator pi = new ProgressIndicator();
        pi.setProgress(-1.0);
        final AnchorPane pane = new AnchorPane(pi);
        DialogUtils.showInStage("Event", pane, 600, 600, true, self.windowSupplier.get(), null);
        new Thread(() -> {
            try {
                // The item is bound by parsing the event's identifier as an Exchange item id and
                // loading its first-class properties.
                final ExchangeCalendarSyncManager s = new ExchangeCalendarSyncManager(self.database, self.database.getAccount(self.event), self.context);
                final Item item = s.getService().bindToItem(ItemId.getItemIdFromString(self.event.getIdentifier()), PropertySet.FirstClassProperties);
                // The text is built on the FX thread, after the property bag has already been
                // loaded in the background.
                Platform.runLater(() -> {
                    StringBuilder sb = new StringBuilder();
                    try {
                        // Each loaded property is written as "uri: value". Recurrence and
                        // occurrence values also get their dates formatted with the store's
                        // date-time format.
                        for (PropertyDefinition def : item.getPropertyBag().getProperties().keySet()) {
                            Object obj = item.getPropertyBag().getProperties().get(def);
                            sb.append(def.getUri()).append(": ").append(obj.toString()).append("\n");
                            if (obj instanceof Recurrence) {
                                Recurrence recurrence = (Recurrence) obj;
                                sb.append("startDate: ").append(self.database.getDateTimeFormat().format(recurrence.getStartDate())).append("\n");
                                sb.append("endDate: ").append(self.database.getDateTimeFormat().format(recurrence.getEndDate())).append("\n");
                                sb.append("isRegenerationPattern: ").append(recurrence.isRegenerationPattern()).append("\n");
                                sb.append("numberOfOccurrences: ").append(recurrence.getNumberOfOccurrences()).append("\n");
                                sb.append("hasEnd: ").append(recurrence.hasEnd()).append("\n");
                            }
                            if (obj instanceof OccurrenceInfo) {
                                OccurrenceInfo occurrenceInfo = (OccurrenceInfo) obj;
                                sb.append("start: ").append(self.database.getDateTimeFormat().format(occurrenceInfo.getStart())).append("\n");
                                sb.append("end: ").append(self.database.getDateTimeFormat().format(occurrenceInfo.getEnd())).append("\n");
                                sb.append("originalStart: ").append(self.database.getDateTimeFormat().format(occurrenceInfo.getOriginalStart())).append("\n");
                            }
                        }
                        // Appointments also get their start, end and general time zones, plus the
                        // count and address of every required and optional attendee.
                        if (item instanceof Appointment) {
                            Appointment appointment = (Appointment) item;
                            sb.append("Start timezone: ").append(appointment.getStartTimeZone()).append("\n");
                            sb.append("End timezone: ").append(appointment.getEndTimeZone()).append("\n");
                            sb.append("Timezone: ").append(appointment.getTimeZone()).append("\n");
                            sb.append("Required Attendees: ").append(appointment.getRequiredAttendees().getCount()).append("\n");
                            for (microsoft.exchange.webservices.data.property.complex.Attendee a : appointment.getRequiredAttendees()) {
                                sb.append("Attendee: ").append(a.getAddress()).append("\n");
                            }
                            sb.append("Optional Attendees: ").append(appointment.getOptionalAttendees().getCount()).append("\n");
                            for (microsoft.exchange.webservices.data.property.complex.Attendee a : appointment.getOptionalAttendees()) {
                                sb.append("Attendee: ").append(a.getAddress()).append("\n");
                            }
                        }
                    } catch (ServiceLocalException e) {
                        e.printStackTrace();
                        sb.append(e.getLocalizedMessage());
                    }
                    // Removing the spinner before adding the text area leaves only the result in
                    // the pane.
                    pane.getChildren().clear();
                    Utils.addAnchoredChild(pane, new TextArea(sb.toString()));
                });
            } catch (Exception e) { e.printStackTrace(); DialogUtils.showException(e); }
        }).start();
    }

    /**
     * Asks for a target file and writes the event to it in ICS form as UTF-8. If the chooser is
     * cancelled, nothing is written.
     */
    public final void saveAsIcs() {
        FileChooserHelper fch = new FileChooserHelper();
        // This key lets the helper remember the last directory used for this dialog.
        fch.initialDirKey = "detailsaveicsdir";
        fch.setTitle(this.context.bundle.getString("save"));
        fch.fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(this.context.bundle.getString("icsfile") + " (*.ics)", "*.ics"));
        File f = fch.showSaveDialog(this.windowSupplier.get());
        if (f != null) {
            try {
                // This constructor creates the file, or truncates an existing one, before the
                // converter writes.
                PrintWriter pw = new PrintWriter(f, "utf-8");
                IcsConverter.writeEvent(new SecretStore(), pw, this.database, this.event);
                pw.close();
            } catch (IOException | ParseException e) {
                e.printStackTrace();
                DialogUtils.showError("Detail View Save", e);
            }
        }
    }

    /**
     * Returns the action controls in display order. In the modern theme: the task menu if shown,
     * then copy, email, SMS and print icons, then an overflow menu holding the template, ICS and
     * debug entries. Otherwise: a flat row of image buttons covering the same actions, with task
     * buttons in the middle and debug buttons at the end.
     */
    public final java.util.List<Node> buildActions(Calendar calendar, DetailView detailView) {
        List<Node> buttons = new ArrayList<>();
        // Task actions appear only when the task manager has at least one visible account.
        boolean showTasks = this.database.getTaskManager().hasVisibleAccount();
        if (SceneStyler.isModernTheme()) {
            if (showTasks) {
                buttons.add(createTaskMenu());
            }
            // The second argument is a bundle key; createSvgButton resolves it for the tooltip.
            buttons.add(createSvgButton("M9 9h11a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H9a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z M5 15H4a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2h9a2 2 0 0 1 2 2v1", "editcopy", () -> copyEvent(null)));
            buttons.add(createSvgButton("M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M22 7l-8.99 5.73a2 2 0 0 1-2.02 0L2 7", "sendasemail", this::emailEvent));
            buttons.add(createSvgButton("M7 2h10a2 2 0 0 1 2 2v16a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V4a2 2 0 0 1 2-2z M12 18h.01", "sendassms", this::sendSms));
            buttons.add(createSvgButton("M6 9V2h12v7 M6 18H4a2 2 0 0 1-2-2v-5a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v5a2 2 0 0 1-2 2h-2 M6 14h12v8H6z", "print", this::printEvent));
            // The overflow menu is added last so it ends the row. The calendar is passed on to
            // decide its debug entries.
            buttons.add(createMoreMenu(calendar));
            return buttons;
        }
        // Both copy buttons pass null to copyEvent for the detail view.
        Button copyButton = createImageButton("copyedit.png", this.context.bundle.getString("editcopy"), () -> copyEvent(null));
        buttons.add(copyButton);
        buttons.add(createImageButton("sendemail.png", this.context.bundle.getString("sendasemail"), this::emailEvent));
        buttons.add(createImageButton("phonesms.png", this.context.bundle.getString("sendassms"), this::sendSms));
        buttons.add(createImageButton("createtemplate.png", this.context.bundle.getString("savecurrenteventastemplate"), this::saveAsTemplate));
        buttons.add(createImageButton("print.png", this.context.bundle.getString("print"), this::printEvent));
        buttons.add(createImageButton("saveICS.png", "Save event as ICS file.", this::saveAsIcs));
        if (showTasks) {
            buttons.add(createStyledImageButton("newtask.png", this.context.bundle.getString("converttotask"), this::convertToTask));
            buttons.add(createStyledImageButton("copytask.png", this.context.bundle.getString("copytotask"), this::copyToTask));
        }
        buttons.add(createImageButton("debug.png", "Show event details for debugging.", this::showDebugInfo));
        // Exchange and CalDAV calendars both get a button wired to showExchangeDebugInfo, which
        // branches by calendar type itself. Other types get only the generic debug button.
        if (calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS) {
            buttons.add(createImageButton("debugExchange.png", "Show Exchange event details for debugging.", this::showExchangeDebugInfo));
        } else if (calendar.getCalendarType() == Calendar.CalendarType.CALDAV) {
            buttons.add(createImageButton("debugExchange.png", "Show CalDAV event details for debugging.", this::showExchangeDebugInfo));
        }
        return buttons;
    }

    /**
     * Takes tooltip text that is already resolved, unlike createSvgButton, which takes a bundle
     * key.
     */
    private static javafx.scene.control.Button createImageButton(String imagePath, String tooltipText, Runnable action) {
        Button b = new javafx.scene.control.Button();
        DialogUtils.setButtonIcon(imagePath, b);
        b.setTooltip(new Tooltip(tooltipText));
        b.setOnAction((e) -> action.run());
        return b;
    }

    /**
     * Builds the icon, tooltip and action the same way as createImageButton. It is used for the
     * two task buttons.
     */
    private static Button createStyledImageButton(String imagePath, String tooltipText, Runnable action) {
        Button b = new javafx.scene.control.Button();
        DialogUtils.setButtonIcon(imagePath, b);
        b.setTooltip(new Tooltip(tooltipText));
        b.setOnAction((e) -> action.run());
        return b;
    }

    /**
     * The tooltip key is resolved once and used for both tooltip and accessible text, because the
     * button shows only an icon and screen readers need a label.
     */
    private Button createSvgButton(String svg, String tooltipKey, Runnable action) {
        Button b = new javafx.scene.control.Button();
        b.setGraphic(StageWindow.createModernIcon(svg, 20));
        // setAll replaces the default style classes. Keeping "button" preserves base button
        // styling while the detail class adds the theme look.
        b.getStyleClass().setAll("button", "detail-icon-button");
        String tip = this.context.bundle.getString(tooltipKey);
        b.setTooltip(new Tooltip(tip));
        b.setAccessibleText(tip);
        b.setOnAction((e) -> action.run());
        return b;
    }

    /**
     * Builds a labelled menu whose two entries show a title with a hint line underneath. The popup
     * opens above the button.
     */
    public final MenuButton createTaskMenu() {
        MenuButton taskMenu = new MenuButton(context.bundle.getString("detailtaskmenu"), StageWindow.createModernIcon("M9 11l3 3L22 4 M21 12v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h11", 16));
        taskMenu.setPopupSide(Side.TOP);
        taskMenu.setGraphicTextGap(8.0);
        taskMenu.getStyleClass().add("detail-menu-button");
        taskMenu.getItems().addAll(
                createTaskMenuItem("converttotask", "detailconverttotaskhint", this::convertToTask),
                createTaskMenuItem("copytotask", "detailcopytotaskhint", this::copyToTask));
        return taskMenu;
    }

    /**
     * The overflow button has an icon but no text, so its tooltip and accessible text carry the
     * label.
     */
    public final MenuButton createMoreMenu(Calendar calendar) {
        String tip = this.context.bundle.getString("detailmoreactions");
        MenuButton more = new MenuButton(null, StageWindow.createModernIcon("M3.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0-3 0 M10.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0-3 0 M17.5 12a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0-3 0", 18));
        more.setPopupSide(Side.TOP);
        more.setTooltip(new Tooltip(tip));
        more.setAccessibleText(tip);
        more.getStyleClass().add("detail-icon-menu-button");
        // The separator divides the export entries from the debug entries that follow.
        more.getItems().addAll(
                createMenuItem(this.context.bundle.getString("savecurrenteventastemplate"), this::saveAsTemplate),
                createMenuItem(this.context.bundle.getString("detailsaveics"), this::saveAsIcs),
                new SeparatorMenuItem(),
                createMenuItem(this.context.bundle.getString("detaildebug"), this::showDebugInfo));
        // Same calendar-type rule as the classic layout: only Exchange and CalDAV calendars get
        // the extra debug entry.
        if (calendar.getCalendarType() == Calendar.CalendarType.EXCHANGEEWS) {
            more.getItems().add(createMenuItem("Show Exchange event details for debugging.", this::showExchangeDebugInfo));
        } else if (calendar.getCalendarType() == Calendar.CalendarType.CALDAV) {
            more.getItems().add(createMenuItem("Show CalDAV event details for debugging.", this::showExchangeDebugInfo));
        }
        return more;
    }

    /**
     * Takes display text, not a bundle key, so callers resolve keys first or pass literal text.
     */
    private static MenuItem createMenuItem(String text, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setOnAction((e) -> action.run());
        return item;
    }

    /**
     * Both keys are resolved from the bundle. A CustomMenuItem is used because a plain MenuItem
     * cannot show a title and hint as two separately styled labels.
     */
    private MenuItem createTaskMenuItem(String titleKey, String hintKey, Runnable action) {
        Label title = new Label(this.context.bundle.getString(titleKey));
        title.getStyleClass().add("detail-menu-title");
        Label hint = new Label(this.context.bundle.getString(hintKey));
        hint.getStyleClass().add("detail-menu-hint");
        // The VBox spacing of 2 keeps the hint tight under the title. Clicking anywhere on the
        // item fires the action.
        CustomMenuItem item = new CustomMenuItem(new VBox(2, title, hint));
        item.setOnAction((e) -> action.run());
        return item;
    }

}
