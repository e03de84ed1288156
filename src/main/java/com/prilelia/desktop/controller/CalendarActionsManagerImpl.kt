/*
 * Implements CalendarActionsManager by holding the UI state the views bind to and forwarding
 * actions to Controller and CalendarData. The bound state covers the selected day, the date list,
 * the colour properties and the listener lists. Most actions end in one of two ways: show hands a
 * view to Controller.showDetailView, or refreshViews reloads the data and pushes the start date to
 * each visible calendar view. Selection lives in calendarData.selectedItems; this class only sets
 * it and, where a detail pane exists, shows the selected item.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.CalendarFilterListener
import com.prilelia.desktop.foundation.ChangeListenerManager
import com.prilelia.desktop.foundation.ClosableView
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TaskDraft
import com.prilelia.desktop.model.TaskUpdate
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.WebcalSubscriber
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.DateListHolder
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.network.contacts.ContactUtils
import com.prilelia.desktop.view.detail.DetailView
import com.prilelia.desktop.view.edit.EditView
import com.prilelia.desktop.view.edit.ExchangeMeetingEditView
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.MailListView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.view.tasks.TaskEditView
import java.util.ArrayList
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.ButtonType
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.stage.Stage
import javafx.stage.Window
import org.apache.commons.lang.StringUtils

/**
 * What the views ask the main window for: opening, creating, editing, selecting and deleting
 * events and tasks, showing their details, jumping to dates and refreshing the views. Editors and
 * detail views go into the main window's detail pane or a popup (Controller.showDetailView).
 */
class CalendarActionsManagerImpl(private val controller: Controller) : CalendarActionsManager {

    /**
     * Starts at the current time. selectDate and jumpToDate store getDayStart of a date, while
     * openView stores the date as given.
     */
    private val selectedDay: ObjectProperty<Date> = SimpleObjectProperty(Date())
    /**
     * Handed out by todayRequested; this class adds no handler to it, so whoever receives it wires
     * its action.
     */
    private val todayButton = Button()
    private val dateListHolder = DateListHolder()
    private val changeNotifier = ChangeListenerManager()
    private val syncListeners = ChangeListenerManager()
    private val calendarFilterListeners: MutableList<CalendarFilterListener> = ArrayList()
    private val weekTodayColor = SimpleObjectProperty<Color>()
    private val monthTodayColor = SimpleObjectProperty<Color>()
    private val weekHeadlineColor = SimpleObjectProperty<Color>()
    private val monthDateColor = SimpleObjectProperty<Color>()
    /**
     * Extra windows registered by views; each one leaves the list when hidden.
     */
    private val stages: MutableList<Stage> = ArrayList()

    /**
     * Not cached: each read asks the controller for its current data.
     */
    private val calendarData: CalendarData
        get() = controller.calendarData

    /** The context handed to the editors and detail views this class opens. */
    val context: ViewContext
        get() = ViewContext(controller.resourceBundle, controller.calendarData, this)

    /**
     * Dialogs get the primary stage as owner, or no owner when it is null.
     */
    private fun owner(): Window? = Controller.primaryStage

    /**
     * The type bound requires callers to pass something that is both a Pane and a ClosableView.
     */
    private fun <T> show(pane: T, source: Node?) where T : Pane, T : ClosableView {
        controller.showDetailView(pane, source)
    }

    // ------------------------------------------------------------------ views and navigation

    override fun openView(date: Date, viewType: CalendarActionsManager.ViewType) {
        // startDate moves to the day start before the view switch, so the new view opens on that
        // day.
        controller.startDate.set(calendarData.getDayStart(date))
        selectedDay.set(date)
        when (viewType) {
            // Each view's own button is passed as source, as if the user had clicked it.
            CalendarActionsManager.ViewType.DAY -> controller.onDayView(controller.dayViewButton)
            CalendarActionsManager.ViewType.WEEKBOXES -> controller.onWeekViewBoxes(controller.weekViewBoxesButton)
            CalendarActionsManager.ViewType.MONTH -> controller.onMonthView(controller.monthViewButton)
            CalendarActionsManager.ViewType.AGENDA -> controller.onAgendaView(controller.agendaViewButton)
        }
    }

    /** Brings the layout's module of that type to the front (its tab selected). */
    override fun showView(name: String) {
        // Returns silently when the layout has no module of that type, such as emailslist before
        // that pane has been added.
        val leaf = controller.modularLayout.leaves.firstOrNull { it.type == name } ?: return
        // A module that is not in a tab is only revealed.
        leaf.tab?.let { tab -> tab.tabPane?.selectionModel?.select(tab) }
        DialogUtils.revealNode(leaf.node)
    }

