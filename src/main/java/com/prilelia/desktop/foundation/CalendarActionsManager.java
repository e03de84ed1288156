/*
 * Declares every request a view can make of the main window: navigation, events, tasks, contacts,
 * mail, sync and refresh. Views call this interface rather than each other. Navigation state and
 * the today and date colours are JavaFX properties, so views bind to them instead of asking again.
 * Change and sync notices go through the two ChangeListenerManager objects and the filter-listener
 * list it returns. The default methods at the end add no behaviour: each forwards to one abstract
 * action, so an implementation only has to supply the abstract set.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.model.db.ContactGroup;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailMessageGroup;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.contacts.CalendarEventDraft;
import com.prilelia.desktop.view.DateListHolder;
import com.prilelia.desktop.view.contacts.ContactEntry;
import com.prilelia.desktop.view.mails.EmailView;
import com.prilelia.desktop.view.mails.MailListView;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The actions the views ask the main window for: opening views and editors, selection, sync and
 * refreshes. The main window implements it; the other names callers use are kept as defaults.
 */
public interface CalendarActionsManager {

    /**
     * The layouts openView switches between. CalendarViewTypes is a separate enum with other
     * members and other ordinals (MONTH is 2 here and 3 there), so values must not be converted
     * between the two by position.
     */
    enum ViewType { DAY, WEEKBOXES, MONTH, AGENDA }

    /** Settings pages that the settings window can be opened at. */
    enum SettingsType { }

    // Views and navigation

    void openView(Date date, ViewType viewType);

    /** Shows a module of the layout by its name, e.g. "emailslist". */
    void showView(String name);

    void openDefaultView();

    void goBack();

    void goForward();

    void jumpToDate(Date date, boolean select);

    void selectDate(Date date, boolean open);

    /**
     * Views bind to this property. selectedDateProperty below returns the same object, so a
     * listener on either name sees the same changes.
     */
    ObjectProperty<Date> selectedDayProperty();

    ObjectProperty<Date> startDateProperty();

    /** The today button of the main window; firing it shows today. */
    ButtonBase todayRequested();

    DateListHolder getDateListHolder();

    void onVisibleDaysChanged();

    void registerStage(Stage stage);

    void activateWindow();

    void addEmailsListPane();

    // Events

    void createEvent(Event event, CalendarEventDraft draft);

    void createNewEvent(Event event, Date start);

    void openEvent(Event event);

    void openEditor(Event event, CalendarEventDraft draft, Node detailView);

    void showEventDetails(SimpleEvent event, boolean editing, boolean select, Node source);

    void closeView(Node view);

    void closeDetailView(SimpleEvent event, boolean saved, boolean closeWindow, Node view);

    void deleteEventWithConfirmation(Event event, Window owner, Runnable onDeleted);

    /**
     * The one-argument overloads further down pass 0, which is a selection with no modifier bit
     * set.
     */
    void selectEvent(SimpleEvent event, int modifierFlags);

    void addToSelection(SimpleEvent event);

    void onEventClicked(SimpleEvent event, Point2D screenPosition);

    void handleEvent(SimpleEvent event);

    void downloadCalendar(Calendar calendar);

    void addCalendarUrl(String url);

    void removeCalendarUrl(String url);

    // Tasks

    void createTask(TaskDraft draft);

    void newTask(GTasksList list, Date due);

    void openTask(GTasksTask task, Node source);

    void saveTask(GTasksTask task);

    void deleteTask(GTasksTask task);

    void deleteTaskList(GTasksList list);

    void selectTask(GTasksTask task, Node source);

    // Contacts

    void openContact(ContactEntry contact);

    void newContact(ContactGroup group, ContactEntry contact);

    void deleteContacts(List<Contact> contacts);

    void exportAsVCard(List<Contact> contacts);

    void exportAsCsv(List<Contact> contacts);

    // Mail

    void openMail(MailMessageGroup group, EmailView.DisplayMode displayMode, boolean newWindow);

    void select(MailMessageGroup group, MailListView listView, boolean open);

    void showMail(MailMessageGroup selection);

    void setActiveMailList(MailListView listView);

    void reauthenticate(MailAccount account);

    void refreshEmails();

    // Sync, refresh and listeners

    void startSync(boolean manual, SyncType syncType);

    void refreshViews();

    void reloadViews();

    void refreshAccounts();

    void refreshLicense();

