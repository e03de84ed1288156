/*
 * Keeps an Exchange account's calendars and events in step with the server over EWS, and makes
 * every call through one ExchangeConnection. prepareSync runs the steps in order. First
 * syncCalendarList merges the server's calendar folders into the stored calendars. Then
 * onEventsReceived pushes the events flagged needsUpload. Last, onCalendarsReceived pulls the
 * changes of each calendar page by page, resuming from the syncToken kept on the calendar.
 * processRemoteEvent turns each downloaded appointment into an event and replaces the event's
 * reminder, attendee, attachment and recurrence rows every time. Recurrences are translated both
 * ways between EWS patterns and RRULE text; attachment content is fetched only on demand, by
 * downloadAttachment.
 */
package com.prilelia.common.exchange

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.IcsConverter
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.notshared.ProgramSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import microsoft.exchange.webservices.data.search.FolderView
import org.apache.commons.lang.StringUtils

/**
 * The calendar sync of an Exchange account over EWS: the calendar folders (and the calendars other
 * mailboxes share with the account) become calendars, their appointments are downloaded with
 * SyncFolderItems (the sync state is the calendar's syncToken), and locally changed events are
 * created, updated or deleted on the server.
 */
class ExchangeCalendarSyncManager(val calendarData: CalendarData, val account: Account, private val programSettings: ProgramSettings) :
    ExchangeSyncCallback, ExchangeCalendarSyncManager2 {

    /**
     * Built once per manager from the account's stored name, password and URL. The account must
     * also implement Account2, or the cast fails when the manager is created.
     */
    private val connection = ExchangeConnection(account.username, account.getPassword(ColorUtils()), account.url, account as Account2, ColorUtils())

    /**
     * Set by prepareSync. Until then the progress and error reports of the other methods are
     * skipped.
     */
    private var syncProgressView: SyncListener? = null

    override val username: String?
        get() = connection.username

    override val password: String?
        get() = connection.password

    override val serverUrl: String?
        get() = connection.serverUrl

    override val exchangeService: ExchangeService
        get() = connection.exchangeService

    val service: ExchangeService
        get() = connection.exchangeService

    override fun prepareSync(syncProgressView: SyncListener, programSettings: ProgramSettings) {
        this.syncProgressView = syncProgressView
        // The calendar list is merged first, so the folders exist as calendars before events are
        // uploaded into them or downloaded from them.
        syncCalendarList()
        // Pending local changes go up before the download. processRemoteEvent skips events still
        // flagged needsUpload, so uploading first lets the server's version of those events be
        // taken in afterwards.
        onEventsReceived(programSettings, null)
        try {
            // A failing session is only logged; the download below still runs.
            ServerSession(this, account.pk, ExchangeCategory.AccountType.CALENDAR).start()
        } catch (e: Exception) {
            ColorUtils.logThrowable(e)
        }
        // Every calendar of the account is downloaded, not only those the merge added, and each
        // one starts from its own sync state.
        onCalendarsReceived(calendarData.getCalendars(account))
    }

    /**
     * The calendar folder of the mailbox with its subfolders, and the calendar folder of each
     * shared mailbox, merged into the account's calendars by folder id.
     */
    @Synchronized
    fun syncCalendarList(): List<Calendar> {
        val received = mutableListOf<Calendar>()
        // The mailbox's own calendar folder is always taken as an owned calendar.
        val root = Folder.bind(service, FolderId(WellKnownFolderName.Calendar))
        received.add(toCalendar(root, Calendar.Accesslevel.OWNER))
        // Only the first 200 direct subfolders are asked for. A folder with no class, or with a
        // class starting with IPF.Appointment, counts as a calendar; all others are skipped.
        service.findFolders(root.id, FolderView(200)).folders
            .filter { it.folderClass == null || it.folderClass.startsWith("IPF.Appointment") }
            .forEach { received.add(toCalendar(it, Calendar.Accesslevel.OWNER)) }
        // The setting is a comma-separated list of mailbox addresses. Blank entries are skipped
        // and each entry is trimmed, so "a, ,b" gives two shared calendars.
        for (email in (account.exchangeSharedCalendars ?: "").split(",").filter { it.isNotBlank() }) {
            try {
                val shared = Folder.bind(service, FolderId(WellKnownFolderName.Calendar, Mailbox(email.trim())))
                // Shared calendars are read-only and are named by the mailbox address, not by the
                // folder name.
                received.add(toCalendar(shared, Calendar.Accesslevel.READ).apply { name = email.trim() })
            } catch (e: Exception) {
                ColorUtils.logThrowable(e)
                // When a shared mailbox cannot be reached, its stored read-only calendars of that
                // name are passed on as received. The merge then keeps them and their events and
                // does not delete them.
                calendarData.getCalendars(account)
                    .filter { it.name == email.trim() && it.accesslevel == Calendar.Accesslevel.READ }
                    .forEach { received.add(it) }
            }
        }
        val added = mutableListOf<Calendar>()
        // Received and stored calendars are paired by folder id through the callback below. It
        // stores new calendars with one fixed colour, takes over changed names and deletes
        // calendars that are no longer in the list.
        ListMerger.merge(received, calendarData.getCalendars(account), object : com.prilelia.common.sync.SyncCallback<Calendar, Calendar> {
            override fun add(received: Calendar) {
                received.fkAccount = account.pk
                received.calendarType = Calendar.CalendarType.EXCHANGEEWS
                received.colorR = 0x3f
                received.colorG = 0x51
                received.colorB = 0xb5
                received.origColorR = received.colorR
                received.origColorG = received.colorG
                received.origColorB = received.colorB
                DatabaseAccess.getInstance().save(received)
                added.add(received)
            }

            // Only the name is taken over; the access level stays as it was first stored.
            override fun update(received: Calendar, inDb: Calendar) {
                if (received.name != inDb.name) {
                    inDb.name = received.name
                    DatabaseAccess.getInstance().save(inDb)
                }
            }

            override fun delete(inDb: Calendar) {
                calendarData.deleteCalendar(inDb)
            }

            override fun matches(received: Calendar, inDb: Calendar): Boolean = received.idurl == inDb.idurl
        })
        // The calendars are reloaded after the merge, since the stored ones may have changed.
        calendarData.loadCalendars()
        // Only the calendars stored by this call are returned, not the whole list.
        return added
    }

    private fun toCalendar(folder: Folder, accesslevel: Calendar.Accesslevel): Calendar {
        val calendar = Calendar()
        // The folder's unique id is the key the merge matches on, and the folder that events are
        // saved into and synced from.
        calendar.idurl = folder.id.uniqueId
        // A folder with no display name, or a blank one, is called Calendar.
        calendar.name = StringUtils.defaultIfBlank(folder.displayName, "Calendar")
        calendar.accesslevel = accesslevel
        return calendar
    }

    /**
     * Sends the events of this account marked needsUpload: new ones are created in their calendar's
     * folder, changed ones updated, deleted ones removed. A failing event keeps its flag and is
     * reported in the progress view.
     */
    override fun onEventsReceived(programSettings: ProgramSettings, list: MutableList<Event>?) {
        // Selects the events of this account's calendars that still wait for upload; the account
        // key is passed as a text parameter.
        val events = DatabaseAccess.getInstance().findWhere(Event::class.java,
            "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString())
        for (event in events) {
            try {
                uploadEvent(event)
                // Only events sent without error are added to the caller's list. The list is null
                // when the call comes from prepareSync.
                list?.add(event)
            } catch (e: Exception) {
                // A failure leaves needsUpload set, because uploadEvent clears it only after the
                // server call, so the event is tried again on the next sync.
                ColorUtils.logThrowable(e)
                syncProgressView?.syncProgressMsg(e.localizedMessage ?: e.toString())
            }
        }
        // The view is refreshed on the UI thread whenever any event was found, even if every
        // upload failed.
        if (events.isNotEmpty()) {
            DialogUtils.runLater { calendarData.refresh() }
        }
    }

    private fun uploadEvent(event: Event) {
        // An event whose calendar cannot be found is skipped and stays flagged.
        val calendar = calendarData.getCalendar(event) ?: return
        if (event.isDeleted) {
            // Only an event that reached the server has an identifier to delete there. It is moved
            // to Deleted Items, and no cancellations are sent.
            if (event.identifier != null) {
                Appointment.bind(service, ItemId(event.identifier)).delete(DeleteMode.MoveToDeletedItems, SendCancellationsMode.SendToNone)
            }
            // If the server delete throws, this line is never reached and the local row stays for
            // another try.
            DatabaseAccess.getInstance().delete(event)
            return
        }
        // An event without an identifier was never uploaded and becomes a new item. Otherwise
        // binding loads the existing item, so update applies the properties set below to it.
        val appointment = if (event.identifier == null) Appointment(service) else Appointment.bind(service, ItemId(event.identifier))
        appointment.subject = event.title
        appointment.body = MessageBody(BodyType.Text, event.comment ?: "")
        appointment.location = event.location
        appointment.isAllDayEvent = event.isAllday
        appointment.start = event.startTime
        // A missing end gives a zero-length appointment that ends at its start.
        appointment.end = event.endTime ?: event.startTime
        appointment.categories = StringList(MimeTypes.splitAndDecode(event.exchangeCategories))
        // Opaque, and any other transparency, maps to Busy.
        appointment.legacyFreeBusyStatus = when (event.transparency) {
            SimpleEvent.TransparencyType.TRANSPARENT -> LegacyFreeBusyStatus.Free
            SimpleEvent.TransparencyType.TENTATIVE -> LegacyFreeBusyStatus.Tentative
            SimpleEvent.TransparencyType.OUTLOOK_AWAY -> LegacyFreeBusyStatus.OOF
            else -> LegacyFreeBusyStatus.Busy
        }
        // An appointment holds one reminder, so only the first one in the list is sent; with none,
        // the reminder is switched off.
        val reminders = event.getReminders(ConvertTranslations(), calendarData)
        appointment.isReminderSet = reminders.isNotEmpty()
        if (reminders.isNotEmpty()) {
            appointment.reminderMinutesBeforeStart = reminders[0].inMinutes
        }
        if (event.isRecurring) {
            // If toRecurrence cannot express the rule, the appointment's recurrence is left as it
            // was.
            toRecurrence(calendarData.parseRecurrence(event))?.let { appointment.recurrence = it }
        } else if (event.identifier != null && read { appointment.recurrence } != null) {
            // An event that no longer recurs turns an existing server series back into a single
            // appointment. read hides the error when the bound item has no recurrence loaded.
            appointment.recurrence = null
        }
        // New items go into the folder of the event's calendar. Updates overwrite the server's
        // copy even if it changed in the meantime, and no invitations are sent either way.
        if (event.identifier == null) {
            appointment.save(FolderId(calendar.idurl), SendInvitationsMode.SendToNone)
        } else {
            appointment.update(ConflictResolutionMode.AlwaysOverwrite, SendInvitationsOrCancellationsMode.SendToNone)
        }
        // The id the server assigned is kept, so later syncs bind, update and match the same item.
        event.identifier = appointment.id.uniqueId
        event.needsUpload = false
        event.uploadError = false
        DatabaseAccess.getInstance().save(event)
    }

    private fun toRecurrence(r: ParsedRecurrence?): Recurrence? {
        if (r == null) return null
        // Without a start date there is no pattern to build.
        val start = r.startDateTime ?: return null
        val pattern: Recurrence = when (r.freq) {
            // An interval of zero or below becomes 1 in every pattern that takes one.
            RecurrenceFreqType.DAILY -> Recurrence.DailyPattern(start, Math.max(1, r.interval))
            RecurrenceFreqType.WEEKLY -> {
                // The flags are listed Sunday to Saturday to line up with the first seven
                // DayOfTheWeek values. For example, Monday and Thursday set give indexes 1 and 4.
                val days = listOf(r.isRecSunday, r.isRecMonday, r.isRecTuesday, r.isRecWednesday, r.isRecThursday, r.isRecFriday, r.isRecSaturday)
                    .mapIndexedNotNull { i, on -> if (on) DayOfTheWeek.values()[i] else null }
                val weekly = Recurrence.WeeklyPattern(start, Math.max(1, r.interval), *days.toTypedArray())
                if (days.isEmpty()) {
                    // With no day chosen, the weekday of the start is used. Calendar.DAY_OF_WEEK
                    // counts Sunday as 1, so a Wednesday start (4) gives index 3.
                    weekly.daysOfTheWeek.add(DayOfTheWeek.values()[calendarData.toCalendar(start).get(java.util.Calendar.DAY_OF_WEEK) - 1])
                }
                weekly
            }
            // Monthly rules repeat on the start's day of the month, for example 15 for a start on
            // the 15th.
            RecurrenceFreqType.MONTHLY -> Recurrence.MonthlyPattern(start, Math.max(1, r.interval), calendarData.toCalendar(start).get(java.util.Calendar.DAY_OF_MONTH))
            RecurrenceFreqType.YEARLY -> {
                val c = calendarData.toCalendar(start)
                // Calendar.MONTH counts from 0, which matches the index of the Month values from
                // January on. The yearly pattern is given no interval.
                Recurrence.YearlyPattern(start, microsoft.exchange.webservices.data.core.enumeration.property.time.Month.values()[c.get(java.util.Calendar.MONTH)], c.get(java.util.Calendar.DAY_OF_MONTH))
            }
            else -> return null
        }
        // A count wins over an end date; with neither, the series has no end.
        if (r.countlimit > 0) {
            pattern.numberOfOccurrences = r.countlimit
        } else if (r.untilDatetime != null) {
            pattern.endDate = r.untilDatetime
        }
        return pattern
    }

    /**
     * Downloads the changes of each calendar since its stored sync state, page by page.
     */
    override fun onCalendarsReceived(changedCalendars: List<Calendar>) {
        // Appointments are bound with their first-class properties and the body as plain text; the
        // change list itself asks only for ids.
        val properties = PropertySet(BasePropertySet.FirstClassProperties)
        properties.requestedBodyType = BodyType.Text
        for (cal in changedCalendars) {
            try {
                syncProgressView?.syncProgress(cal)
                val folderId = FolderId(cal.idurl)
                while (true) {
                    // Asks for at most 250 changes per call, starting from the calendar's stored
                    // state; a null state asks for all items from the beginning.
                    val changes = service.syncFolderItems(folderId, PropertySet.IdOnly, null, 250, SyncFolderItemsScope.NormalItems, cal.syncToken)
                    for (change in changes) {
                        if (change.changeType == ChangeType.Delete) {
                            CalendarData.findEvent(change.itemId.uniqueId, cal)?.let {
                                // The event's exceptions, linked by fkOrigEvent, are removed
                                // before the event itself.
                                DatabaseAccess.getInstance().deleteWhere("fkOrigEvent=?", Event::class.java, listOf(it.pk))
                                DatabaseAccess.getInstance().delete(it)
                            }
                        } else if (change.changeType == ChangeType.Create || change.changeType == ChangeType.Update) {
                            // Each created or updated item is bound again with the full property
                            // set, since the change list holds only ids. Other change types are
                            // ignored.
                            processRemoteEvent(Appointment.bind(service, change.itemId, properties), cal)
                        }
                    }
                    // The state is saved after every page, so a sync that breaks off later resumes
                    // from the last finished page rather than from the start.
                    cal.syncToken = changes.syncState
                    DatabaseAccess.getInstance().save(cal)
                    if (!changes.moreChangesAvailable) break
                }
            } catch (e: Exception) {
                // A failing calendar is reported and the loop goes on with the next one; that
                // calendar keeps the state of its last saved page.
                ColorUtils.logThrowable(e)
                syncProgressView?.syncProgressMsg(e.localizedMessage ?: e.toString())
            }
        }
        // After all calendars are done, the data is reloaded and listeners are told on the UI
        // thread.
        calendarData.refresh()
        DialogUtils.runLater { calendarData.fireDataChanged() }
    }

    /**
     * Any exception a getter throws, for example for a property the server did not send, becomes
     * null, so one missing property does not stop the whole event.
     */
    private fun <T> read(get: () -> T?): T? = try {
        get()
    } catch (e: Exception) {
        null
    }

    private fun processRemoteEvent(a: Appointment, cal: Calendar) {
        // Events are looked up by item id within this calendar; an unknown id starts a new event.
        val event = CalendarData.findEvent(a.id.uniqueId, cal) ?: Event()
        // A local change waiting for upload wins over the server's version.
        if (event.needsUpload) return
        event.fkCalendar = cal.pk
        event.identifier = a.id.uniqueId
        event.title = read { a.subject }
        event.location = read { a.location }
        event.comment = read { a.body?.toString() } ?: ""
        event.isAllday = read { a.isAllDayEvent } ?: false
        event.startTime = a.start
        event.endTime = a.end
        // All-day times are moved to midnight of the all-day zone by toAllDayDate.
        if (event.isAllday) {
            event.startTime = toAllDayDate(event.startTime)
            event.endTime = toAllDayDate(event.endTime)
        }
        event.creationDate = read { a.dateTimeCreated }
        event.modificationDate = read { a.lastModifiedTime }
        // Categories are kept as one text, joined with semicolons.
        event.exchangeCategories = read { a.categories }?.joinToString(";")
        event.transparency = when (read { a.legacyFreeBusyStatus }) {
            LegacyFreeBusyStatus.Free -> SimpleEvent.TransparencyType.TRANSPARENT
            LegacyFreeBusyStatus.Tentative -> SimpleEvent.TransparencyType.TENTATIVE
            LegacyFreeBusyStatus.OOF -> SimpleEvent.TransparencyType.OUTLOOK_AWAY
            else -> SimpleEvent.TransparencyType.OPAQUE
        }
        // The response type is stored as its enum ordinal, and as Unknown when the server gives
        // none.
        event.exchangeMyResponseType = (read { a.myResponseType } ?: MeetingResponseType.Unknown).ordinal
        event.exchangeIsResponseRequested = read { a.isResponseRequested } ?: false
        event.recurrence = toRecurrenceText(read { a.recurrence }, event, cal)
        // The new recurrence text replaces the cached parse, and the stored parsed rows are
        // dropped so they are built again from the text.
        event.set_parsedRecurrence(null)
        // A new event has no key yet, so it has no parsed rows to delete.
        if (event.pk > 0) {
            DatabaseAccess.getInstance().deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(event.pk))
        }
        // Saving here gives a new event its key before the reminder, attendee and attachment rows
        // below are written with that key.
        DatabaseAccess.getInstance().save(event)

        // Reminders are replaced, not merged. At most one comes from the server, and its minutes
        // fall back to 0 when they cannot be read.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        val reminders = mutableListOf<Reminder>()
        if (read { a.isReminderSet } == true) {
            val reminder = Reminder()
            reminder.fkEvent = event.pk
            reminder.minutes = read { a.reminderMinutesBeforeStart } ?: 0
            DatabaseAccess.getInstance().save(reminder)
            reminders.add(reminder)
        }
        event.hasReminders = reminders.isNotEmpty()
        event.set_cachedReminders(reminders)

        // Attendees are replaced as well. The organizer comes first, with no response status,
        // followed by the required, optional and resource attendees.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Attendee::class.java, listOf(event.pk))
        val attendees = mutableListOf<Attendee>()
        read { a.organizer }?.let { attendees.add(attendee(event, it.name, it.address, Attendee.RelationType.ORGANIZER, Attendee.RelationSubType.REQUIRED, null)) }
        addAttendees(event, read { a.requiredAttendees }, Attendee.RelationSubType.REQUIRED, attendees)
        addAttendees(event, read { a.optionalAttendees }, Attendee.RelationSubType.OPTIONAL, attendees)
        addAttendees(event, read { a.resources }, Attendee.RelationSubType.RESOURCE, attendees)
        // The organizer alone does not count: the organizer plus one attendee gives size 2, so
        // hasAttendees becomes true.
        event.hasAttendees = attendees.size > 1
        event.set_cachedAttendees(attendees)

        // Attachment rows are rebuilt from the item's list every time. Only the name, type and
        // server id are stored here; downloadAttachment loads the content later by fileId.
        event.clearAttachmentsFromDB()
        if (read { a.hasAttachments } == true) {
            for (att in a.attachments) {
                val attachment = Attachment()
                attachment.fkEvent = event.pk
                attachment.fileId = att.id
                attachment.fileUrl = "exchange://?account=${account.pk}"
                attachment.title = att.name
                attachment.mimeType = att.contentType
                event.addAttachment(attachment)
                DatabaseAccess.getInstance().save(attachment)
            }
        }

        // Occurrences deleted on the server become deleted exceptions of the series.
        read { a.deletedOccurrences }?.forEach { deleted ->
            if (DatabaseAccess.getInstance().findFirst(Event::class.java, "fkOrigEvent=? AND origStartTime=?", listOf<Any>(event.pk, deleted.originalStart)) == null) {
                // An exception is created only when none exists yet for that original start, so
                // repeated syncs of the same series add none twice.
                val exception = Event()
                exception.fkCalendar = cal.pk
                exception.fkOrigEvent = event.pk
                exception.origStartTime = deleted.originalStart
                exception.startTime = deleted.originalStart
                exception.isDeleted = true
                DatabaseAccess.getInstance().save(exception)
            }
        }
        // The time zones are cleared after every other field is set. The event is then saved a
        // second time, which keeps this change and the updated flags.
        if (shouldClearTimeZones(event)) {
            event.startTimeZone = null
            event.endTimeZone = null
        }
        EventFormatter.updateEventFlags(event, ConvertTranslations(), calendarData)
        DatabaseAccess.getInstance().save(event)
        syncProgressView?.syncProgress(event)
    }

    private fun addAttendees(event: Event, collection: AttendeeCollection?, subType: Attendee.RelationSubType, into: MutableList<Attendee>) {
        // A null collection adds nothing.
        collection?.forEach {
            into.add(attendee(event, it.name, it.address, Attendee.RelationType.ATTENDEE, subType, it.responseType))
        }
    }

    private fun attendee(event: Event, name: String?, email: String?, relation: Attendee.RelationType, subType: Attendee.RelationSubType,
                         response: MeetingResponseType?): Attendee {
        val attendee = Attendee()
        // Each attendee is saved at once with the event's key, so the event must already be
        // stored.
        attendee.fkEvent = event.pk
        attendee.value = name
        attendee.email = email
        attendee.relation = relation
        attendee.relationSubType = subType
        // Any other response, or none at all, becomes NONE.
        attendee.status = when (response) {
            MeetingResponseType.Accept -> Attendee.StatusType.ACCEPTED
            MeetingResponseType.Tentative -> Attendee.StatusType.TENTATIVE
            MeetingResponseType.Decline -> Attendee.StatusType.DECLINED
            MeetingResponseType.NoResponseReceived -> Attendee.StatusType.INVITED
            else -> Attendee.StatusType.NONE
        }
        DatabaseAccess.getInstance().save(attendee)
        return attendee
    }

    /**
     * All-day appointments start and end at midnight of the mailbox's zone; the program keeps
     * them at midnight of its all-day zone.
     */
    private fun toAllDayDate(date: Date?): Date? {
        if (date == null) return null
        val server = java.util.Calendar.getInstance(TimeZone.getDefault())
        server.time = date
        val local = java.util.Calendar.getInstance(calendarData.allDayTimeZone)
        // The calendar date is read in the JVM's default zone and rebuilt at 00:00 in the all-day
        // zone. clear drops the time and the milliseconds, so only the year, month and day carry
        // over.
        local.clear()
        local.set(server.get(java.util.Calendar.YEAR), server.get(java.util.Calendar.MONTH), server.get(java.util.Calendar.DAY_OF_MONTH))
        return local.time
    }

    /**
     * The RRULE with DTSTART and DTEND lines of an EWS recurrence, null for none.
     */
    private fun toRecurrenceText(recurrence: Recurrence?, event: Event, cal: Calendar): String? {
        if (recurrence == null) return null
        // For example, a weekly pattern every 2 weeks on Monday and Wednesday with 10 occurrences
        // gives RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10.
        val sb = StringBuilder("RRULE:FREQ=")
        when (recurrence) {
            is Recurrence.DailyPattern -> sb.append("DAILY;INTERVAL=").append(recurrence.interval)
            is Recurrence.WeeklyPattern -> {
                sb.append("WEEKLY;INTERVAL=").append(recurrence.interval)
                // DayOfTheWeek values past the seventh have no code and are dropped.
                val days = recurrence.daysOfTheWeek.mapNotNull { DAY_CODES.getOrNull(it.ordinal) }
                if (days.isNotEmpty()) sb.append(";BYDAY=").append(days.joinToString(","))
            }
            is Recurrence.MonthlyPattern -> sb.append("MONTHLY;INTERVAL=").append(recurrence.interval).append(";BYMONTHDAY=").append(recurrence.dayOfMonth)
            is Recurrence.RelativeMonthlyPattern -> sb.append("MONTHLY;INTERVAL=").append(recurrence.interval)
                .append(";BYDAY=").append(DAY_CODES.getOrNull(recurrence.dayOfTheWeek.ordinal) ?: "MO")
                .append(";BYSETPOS=").append(if (recurrence.dayOfTheWeekIndex == DayOfTheWeekIndex.Last) -1 else recurrence.dayOfTheWeekIndex.ordinal + 1)
            is Recurrence.YearlyPattern -> sb.append("YEARLY;INTERVAL=1;BYMONTH=").append(recurrence.month.ordinal + 1).append(";BYMONTHDAY=").append(recurrence.dayOfMonth)
            else -> return null
        }
        // A count wins over an end date, and the end date is written in UTC.
        if (recurrence.numberOfOccurrences != null) {
            sb.append(";COUNT=").append(recurrence.numberOfOccurrences)
        } else if (recurrence.endDate != null) {
            sb.append(";UNTIL=").append(IcsConverter.formatDate(recurrence.endDate, "UTC"))
        }
        sb.append("\n")
        // All-day events get date-only DTSTART and DTEND lines in the program's zone; all other
        // events carry the calendar's zone as TZID.
        if (event.isAllday) {
            sb.append("DTSTART;VALUE=DATE:").append(IcsConverter.formatDate(event.startTime, calendarData.timeZoneId)).append("\n")
                .append("DTEND;VALUE=DATE:").append(IcsConverter.formatDate(event.endTime, calendarData.timeZoneId)).append("\n")
        } else {
            val zone = cal.getTimezoneNotNull()
            sb.append("DTSTART;TZID=").append(zone).append(":").append(IcsConverter.formatDateTime(event.startTime, zone)).append("\n")
                .append("DTEND;TZID=").append(zone).append(":").append(IcsConverter.formatDateTime(event.endTime, zone)).append("\n")
        }
        return sb.toString()
    }

    /**
     * Loads a file attachment of the event from the server into the attachments folder.
     */
    fun downloadAttachment(attachment: Attachment, eventIdentifier: String?, listener: AttachmentProgressListener?): File? {
        // The appointment is bound again to reach its current attachment list.
        val appointment = Appointment.bind(service, ItemId(eventIdentifier), PropertySet(BasePropertySet.FirstClassProperties))
        // Only a file attachment whose id equals the stored fileId qualifies; if there is none,
        // the result is null.
        val file = appointment.attachments.filterIsInstance<FileAttachment>().find { it.id == attachment.fileId } ?: return null
        // The whole content is held in memory, and progress is reported once, with the total byte
        // count.
        val out = ByteArrayOutputStream()
        file.load(out)
        listener?.onProgress(out.size())
        // The suffix is _ plus the last path part of the title, so a title dir/report.pdf gives a
        // stored name of a random id followed by _report.pdf.
        return AttachmentExporter.storeBytes(ConvertTranslations(), out.toByteArray(), "_" + (attachment.title?.substringAfterLast('/')?.substringAfterLast('\\') ?: "attachment"))
    }

    companion object {
        /**
         * Indexed by DayOfTheWeek ordinal, Sunday first.
         */
        private val DAY_CODES = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")

        /**
         * The stored categories of all Exchange accounts.
         */
        val exchangeCategories: List<ExchangeCategory>
            get() = DatabaseAccess.getInstance().findAll(ExchangeCategory::class.java)

        /**
         * Returns this companion, which gives Java callers the object that holds
         * exchangeCategories.
         */
        @JvmStatic
        fun getSyncHolder(): Companion = this

        /**
         * All-day events keep no zone, and a zone equal to the program's one is not stored.
         */
        @JvmStatic
        fun shouldClearTimeZones(event: SimpleEvent): Boolean =
            event.isAllday || event.startTimeZone == PropertyUtils.getPropertyOrDefault("generaltimezone", TimeZone.getDefault().id)
    }
}