    override fun openDefaultView() {
        openView(calendarData.getToday(), CalendarActionsManager.ViewType.DAY)
    }

    /**
     * null stands for no triggering UI event.
     */
    override fun goBack() = controller.onPrev(null)

    override fun goForward() = controller.onNext(null)

    override fun jumpToDate(date: Date, select: Boolean) {
        // Both fields get getDayStart of the date, so a time of day is dropped; without select,
        // only the shown range moves.
        controller.startDate.set(calendarData.getDayStart(date))
        if (select) {
            selectedDay.set(calendarData.getDayStart(date))
        }
    }

    override fun selectDate(date: Date, open: Boolean) {
        selectedDay.set(calendarData.getDayStart(date))
        // open goes through openView, which also moves startDate.
        if (open) {
            openView(date, CalendarActionsManager.ViewType.DAY)
        }
    }

    override fun selectedDayProperty(): ObjectProperty<Date> = selectedDay

    override fun startDateProperty(): ObjectProperty<Date> = controller.startDate

    override fun todayRequested(): ButtonBase = todayButton

    override fun getDateListHolder(): DateListHolder = dateListHolder

    /** Collects the days the main calendar views show into the date list. */
    override fun onVisibleDaysChanged() {
        // Takes the union of the days of all visible views, without duplicates and sorted.
        val days = controller.currentlyVisibleCalendarViews.flatMap { it.visibleDays ?: emptyList() }.distinct().sorted()
        // The list is replaced only when the days differ, so its listeners do not fire for an
        // unchanged set.
        if (days != dateListHolder.dates) {
            dateListHolder.dates.setAll(days)
        }
    }

    override fun registerStage(stage: Stage) {
        stages.add(stage)
        // setOnHidden replaces any hidden handler the stage had before.
        stage.setOnHidden { stages.remove(stage) }
    }

    override fun activateWindow() {
        Controller.primaryStage?.let {
            // The window is restored from the taskbar, shown and raised, in that order, so a
            // minimized window comes back on top.
            it.isIconified = false
            it.show()
            it.toFront()
        }
    }

    override fun addEmailsListPane() {
        // The email list pane is added only when the layout lacks one, and it is brought forward
        // in either case.
        if (controller.modularLayout.leaves.none { it.type == "emailslist" }) {
            DetailPaneLayoutTask(controller).run()
        }
        showView("emailslist")
    }

    // ------------------------------------------------------------------ events

    /**
     * A new event from the event and the draft: the draft's times (the end from the default
     * duration where it has none), texts, calendar, guests, reminders and recurrence. With
     * saveImmediately it is stored at once, else the editor opens.
     */
    override fun createEvent(event: Event?, draft: CalendarEventDraft?) {
        // A null event starts from a blank Event; a given event is changed in place.
        val e = event ?: Event()
        if (draft != null) {
            // Draft texts and the start overwrite only when set, while allDay is copied
            // unconditionally.
            draft.title?.let { e.title = it }
            draft.location?.let { e.location = it }
            draft.description?.let { e.comment = it }
            draft.start?.let { e.startTime = it }
            e.isAllday = draft.allDay
            // An explicit end is used only when useDefaultDuration is off; otherwise endTime is
            // cleared so that the rule below derives it.
            if (draft.end != null && !draft.useDefaultDuration) {
                e.endTime = draft.end
            } else {
                e.endTime = null
            }
            // The draft's calendar is applied only if a calendar with that pk exists.
            draft.calendarPk?.let { pk -> calendarData.getCalendar(pk)?.let { e.setFkCalendar(it.pk) } }
            for (guest in draft.guests ?: emptyList()) {
                val attendee = Attendee()
                attendee.setEmail(guest)
                attendee.setRelation(Attendee.RelationType.ATTENDEE)
                e.addAttendee(attendee, ConvertTranslations(), calendarData)
            }
            // When remindersSpecified is set, the given list replaces the reminders, so an empty
            // list leaves the event without any.
            if (draft.remindersSpecified) {
                val reminders = ArrayList<Reminder>()
                for (minutes in draft.reminders ?: emptyList()) {
                    val reminder = Reminder()
                    reminder.setMinutes(minutes)
                    reminders.add(reminder)
                }
                e.set_cachedReminders(reminders)
            }
            draft.recurrence?.let { e.recurrence = it }
        }
        // Without a start, the event begins at the default time of the selected day, or of today
        // when no day is selected.
        if (e.startTime == null) {
            e.startTime = calendarData.toDefaultTime(calendarData.getDayStart(selectedDay.get() ?: calendarData.getToday()))
        }
        // An end that is missing, equal to the start or before it is recomputed. All-day events
        // end at the next day's start, and others end the editdefaultduration minutes after the
        // start, 60 when unset. For example, a start at 10:00 gives 11:00.
        if (e.endTime == null || !e.endTime!!.after(e.startTime)) {
            e.endTime = if (e.isAllday) calendarData.addDays(1, calendarData.getDayStart(e.startTime))
            else calendarData.addMinutes(e.startTime, PropertyUtils.getIntegerProperty("editdefaultduration", 60))
        }
        // fkCalendar 0 means none. A pk with no calendar also falls back to the default calendar,
        // and with no default calendar the value stays.
        if (e.fkCalendar == 0 || calendarData.getCalendar(e.fkCalendar) == null) {
            calendarData.getDefaultCalendar()?.let { e.setFkCalendar(it.pk) }
        }
        // An immediate save stores the event, runs the draft's callback, jumps to and selects its
        // day and refreshes, without opening the editor.
        if (draft != null && draft.saveImmediately) {
            calendarData.saveEvent(e)
            draft.onSaved?.run()
            jumpToDate(e.startTime!!, true)
            refreshViews()
            return
        }
        openEditor(e, draft, null)
    }