    /**
     * Listeners here get no details. ChangeListenerManager skips null and duplicate registrations,
     * so adding the same listener twice still notifies it once.
     */
    ChangeListenerManager getChangeNotifier();

    ChangeListenerManager getSyncListeners();

    /**
     * This is a plain List rather than a ChangeListenerManager, so it has none of the manager's
     * null or duplicate checks.
     */
    List<CalendarFilterListener> getCalendarFilterListeners();

    /**
     * The four colour properties below are returned as the same objects by the getter names at the
     * end of the interface, so binding through either name reaches one property.
     */
    SimpleObjectProperty<Color> weekTodayColorProperty();

    SimpleObjectProperty<Color> monthTodayColorProperty();

    SimpleObjectProperty<Color> weekHeadlineColorProperty();

    SimpleObjectProperty<Color> monthDateColorProperty();

    // Other names callers use for the actions above

    default void showView(Date date, ViewType viewType) { openView(date, viewType); }

    default void openDefault() { openDefaultView(); }

    default void previousPage() { goBack(); }

    default void nextPage() { goForward(); }

    default void scrollBack() { goBack(); }

    default void scrollForward() { goForward(); }

    default ObjectProperty<Date> selectedDateProperty() { return selectedDayProperty(); }

    default void visibleRangeChanged() { onVisibleDaysChanged(); }

    /**
     * Passes no draft, so createEvent works from the event alone.
     */
    default void createEvent(Event event) { createEvent(event, null); }

    /**
     * This createNewEvent forwards to createEvent, while the abstract createNewEvent(Event, Date)
     * is a different action. The static type of the second argument picks the overload, and a
     * literal null does not compile because it matches both.
     */
    default void createNewEvent(Event event, CalendarEventDraft draft) { createEvent(event, draft); }

    default void addEvent(Event event, CalendarEventDraft draft) { createEvent(event, draft); }

    default void newEvent(Event event, CalendarEventDraft draft) { createEvent(event, draft); }

    /**
     * Despite its name, this one also only creates an event from the draft, like the names above
     * it.
     */
    default void openContactDraft(Event event, CalendarEventDraft draft) { createEvent(event, draft); }

    default void selectEvent(SimpleEvent event) { selectEvent(event, 0); }

    default void setSelectedEvent(SimpleEvent event) { selectEvent(event, 0); }

    default void showEvent(SimpleEvent event) { selectEvent(event, 0); }

    default void addTask(GTasksList list, Date due) { newTask(list, due); }

    /**
     * The shorter mail overloads pass false for newWindow, and the one-argument ones also pass a
     * null display mode, leaving both choices to openMail.
     */
    default void openMail(MailMessageGroup group, EmailView.DisplayMode displayMode) { openMail(group, displayMode, false); }

    default void open(MailMessageGroup group) { openMail(group, null, false); }

    default void openItem(MailMessageGroup group) { openMail(group, null, false); }

    default void openMailMessages(MailMessageGroup group) { openMail(group, null, false); }

    default void selectItem(MailMessageGroup group, MailListView listView, boolean open) { select(group, listView, open); }

    default void sync(boolean manual, SyncType syncType) { startSync(manual, syncType); }

    /**
     * Six names here reach refreshViews. Among these defaults only reload reaches reloadViews.
     */
    default void refresh() { refreshViews(); }

    default void refreshAll() { refreshViews(); }

    default void refreshDisplay() { refreshViews(); }

    default void refreshActions() { refreshViews(); }

    default void updateViews() { refreshViews(); }

    default void update() { refreshViews(); }

    default void reload() { reloadViews(); }

    default void onLicenseChanged() { refreshLicense(); }

    /**
     * currentDayColorProperty returns the month's today colour, while getTodayColorPicker and
     * getTodayFontColorWeek return the week's, so these similar names give different properties.
     */
    default SimpleObjectProperty<Color> currentDayColorProperty() { return monthTodayColorProperty(); }

    default SimpleObjectProperty<Color> getTodayColorPicker() { return weekTodayColorProperty(); }

    default SimpleObjectProperty<Color> getTodayFontColorWeek() { return weekTodayColorProperty(); }

    /**
     * Both date-colour names return the week headline colour. monthDateColorProperty has no other
     * name.
     */
    default SimpleObjectProperty<Color> getDateColorPicker() { return weekHeadlineColorProperty(); }

    default SimpleObjectProperty<Color> getDateFontColorWeek() { return weekHeadlineColorProperty(); }
}
