/*
 * Holds one calendar day as a Date and offers static helpers. One helper splits a non-recurring
 * event into the days it covers: it moves both ends to day starts through CalendarData and walks
 * forward one day at a time. The others build module toolbars for a compact agenda and a contact
 * list. The agenda buttons share one date property with the view. The contact buttons act on the
 * view's current selection and are enabled or disabled whenever the selected group changes.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.ValueProperty;
import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.model.db.ContactGroup;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.agenda.AgendaViewCompact;
import com.prilelia.desktop.view.contacts.ContactListView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.Button;

public class EventDay {
    /**
     * Start of the day this entry stands for, as returned by getDayStart or addDays.
     */
    public Date date;

    protected static ModuleAddToolbar<AgendaViewCompact> agendaToolbar(final ResourceBundle bundle, final CalendarData calendarData, final CalendarActionsManager actionsManager, final BaseSettings settings, final ViewContext layout, final String name) {
        // One property is handed to the today button, the jump handler and the agenda view, so all
        // three read and write the same date.
        final ValueProperty<Date> date = new ValueProperty<>(calendarData.getToday());

        Button todayButton = new Button(bundle.getString("today"));
        todayButton.setOnAction(event -> {
            date.set(calendarData.getToday());
        });

        // Launch date picker
        Button jumpButton = new Button(bundle.getString("jumptodate"));
        // The handler creates one date picker dialog and reuses it on later clicks.
        jumpButton.setOnAction(new JumpToDateHandler(calendarData, bundle, date, jumpButton));

        // Event list
        final AgendaViewCompact agendaView = new AgendaViewCompact(calendarData, date, actionsManager,
                bundle, settings, layout, name);

        // Add a button to switch calendars
        Button selectionButton = agendaView.createCalendarSelectionButton();

        ModuleAddToolbar<AgendaViewCompact> toolbar = new ModuleAddToolbar<>(
                agendaView,
                todayButton,
                jumpButton,

                // Add a button to switch calendars
                selectionButton
        );
        return toolbar;
    }

    protected static ModuleAddToolbar<ContactListView> contactsToolbar(final ViewContext layout, final BaseSettings settings) {
        // Contact list needs to be created here
        ContactListView contactListView = new ContactListView(layout, settings);

        Button btnSort = new Button(layout.bundle.getString("sort"));
        // The chosen index is stored as the contactsort property. Following the array order, 0
        // means first name and 1 means last name.
        btnSort.setOnAction(event -> DialogUtils.showChoiceDialog(selection ->
                PropertyUtils.setIntProperty("contactsort", selection),
                new String[]{layout.bundle.getString("firstname"),
                layout.bundle.getString("lastname")}));

        Button newButton = new Button(layout.bundle.getString("newcontact"));
        // A new contact goes into the group that is selected at the moment of the click.
        newButton.setOnAction(event -> layout.actionsManager.newContact(contactListView.comboBoxContactGroup.getSelectionModel().getSelectedItem(), null));

        Button deleteButton = new Button(layout.bundle.getString("delete"));
        deleteButton.setOnAction(event -> layout.actionsManager.deleteContacts(contactListView.listViewContacts.getSelectionModel().getSelectedItems()));

        Button exportButton = new Button(layout.bundle.getString("exporttext"));
        exportButton.setOnAction(event -> ContactListView.onExportSelectedContacts(layout, contactListView));

        // The listener tracks later selections. The direct call below sets the buttons for the
        // current selection, which the listener would never report.
        contactListView.comboBoxContactGroup.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> updateButtonState(layout, newButton, deleteButton, n));
        updateButtonState(layout, newButton, deleteButton, contactListView.comboBoxContactGroup.getSelectionModel().getSelectedItem());

        ModuleAddToolbar<ContactListView> toolbar = new ModuleAddToolbar<>(contactListView, btnSort, newButton, deleteButton, exportButton);
        return toolbar;
    }

    /**
     * With no group, both buttons are disabled. A group whose fkAccount is above zero follows that
     * account's isSupportsEditingContacts. A value of zero or below enables both buttons.
     */
    private static void updateButtonState(ViewContext layout, Button newButton, Button deleteButton, ContactGroup n) {
        if (n == null) {
            DialogUtils.setEnabled(newButton, false);
            DialogUtils.setEnabled(deleteButton, false);
        } else {
            if (n.getFkAccount() > 0) {
                DialogUtils.setEnabled(newButton, layout.settings.getAccount(n.getFkAccount()).isSupportsEditingContacts());
                DialogUtils.setEnabled(deleteButton, layout.settings.getAccount(n.getFkAccount()).isSupportsEditingContacts());
            } else {
                DialogUtils.setEnabled(newButton, true);
                DialogUtils.setEnabled(deleteButton, true);
            }
        }
    }

    /**
     * Private: instances are created only by splitByDay.
     */
    private EventDay(Date date) {
        this.date = date;
    }

    public static List<EventDay> splitEventByDay(SimpleEvent event, CalendarData calendarData) {
        // Recurring events are rejected, because only a single start and end can be split.
        if (event.isRecurring()) {
            throw new IllegalArgumentException();
        }

        // Find the first and last days of the event.
        // All days between should be contained, too.
        Date e = event.getEndTime();
        // An all-day event ends at the start of the next day, so one millisecond is taken off to
        // keep that day out. For example, Monday 00:00 to Wednesday 00:00 gives Monday and
        // Tuesday. When the end equals the start, nothing is subtracted and one day results.
        if (event.isAllday() && e.after(event.getStartTime())) {
            // Last day immediately before
            e = new Date(e.getTime() - 1);
        }

        // Return a list of entries for each day in between
        return splitByDay(calendarData.getDayStart(event.getStartTime()), calendarData.getDayStart(e), calendarData);
    }

    /**
     * Both ends are inclusive. Equal start and end give one entry, and an end before the start
     * gives an empty list.
     */
    private static List<EventDay> splitByDay(Date start, Date end, CalendarData calendarData) {
        List<EventDay> days = new ArrayList<>();
        while (!start.after(end)) {
            days.add(new EventDay(start));
            start = calendarData.addDays(1, start);
        }
        return days;
    }
}