    override fun createNewEvent(event: Event, start: Date) {
        // The draft carries the start and an end the default duration later, so 9:00 with 60
        // minutes gives 9:00 to 10:00.
        createEvent(event, CalendarEventDraft().setStart(start).setEnd(calendarData.addMinutes(start, PropertyUtils.getIntegerProperty("editdefaultduration", 60))))
    }

    /**
     * Opens the editor of a stored event. An occurrence of a series asks whether only it or the
     * whole series is edited; an Exchange meeting the user was invited to opens the response view.
     */
    override fun openEvent(event: Event) {
        // The invitation check runs first, so an invited Exchange occurrence opens the response
        // view without the series question.
        val calendar = calendarData.getCalendar(event)
        if (isInvitation(event, calendar)) {
            show(ExchangeMeetingEditView(event, context, null), null)
            return
        }
        // pk > 0 limits the question to stored series, so an unsaved recurring event opens
        // directly.
        if (event.isRecurring && event.pk > 0) {
            chooseOccurrenceOrSeries(event) { onlyThis ->
                val edited = if (onlyThis) calendarData.resolveRecurringEvent(event, true) else calendarData.getEvent(event.pk)
                // If resolveRecurringEvent or the reload by pk returns null, the event as passed
                // is edited.
                openEditor(edited ?: event, null, null)
            }
            return
        }
        openEditor(event, null, null)
    }

    private fun isInvitation(event: Event, calendar: Calendar?): Boolean {
        // Only EWS calendars qualify; no calendar, another type or no attendees gives false, and
        // so does a missing account.
        if (calendar == null || calendar.calendarType != Calendar.CalendarType.EXCHANGEEWS || !event.isHasAttendees) {
            return false
        }
        val account = calendarData.getAccount(calendar) ?: return false
        // The user is recognized by userEmail, or by username when the account has no email.
        val self = account.userEmail ?: account.username
        // True when no attendee is both the organizer and the user, so a meeting the user
        // organized opens the normal editor.
        return event.getAttendees(ConvertTranslations(), calendarData).none {
            it.relation == Attendee.RelationType.ORGANIZER && it.isUserSelf(self)
        }
    }

    /** Asks whether only this occurrence or all of the series; the answer goes to the callback. */
    private fun chooseOccurrenceOrSeries(event: SimpleEvent, callback: (Boolean) -> Unit) {
        val bundle = controller.resourceBundle
        val onlyThis = ButtonType(bundle.getString("recurringsingle"))
        val all = ButtonType(bundle.getString("recurringall"))
        val alert = Alert(Alert.AlertType.CONFIRMATION, event.getDisplayTitle(calendarData), onlyThis, all, ButtonType.CANCEL)
        owner()?.let { alert.initOwner(it) }
        alert.headerText = bundle.getString("recurringquestion")
        // showAndWait blocks until the dialog closes. Closing it counts as Cancel, and Cancel
        // calls nothing.
        val answer = alert.showAndWait().orElse(ButtonType.CANCEL)
        // Identity comparison works because the answer is one of the ButtonType instances passed
        // in.
        if (answer === onlyThis) {
            callback(true)
        } else if (answer === all) {
            callback(false)
        }
    }

    override fun openEditor(event: Event, draft: CalendarEventDraft?, detailView: Node?) {
        // The draft's onSaved callback, if any, travels into the editor, and detailView is passed
        // as the source node.
        val editView = EditView(event, context, draft?.onSaved)
        show(editView, detailView)
    }

    override fun showEventDetails(event: SimpleEvent, editing: Boolean, select: Boolean, source: Node?) {
        // The event is reloaded first; if it no longer exists, nothing is shown and the selection
        // stays as it was.
        val e = calendarData.reloadEvent(event) ?: return
        if (select) {
            // The selection holds the event as passed, while the view shows the reloaded one.
            calendarData.selectedItems.setAll(event)
            calendarData.selectionListeners.notifyListeners()
        }
        if (editing) {
            // Editing goes through openEvent, with its invitation check and series question.
            openEvent(e)
            return
        }
        show(DetailView(e, context), source)
    }

    override fun closeView(view: Node) {
        controller.showDetailView<DetailView>(null, view)
    }

    override fun closeDetailView(event: SimpleEvent?, saved: Boolean, closeWindow: Boolean, view: Node?) {
        if (view != null) {
            closeView(view)
        }
    }

    /**
     * Asks before deleting; an occurrence of a series asks whether only it or the whole series
     * goes. onDeleted runs after the deletion.
     */
    override fun deleteEventWithConfirmation(event: Event, owner: Window?, onDeleted: Runnable?) {
        val bundle = controller.resourceBundle
        // The end shared by both paths: run the callback, clear the selection and refresh.
        val finish = {
            onDeleted?.run()
            selectEvent(null, 0)
            refreshViews()
        }
        // A stored series gets the occurrence question instead of the OK/Cancel alert; cancelling
        // deletes nothing and skips finish.
        if (event.isRecurring && event.pk > 0) {
            chooseOccurrenceOrSeries(event) { onlyThis ->
                if (onlyThis) calendarData.deleteEvent(event) else calendarData.deleteSeries(event, true)
                finish()
            }
            return
        }
        val alert = Alert(Alert.AlertType.CONFIRMATION, event.getDisplayTitle(calendarData), ButtonType.OK, ButtonType.CANCEL)
        (owner ?: owner())?.let { alert.initOwner(it) }
        alert.headerText = bundle.getString("reallydelete")
        // Anything but OK, including closing the dialog, leaves the event in place.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) === ButtonType.OK) {
            // An event that was never stored is not deleted, but finish still runs, so onDeleted
            // and the refresh happen.
            if (event.pk > 0) {
                calendarData.deleteEvent(event)
            }
            finish()
        }
    }

    /**
     * Selects the event (with the shortcut key held, adds it to the selection); null clears the
     * selection. While the main window shows a detail pane, it shows the event.
     */
    override fun selectEvent(event: SimpleEvent?, modifierFlags: Int) {
        // null clears the selection and the selected intent pk, and nothing more.
        if (event == null) {
            calendarData.selectedItems.clear()
            calendarData.setSelectedIntentPk(null)
            return
        }
        // Any non-zero flag value counts as adding to the selection.
        if (modifierFlags != 0) {
            addToSelection(event)
            return
        }
        calendarData.selectedItems.setAll(event)
        calendarData.setSelectedIntentPk(event.getIntentPk(calendarData.getAccount(event), calendarData.getCalendar(event)))
        // The details are shown only where the main window has a detail pane; otherwise only the
        // selection changes.
        if (controller.hasDetailPane()) {
            showEventDetails(event, false, false, null)
        }
    }

    /** Null shows nothing: besides clearing the selection, it closes the open editor or detail view. */
    override fun showEvent(event: SimpleEvent?) {
        selectEvent(event, 0)
        if (event == null) {
            // A null view with a null source clears the detail pane.
            controller.showDetailView<DetailView>(null, null)
        }
    }

    /** With several items selected, a detail pane shows them together (MultiDetailView). */
    override fun addToSelection(event: SimpleEvent) {
        calendarData.addToSelection(event)
        // With a single item, the current detail view stays as it is.
        if (calendarData.selectedItems.size > 1 && controller.hasDetailPane()) {
            show(MultiDetailView(calendarData.selectedItems, context), null)
        }
    }

    /**
     * A click replaces the selection as a plain selection does.
     */
    override fun onEventClicked(event: SimpleEvent, screenPosition: Point2D?) = selectEvent(event, 0)

    override fun handleEvent(event: SimpleEvent) {
        // Events the store no longer has are ignored.
        calendarData.getEvent(event)?.let { openEvent(it) }
    }

    /** A holiday calendar is read from its address in the background; the others come with a sync. */
    override fun downloadCalendar(calendar: Calendar) {
        // Holiday calendars are recognized by this substring in idurl; any other calendar starts a
        // manual sync through the controller.
        if (!StringUtils.contains(calendar.idurl, "holiday@group.v.calendar.google.com")) {
            controller.onSync(false, SyncType.SYNC_MANUAL)
            return
        }
        // The download runs on networkExecutor, and the refresh is posted back to the FX thread
        // because JavaFX views must change there.
        CalendarData.networkExecutor.submit {
            WebcalSubscriber.syncHolidays(calendarData, calendar)
            DialogUtils.runOnFxThread { refreshViews() }
        }
    }

    /**
     * Subscribes to the calendar at the url (a holiday calendar's id) as a read-only calendar of
     * the local calendar account, which is made when there is none; a synced account would drop it.
     */
    override fun addCalendarUrl(url: String) {
        // A url already subscribed in any account is ignored.
        if (calendarData.findCalendar(url, calendarData.getAccounts()) != null) {
            return
        }
        // Picks the first local calendar account, leaving out the weather account. Without one, a
        // new visible local account named by the local resource string is saved.
        val account = calendarData.getAccounts().firstOrNull { it.accountType == Account.AccountType.LOCAL_CALENDAR && it != calendarData.getWeatherAccount(false) }
                ?: Account().also {
                    it.accountType = Account.AccountType.LOCAL_CALENDAR
                    it.name = controller.resourceBundle.getString("local")
                    it.isVisible = true
                    AccountRepository.getInstance(controller.resourceBundle).saveAccount(it)
                }
        val calendar = Calendar()
        calendar.fkAccount = account.pk
        calendar.calendarType = Calendar.CalendarType.LOCAL
        // READ access makes the subscription read-only; the url serves as both id and name.
        calendar.accesslevel = Calendar.Accesslevel.READ
        calendar.idurl = url
        calendar.name = url
        calendarData.saveCalendar(calendar)
        // Calendars are reloaded before the download so that the new calendar is known. For a
        // holiday url the download runs in the background, so this refresh may come before its
        // events.
        calendarData.loadCalendars()
        downloadCalendar(calendar)
        refreshViews()
    }

    override fun removeCalendarUrl(url: String) {
        // A url that is not subscribed does nothing.
        calendarData.findCalendar(url, calendarData.getAccounts())?.let {
            calendarData.deleteCalendar(it)
            refreshViews()
        }
    }

    // ------------------------------------------------------------------ tasks

    override fun createTask(draft: TaskDraft) {
        // A new task from the draft's title, notes and due date, opened in the editor rather than
        // saved.
        val task = GTasksTask()
        task.title = draft.title
        task.note = draft.notes
        draft.dueDate?.let { task.setDueDateFromDate(it, false) }
        // The first task list is preselected; with no lists, the task has no list.
        defaultTaskList()?.let { task.setFkTasksList(it.pk, it) }
        show(TaskEditView(task, context, draft.afterSavingEvent, true), null)
    }

    override fun newTask(list: GTasksList?, due: Date?) {
        val task = GTasksTask()
        (list ?: defaultTaskList())?.let { task.setFkTasksList(it.pk, it) }
        due?.let { task.setDueDateFromDate(it, false) }
        show(TaskEditView(task, context, null, true), null)
    }

    /**
     * The task manager's first list, or null when there are none.
     */
    private fun defaultTaskList(): GTasksList? = calendarData.getTaskManager().taskLists.firstOrNull()

    override fun openTask(task: GTasksTask, source: Node?) {
        show(TaskEditView(task, context, null, false), source)
    }

    override fun saveTask(task: GTasksTask) {
        // Stored through the task manager, then every view reloads.
        calendarData.getTaskManager().saveTask(task)
        refreshViews()
    }

    override fun deleteTask(task: GTasksTask) {
        calendarData.getTaskManager().deleteTask(task)
        // The task views and the task's account learn of it as of a saved task.
        calendarData.getTaskManager().applyTaskUpdates(TaskUpdate(TaskUpdate.Type.DELETE, task, task.getDueDateAsDate(calendarData.getTimeZone())))
        refreshViews()
    }

    override fun deleteTaskList(list: GTasksList) {
        calendarData.getTaskManager().deleteTaskList(list)
        refreshViews()
    }

    override fun selectTask(task: GTasksTask?, source: Node?) {
        if (task == null) {
            // Listeners are notified in both cases, including when the selection is cleared.
            calendarData.selectedItems.clear()
        } else {
            calendarData.selectedItems.setAll(task)
        }
        calendarData.selectionListeners.notifyListeners()
    }

    // ------------------------------------------------------------------ contacts

    override fun openContact(contact: ContactEntry) {
        ContactUtils.openContactEditor(contact, context)
    }

    override fun newContact(group: ContactGroup?, contact: ContactEntry?) {
        ContactUtils.newContact(group, contact, context)
    }

    override fun deleteContacts(contacts: List<Contact>) {
        // A copy, so ContactUtils gets its own list rather than the caller's.
        ContactUtils.deleteContacts(ArrayList(contacts))
    }

    override fun exportAsVCard(contacts: List<Contact>) {
        // A copy as well; the dialog is owned by the primary stage.
        ContactUtils.exportAsVCard(ArrayList(contacts), context.bundle, owner())
    }

    override fun exportAsCsv(contacts: List<Contact>) {
        ContactUtils.exportAsCsv(ArrayList(contacts), context.bundle, owner())
    }

    // ------------------------------------------------------------------ mail

    override fun openMail(group: MailMessageGroup, displayMode: EmailView.DisplayMode?, newWindow: Boolean) {
        // The group becomes the selected mail and is shown in an EmailView with a property of its
        // own. Later changes to selectedMailProperty therefore do not swap the shown mail.
        controller.selectedMailProperty.set(group)
        show(EmailView(context, SimpleObjectProperty(group), displayMode ?: EmailView.DisplayMode.DEFAULT, false), null)
    }

    override fun select(group: MailMessageGroup?, listView: MailListView?, open: Boolean) {
        controller.selectedMailProperty.set(group)
        // Selecting null only clears; opening needs a group.
        if (open && group != null) {
            openMail(group, null, false)
        }
    }

    override fun showMail(selection: MailMessageGroup) {
        // Only brings the module of type emailViewPane to the front.
        showView("emailViewPane")
    }

    override fun setActiveMailList(listView: MailListView?) {
        if (listView != null) {
            // Held weakly, so a closed list view can still be garbage-collected.
            controller.mailListViews.add(java.lang.ref.WeakReference(listView))
        }
    }

    override fun reauthenticate(account: MailAccount) {
        // Starts a mail sync with the flag set, as refreshEmails does with it clear.
        controller.onSyncEmails(true)
    }

    override fun refreshEmails() {
        controller.onSyncEmails(false)
    }

    // ------------------------------------------------------------------ sync and refresh

    override fun startSync(manual: Boolean, syncType: SyncType) = controller.onSyncAll(manual, syncType)

    /** Reads the data again and has every shown calendar view reload it. */
    override fun refreshViews() {
        // Reloads first, then queues each view's reload on the FX thread, notifies listeners and
        // updates the date list.
        calendarData.refresh()
        for (view in controller.currentlyVisibleCalendarViews) {
            // runLater defers each reload, so on the FX thread it runs after this method and its
            // listeners have finished.
            javafx.application.Platform.runLater { view.setStartDate(controller.startDate) }
        }
        changeNotifier.notifyListeners()
        onVisibleDaysChanged()
    }

    override fun reloadViews() {
        // Signals changed data without reloading it, unlike refreshViews.
        calendarData.fireDataChanged()
        changeNotifier.notifyListeners()
    }

    override fun refreshAccounts() {
        // Calendars are reloaded before the change signal, so listeners read the new list.
        calendarData.loadCalendars()
        calendarData.fireDataChanged()
    }

    override fun refreshLicense() = controller.checkLicense()

    override fun getChangeNotifier(): ChangeListenerManager = changeNotifier

    override fun getSyncListeners(): ChangeListenerManager = syncListeners

    override fun getCalendarFilterListeners(): MutableList<CalendarFilterListener> = calendarFilterListeners

    override fun weekTodayColorProperty(): SimpleObjectProperty<Color> = weekTodayColor

    override fun monthTodayColorProperty(): SimpleObjectProperty<Color> = monthTodayColor

    override fun weekHeadlineColorProperty(): SimpleObjectProperty<Color> = weekHeadlineColor

    override fun monthDateColorProperty(): SimpleObjectProperty<Color> = monthDateColor
}
