/*
 * Keeps one account's calendars and events in step with a Microsoft Graph calendar service, in
 * both directions. prepareSync runs a fixed sequence: it merges the remote calendar list into the
 * local database, uploads each locally flagged event through uploadEvent, pushes categories, and
 * then pulls changes for the account's calendars through onCalendarsReceived. An upload builds a
 * GraphEvent from the local Event, covering times, recurrence pattern, reminder, attendees,
 * attachments and meeting response, and stores the id the server returns. A download pages through
 * delta results and converts each item in processRemoteEvent. It then rebuilds deleted occurrences
 * of series by comparing the dates each series should have with the occurrences received. The
 * shared state is the sync listener, the lazily built time zone name table and the delta link
 * saved on each calendar as its syncToken.
 */
package com.prilelia.common.exchange

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphAttachment
import com.prilelia.common.exchange.json.GraphCalendar
import com.prilelia.common.exchange.json.GraphDateTimeTimeZone
import com.prilelia.common.exchange.json.GraphEvent
import com.prilelia.common.exchange.json.GraphItemBody
import com.prilelia.common.exchange.json.GraphLocation
import com.prilelia.common.exchange.json.GraphPattern
import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import com.prilelia.common.exchange.json.GraphRange
import com.prilelia.common.exchange.json.ResultGraphEvent
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.TimeZones
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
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
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.IcsConverter
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.common.account.Account2
import com.prilelia.desktop.network.SyncListener
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.TimeZoneNameMap
import com.prilelia.common.sync.MimeTypes
import com.prilelia.notshared.ProgramSettings
import com.prilelia.desktop.persistency.PropertyUtils
import app.color.ColorUtils

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException

import org.apache.commons.lang.StringUtils
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.jsoup.parser.Parser

/**
 * Implements ExchangeSyncCallback for a single account. calendarData supplies local calendars,
 * events, the display time zone and the date helpers. Every Graph request goes through a new
 * ExchangeGraphAPI obtained from createApi.
 */
class ExchangeCalendarSync(val calendarData: CalendarData, val account: Account, private val programSettings: ViewContext): ExchangeSyncCallback {

    /**
     * Set by prepareSync. When the callbacks run without prepareSync it stays null, and the safe
     * calls below then skip progress reporting.
     */
    private var syncProgressView: SyncListener? = null
    /**
     * Built on first use by toJavaTimeZoneId and kept for the lifetime of this instance, so the
     * table is filled at most once per sync object.
     */
    private val windowsTimeZoneMap: HashMap<String, String> by lazy {
        buildWindowsTimeZoneMap()
    }

    /**
     * The order is required. Calendars are merged first so uploads and downloads can resolve local
     * calendar rows. Uploads run before the download pass because processRemoteEvent rewrites
     * local events from server data, which would replace edits still waiting in needsUpload.
     */
    override fun prepareSync(syncProgressView: SyncListener, programSettings: ProgramSettings)
    {
        ColorUtils.logInfo("Exchange Graph API sync")
        this.syncProgressView = syncProgressView

        // An empty remote calendar list throws IOException here. Nothing catches it in this
        // method, so the upload and download steps below are then skipped.
        syncCalendarList()

        // Passing null as the list means successful uploads are not collected for a caller.
        onEventsReceived(programSettings, null)

        try {
            // Category upload failures are only logged, so the download pass below still runs.
            val api = createApi()
            val catSync = ExchangeCalendarUploader(api, account.pk, ExchangeCategory.AccountType.CALENDAR)
            catSync.upload()
        } catch (e: Exception) {
            e.printStackTrace()
            ColorUtils.logThrowable(e)
        }

        // The download covers every calendar of the account, not just those touched by uploads.
        onCalendarsReceived(calendarData.getCalendars(account))
    }



    /**
     * Finds events of this account's calendars that have needsUpload set and uploads them one at a
     * time. Each successful one is added to list when a list is given. A failure is logged and its
     * message is passed to the listener, and the loop moves on, so one bad event does not block
     * the rest. A failed event's calendar is not added to changedCalendars.
     */
    override fun onEventsReceived(programSettings: ProgramSettings, list: MutableList<Event>?) {
        val changedCalendars = HashSet<Int>()
        val events =
            DatabaseAccess.getInstance().findWhere(Event::class.java, "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString()) as List<Event>
        ColorUtils.logInfo("Exchange: runUpload ${events.size} events")
        for (e in events) {
            try {
                uploadEvent(e, programSettings)
                changedCalendars.add(e.fkCalendar)
                list?.add(e)
            } catch (t: Exception) {
                t.printStackTrace()
                ColorUtils.logThrowable(t)
                t.printStackTrace()
                syncProgressView?.syncProgressMsg(t.localizedMessage ?: "")
            }
        }

        // Sync the calendars that had events uploaded
        if (changedCalendars.isNotEmpty()) {
            // Calendars with at least one successful upload are downloaded right away, so the
            // local rows pick up the server state that results from the upload.
            onCalendarsReceived(changedCalendars.map { calendarData.getCalendar(it) }.toList())
        }

        // The refresh is posted through DialogUtils.runLater, and only when there was at least one
        // event to upload.
        if (events.size > 0) {
            DialogUtils.runLater {
                calendarData.refresh()
            }
        }
    }

    /**
     * Uploads a locally changed event to the Graph API.
     */
    private fun uploadEvent(event: Event, programSettings: ProgramSettings) {
        // If the event's calendar can no longer be found, the event is left as it is, with
        // needsUpload still set, so the next sync tries again.
        calendarData.getCalendar(event) ?: return

        var ge: GraphEvent
        // An existing event starts from the server copy, so fields not set below, such as the
        // organizer, the attendee list and the attachments, keep their server values. A new plain
        // event starts from an empty GraphEvent.
        if (event.isNew) {
            if (event.isRecurrenceException) {
                // A new exception of a series has no server item of its own yet. The matching
                // occurrence is fetched by the series identifier, the original start time and the
                // all-day flag. It is then sent as an update rather than a create, because the
                // create branch below excludes exceptions.
                val originalEvent = calendarData.getEvent(event.fkOrigEvent)
                try {
                    val api = createApi()
                    ge = api.getOccurrence(originalEvent.identifier, calendarData.getCalendar(event)!!, event.origStartTime, event.isAllday, calendarData)!!
                } catch (ex: NoSuchElementException) {
                    // A missing occurrence records an error text, sets uploadError and clears
                    // needsUpload, so the event is not tried again on every sync.
                    ex.printStackTrace()
                    ColorUtils.logThrowable(ex)
                    event.errorMessage = "Could not find occurrence at ${event.origStartTime.time} allday ${event.isAllday}"
                    event.uploadError = true
                    event.needsUpload = false
                    DatabaseAccess.getInstance().save(event)
                    return
                }
            } else {
                ge = GraphEvent()
            }
        } else {
            val api = createApi()
            ge = api.getEvent(event.identifier, calendarData.getCalendar(event)!!)
        }

        // lazy defers parseRecurrence until the first access, so events that are not recurring are
        // never parsed. Every later recurrenceValue() call returns the same cached result.
        val recurrence = lazy { loadRecurrence(event) }

        // A recurring event takes its start and end from the parsed recurrence rather than from
        // the event's own time fields.
        if (event.isRecurring && recurrence.recurrenceValue() != null) {

            val recurrence2 = GraphPatternedRecurrence()

            // Each side uses the event's own zone when toJavaTimeZoneId can map it. Otherwise it
            // falls back to the calendar data's zone id.
            ge.start = GraphDateTimeTimeZone.from(recurrence.recurrenceValue()!!.startDateTime!!, TimeZone.getTimeZone(toJavaTimeZoneId(event.startTimeZone) ?: calendarData.getTimeZoneId()))
            ge.end = GraphDateTimeTimeZone.from(recurrence.recurrenceValue()!!.endDateTime!!, TimeZone.getTimeZone(toJavaTimeZoneId(event.endTimeZone) ?: calendarData.getTimeZoneId()))

            val pattern = GraphPattern()
            // Frequencies other than these four leave pattern.type unset. The interval and range
            // are still filled in below.
            when (recurrence.recurrenceValue()!!.freq) {
                RecurrenceFreqType.DAILY -> pattern.type = "daily"
                RecurrenceFreqType.WEEKLY -> {
                    pattern.type = "weekly"
                    applyWeekdays(pattern, recurrence.recurrenceValue())
                }

                RecurrenceFreqType.MONTHLY -> {
                    pattern.type = "absoluteMonthly"
                    // A monthly rule with a weekday selection that covers all seven days and
                    // monthWeek -1 means the last day of the month. It is sent as relativeMonthly
                    // with index last over every weekday.
                    if (recurrence.recurrenceValue()!!.isWeekdaySelected && recurrence.recurrenceValue()!!.isAllWeekdaysSelected && recurrence.recurrenceValue()!!.monthWeek == -1) {
                        // Last day of the month
                        pattern.type = "relativeMonthly"
                        pattern.index = "last"
                        pattern.daysOfWeek = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
                    } else if (recurrence.recurrenceValue()!!.isWeekdaySelected) {
                        pattern.type = "relativeMonthly"
                        // monthWeek picks a name by position: 1 gives first, 2 second, 4 fourth
                        // and 5 last, and -1 gives last directly. A value outside 1..5 other than
                        // -1 is outside the list and throws, which onEventsReceived catches and
                        // reports.
                        pattern.index = if (recurrence.recurrenceValue()!!.monthWeek == -1) "last" else listOf("first", "second", "third", "fourth", "last")[recurrence.recurrenceValue()!!.monthWeek - 1]
                        applyWeekdays(pattern, recurrence.recurrenceValue())
                    } else {
                        // A plain monthly rule repeats on the start date's day of month in the
                        // calendar data's calendar. A start on the 15th gives dayOfMonth 15.
                        pattern.dayOfMonth = calendarData.toCalendar(recurrence.recurrenceValue()!!.startDateTime).get(java.util.Calendar.DAY_OF_MONTH)
                    }
                }

                RecurrenceFreqType.YEARLY -> {
                    pattern.type = "absoluteYearly"
                    val date = calendarData.toCalendar(recurrence.recurrenceValue()!!.startDateTime)
                    pattern.dayOfMonth = date.get(java.util.Calendar.DAY_OF_MONTH)
                    // java.util.Calendar counts months from 0, while Graph counts them from 1 to
                    // 12. A March start (2) is therefore sent as month 3.
                    pattern.month = date.get(java.util.Calendar.MONTH) + 1
                }

                else -> {}
            }
            // An interval of 0 or less is sent as 1, so a missing interval still produces a valid
            // pattern.
            pattern.interval = Math.max(1, recurrence.recurrenceValue()!!.interval)
            recurrence2.pattern = pattern

            val range = GraphRange()
            // Range dates are plain yyyy-MM-dd strings formatted in the series start zone. The
            // calendar day written is the one seen in that zone, not in UTC.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getTimeZone(toJavaTimeZoneId(event.startTimeZone) ?: calendarData.getTimeZoneId())
            range.startDate = sdf.format(recurrence.recurrenceValue()!!.startDateTime!!)
            // An until date gives an endDate range, and anything else gives noEnd.
            if (recurrence.recurrenceValue()!!.untilDatetime != null) {
                range.type = "endDate"
                range.endDate = sdf.format(recurrence.recurrenceValue()!!.untilDatetime!!)
            } else {
                range.type = "noEnd"
            }

            // The range zone follows the zone label put on ge.start above. It falls back to the
            // calendar data's zone id only when start carries no label.
            range.recurrenceTimeZone = ge.start?.timeZone ?: calendarData.getTimeZoneId()
            // A positive countlimit is sent as numberOfOccurrences. Zero or less sends null.
            range.numberOfOccurrences = if (recurrence.recurrenceValue()!!.countlimit > 0) recurrence.recurrenceValue()!!.countlimit else null
            recurrence2.range = range
            ge.recurrence = recurrence2
        } else {
            // Single events and exceptions use the event's own start time, converted with the same
            // zone fallback as the recurring branch.
            ge.start = GraphDateTimeTimeZone.from(event.startTime!!, TimeZone.getTimeZone(toJavaTimeZoneId(event.startTimeZone) ?: calendarData.getTimeZoneId()))

            if (event.endTime != null) {
                ge.end = GraphDateTimeTimeZone.from(event.endTime, TimeZone.getTimeZone(toJavaTimeZoneId(event.endTimeZone) ?: calendarData.getTimeZoneId()))
            } else {
                // End time hasn't been set.
                ge.end = GraphDateTimeTimeZone.from(event.startTime!!, TimeZone.getTimeZone(toJavaTimeZoneId(event.endTimeZone) ?: calendarData.getTimeZoneId()))
            }

            // All-day events end at least one day after their start
            if (event.isAllday) {
                // Example: an all-day event on 1 March whose end equals its start gets its end
                // moved to 2 March. An end already on or after 2 March is left as it is.
                val inclusivend = calendarData.addDays(1, event.startTime)
                if (ge.end!!.before(inclusivend)) {
                    ge.end = GraphDateTimeTimeZone.from(inclusivend!!, TimeZone.getTimeZone(toJavaTimeZoneId(event.endTimeZone) ?: calendarData.getTimeZoneId()))
                }
            }
        }

        // Patch time for Microsoft allday
        ge.isAllDay = event.isAllday
        if (ge.isAllDay == true) {
            // Only the zone labels are replaced with UTC here. The date-time values computed above
            // stay as they are, including the recurrence range zone of an all-day series.
            ge.start?.timeZone = "UTC"
            ge.end?.timeZone = "UTC"
            ge.recurrence?.range?.recurrenceTimeZone = "UTC"
        }
        //End Patch time for allday

        ge.location = GraphLocation().apply {
            // A null local location is sent as a location with a null display name.
            displayName = event.location
        }
        ge.subject = event.title
        ge.body = GraphItemBody().apply {
            content = event.comment
            // The body type follows StringFormatter.isHtml on the local comment, so plain text is
            // not sent as HTML.
            contentType = if (StringFormatter.isHtml(event.comment)) "html" else "text"
        }
        // Local categories are kept as one encoded string. splitAndDecode turns it into the array
        // the request carries. processRemoteEvent stores them joined with semicolons.
        ge.categories = MimeTypes.splitAndDecode(event.exchangeCategories).toTypedArray()
        // A null transparency sends a null showAs.
        ge.showAs = event.transparency?.toGraphAPI()
        // Graph holds a single reminderMinutesBeforeStart value, so only the first local reminder
        // is sent. An empty list switches the reminder off.
        val reminders = event.getReminders(programSettings.context, calendarData)!!

        if (reminders.isNotEmpty()) {
            ge.reminderMinutesBeforeStart = reminders[0].inMinutes
            ge.isReminderOn = true
        } else {
            ge.reminderMinutesBeforeStart = null
            ge.isReminderOn = false
        }

        // Exceptions keep the type of the occurrence fetched from the server. Other events are
        // typed by whether they recur.
        if (!event.isRecurrenceException) {
            if (event.isRecurring) {
                ge.type = "seriesMaster"
            } else {
                ge.type = "singleInstance"
            }
        }

        val listOfAttendeesCG = event.getAttendees(programSettings.context, calendarData)

        // Attendees.
        val serverAttendees = listOfAttendeesCG.filter { it.relation == Attendee.RelationType.ATTENDEE }.toMutableList()

        // Keep the organizer if they are also listed as an attendee
        try {
            // The organizer and attendee addresses are compared without regard to case. A matching
            // organizer is added locally with the ORGANIZER relation, so that address is present
            // on the local side of the merge below.
            if (ge.organizer != null && ge.attendees?.find { StringUtils.equalsIgnoreCase(it.emailAddress?.address, ge.organizer?.emailAddress?.address) } != null) {
                val att = Attendee()
                att.fkEvent = event.pk
                att.email = ge.organizer!!.emailAddress?.address
                att.value = ge.organizer!!.emailAddress?.name
                att.relation = Attendee.RelationType.ORGANIZER
                serverAttendees.add(att)
            }
        } catch (e: ServiceObjectPropertyException) {
            ColorUtils.logInfo("Organizer not found")
        }

        // Runs before the create or update request. Whatever EventUploadCallback does to ge as a
        // result of comparing the two lists is part of what gets sent.
        ListMerger.merge(serverAttendees, ge.attendees ?: emptyList(), EventUploadCallback(ge))

        // The calendar is resolved again just before sending. A lookup that now fails ends the
        // upload with needsUpload still set.
        val calId = calendarData.getCalendar(event) ?: return

        // Only new events that are not exceptions are created. Exceptions reuse the fetched
        // occurrence and are therefore updated.
        val result: ResultGraphEvent = if (event.isNew && !event.isRecurrenceException) {
            // Insert new event.
            val api = createApi()
            api.createEvent(ge, calId)
        } else {
            // Deleted events are removed on the server. The response is used as result, so the id
            // checks further down apply to it too.
            if (event.isDeleted) {
                if (ge.id == null) {
                    //Avoid uploading when the uploaded event is new and being also deleted.
                    event.needsUpload = false
                    DatabaseAccess.getInstance().save(event)
                    return
                }

                val api = createApi()
                // ge.id is known to be non-null here because of the check above.
                api.deleteEvent(ge.id!!, calId)
            } else {
                // Update event.
                val api = createApi()
                api.updateEvent(ge, calId)
            }
        }

        // Process attachment data

        val attachments = ge.attachments ?: emptyArray()
        val newAtts: MutableList<GraphAttachment> = attachments.asList().toMutableList()
        val attDb = event.get_AttachmentsIncludingDeleted()
        for (att in attDb) {
            if (att.deleted) {
                //mark delete on remote/local and then remove from the server list
                val delatt = newAtts.find { it -> it.id == att.fileId }
                if (delatt != null) {
                    newAtts.remove(delatt)
                }
                val eve = calendarData.getEvent(att.fkEvent)
                val cal = calendarData.getCalendar(eve.fkCalendar)

                val api = createApi()
                // result.id is the id returned by the create, update or delete call. Attachments
                // of a freshly created event therefore go to the new server item, not to the empty
                // ge.
                api.deleteAttachment(cal!!, result.id!!, att.fileId)
                DatabaseAccess.getInstance().delete(att)
            } else if (att.fileId == null) {
                val eve = calendarData.getEvent(att.fkEvent)
                val cal = calendarData.getCalendar(eve.fkCalendar)
                // Create temp file for upload
                val tempfile = AttachmentExporter.export(att, programSettings.context)
                val api = createApi()
                val grapha = api.addAttachment(cal!!, result.id, att.title, tempfile.readBytes())
                // Storing the server id keeps the next upload from sending the same attachment
                // again, because only rows with a null fileId are uploaded.
                att.fileId = grapha.id
                DatabaseAccess.getInstance().save(att)
                newAtts.add(grapha)
            }
        }
        ge.attachments = newAtts.toTypedArray()

        // Send response
        if (event.exchangeResponseTypeToUpload != null && event.exchangeResponseTypeToUpload > 0) {
            try {
                // The ordinal is turned back into the enum. Only Accept, Tentative and Decline
                // send a response, and any other value is ignored.
                val responseType = MeetingResponseType.values()[event.exchangeResponseTypeToUpload]
                when (responseType) {
                    MeetingResponseType.Accept -> {
                        val api = createApi()
                        api.sendResponse(ge, true, ExchangeGraphAPI.Response.ACCEPT)
                    }
                    MeetingResponseType.Tentative -> {
                        val api = createApi()
                        api.sendResponse(ge, true, ExchangeGraphAPI.Response.TENTATIVE)
                    }
                    MeetingResponseType.Decline -> {
                        val api = createApi()
                        api.sendResponse(ge, true, ExchangeGraphAPI.Response.DECLINE)
                    }
                    else -> { }
                }
            } catch (ex: ServiceResponseException) {
                // A failed response is only printed. It is not retried, because the field is
                // cleared right after.
                ex.printStackTrace()
            }
            // always clear the response
            event.exchangeResponseTypeToUpload = 0
        }

        // A blank id means the call returned no item. The server's error message, or an empty
        // string, is stored with uploadError. needsUpload is cleared in both cases, so the event
        // is not sent again on the next sync unless it is flagged again.
        if (result.id.isNullOrBlank()) {
            event.errorMessage = result.error?.message ?: ""
            event.uploadError = true
            event.needsUpload = false
        } else {
            event.needsUpload = false
            event.identifier = result.id
        }
        // This single save persists the identifier, the flags and the cleared response type
        // together.
        DatabaseAccess.getInstance().save(event)
    }

    /**
     * For each calendar, fetches changes since the stored delta link, or a full delta listing when
     * there is none. It applies them to the local database and then rebuilds deleted occurrences
     * of series received in this pass. Any Throwable is caught per calendar, so one failing
     * calendar does not stop the others. The refresh and cleanup at the end run after all
     * calendars.
     */
    override fun onCalendarsReceived(changedCalendars: List<Calendar>) {
        for (cal: Calendar in changedCalendars) {
            try {
                syncProgressView?.syncProgress(cal)


                var graphEvents =
                        if (cal.syncToken != null) {
                            val api = createApi()
                            var gdevents = api.getDelta(cal.syncToken)
                            // If the server no longer knows the sync state, the token is cleared
                            // and saved. The null check right below then runs the full fetch in
                            // this same pass.
                            if (gdevents.error?.code == "SyncStateNotFound") {
                                ColorUtils.logInfo("Graph API Error: SyncStateNotFound")
                                cal.syncToken = null
                                DatabaseAccess.getInstance().save(cal)
                            }
                            gdevents
                        } else null

                if (cal.syncToken == null) {
                    // With the default property value 2, this is 2020 - 20 = 2000. Each step of
                    // the property moves it by ten, and the value is handed to getDeltaEvents as
                    // the range.
                    val syncrange = 2020 - PropertyUtils.getIntegerProperty("syncgraphyear", 2) * 10
                    graphEvents = createApi().getDeltaEvents(cal, syncrange)
                }


                // Gathers the start of each occurrence received, keyed by its series master id.
                val recREvents = ExchangeSyncHolder<String, GraphDateTimeTimeZone>()
                // Series masters received in this pass, keyed by id. The rebuild loop below reads
                // their recurrence.
                val recSeries = HashMap<String, GraphEvent>()

                // Pages through results until a deltaLink arrives. That link becomes the
                // calendar's syncToken for the next run. A page with neither link ends the loop
                // without saving a token, so the next run fetches the full listing again.
                while (true) {
                    ColorUtils.logInfo("Calendar ${cal.name}: Found ${graphEvents!!.value?.size ?: 0} events")
                    graphEvents.value?.forEach { ge ->
                        if (ge.removed != null) {
                            // A removed marker deletes the local event only if one with that
                            // server id exists in this calendar.
                            CalendarData.findEvent(ge.id, cal)?.let {
                                calendarData.deleteEvent(it)
                            }
                        } else if (ge.type == "occurrence") {
                            // Remember the occurrences of each series; dates without an occurrence are marked as deleted below.
                            recREvents.put(ge.seriesMasterId!!, ge.start)
                        } else {
                            if (ge.type == "seriesMaster") {
                                // Masters are both stored locally and remembered for the
                                // occurrence rebuild.
                                recSeries[ge.id!!] = ge as GraphEvent
                            }
                            processRemoteEvent(ge as GraphEvent, cal, syncProgressView)
                        }
                    }

                    if (graphEvents.deltaLink != null) {
                        cal.syncToken = graphEvents.deltaLink
                        DatabaseAccess.getInstance().save(cal)
                        break
                    } else if (graphEvents.nextLink != null) {
                        val api = createApi()
                        graphEvents = api.getDelta(graphEvents.nextLink!!)
                    } else
                        break
                }

                // For each series with received occurrences, this walks the series dates from
                // range.startDate using nextDate. Each date is compared with the next received
                // occurrence. A date with no matching occurrence is stored as a deleted exception
                // of the local series.
                for (recurrentKey in recREvents.keySet()) {
                    // recSeries holds only masters received in this pass, and unmodifiedGEvent!!
                    // needs the master to be among them. Otherwise the exception is caught for the
                    // whole calendar.
                    val unmodifiedGEvent = recSeries[recurrentKey]
                    val modifiedOccurrences = recREvents.get(recurrentKey)
                    val originalEvent = CalendarData.findEvent(recurrentKey, cal)
                    val originalTimeZone = toJavaTimeZoneId(unmodifiedGEvent!!.originalStartTimeZone) ?: calendarData.getTimeZoneId()
                    val timeZoneUID = TimeZones.forId(originalTimeZone)

                    var dateToProcess = ExchangeCalendarUtils.parseDate(unmodifiedGEvent.recurrence!!.range!!.startDate)
                    val typeEnd = unmodifiedGEvent.recurrence!!.range!!.type
                    var initialOccurances = 1
                    val dateEnd = ExchangeCalendarUtils.parseDate(unmodifiedGEvent.recurrence?.range?.endDate)
                    var modifiedCount = 0


                    val startCalendar = unmodifiedGEvent.start?.asCalendar()!!
                    // The series start time of day is read in the series' original zone. Rebuilt
                    // dates get the same wall-clock time as the master.
                    startCalendar.timeZone = TimeZone.getTimeZone(originalTimeZone) ?: TimeZone.getDefault()
                    val gtime = LocalTime.fromCalendarFields(startCalendar)


                    // Local deleted exceptions of this series are cleared before being rebuilt below.
                    // Exceptions still waiting for upload (needsUpload=TRUE) are kept, so local
                    // edits are not lost.
                    (DatabaseAccess.getInstance().findWhere(Event::class.java, "fkOrigEvent=? AND needsUpload=FALSE", originalEvent.pk.toString()) as List<Event>)
                        .filter { it.isDeleted }.forEach { DatabaseAccess.getInstance().delete(it) }

                    // Example: a daily series from 1 to 5 May receives occurrences for 1, 2, 4 and
                    // 5 May. The 1st and 2nd match, 3 May differs from 4 May and is marked
                    // deleted, then the 4th and 5th match and the loop stops. Occurrences must
                    // arrive in date order, because only the next one is compared.
                    do {
                        val tempTime = modifiedOccurrences!![modifiedCount]

                        // The occurrence's start is reduced to its calendar date in the series
                        // zone, so it compares directly with dateToProcess.
                        val modifiedActualTime = tempTime.asLocalDate(timeZoneUID!!)
                        if (!dateToProcess!!.equals(modifiedActualTime)) {
                            val cDate = dateToProcess.toDateTime(gtime, DateTimeZone.forID(originalTimeZone))

                            // An existing local exception of this series at the same start is
                            // reused instead of creating a second row.
                            val dbEvent = DatabaseAccess.getInstance().findFirst(Event::class.java, "fkOrigEvent=? AND starttime=?", listOf(originalEvent.pk.toString(), cDate)) as Event?
                            if (dbEvent == null) {
                                val deletedEvent = Event().apply {
                                    fkCalendar = originalEvent.fkCalendar
                                    fkOrigEvent = originalEvent.pk
                                    origStartTime = cDate.toDate()
                                    // Unless the alldaygmt property is set, all-day starts are
                                    // shifted from UTC into the calendar data's zone, matching how
                                    // all-day dates are stored locally.
                                    if (originalEvent.isAllday && !PropertyUtils.getBooleanProperty("alldaygmt", false)) {
                                        // Adapt the time zone of an all-day event, if necessary.
                                        origStartTime = DateUtils.convertBetweenZones(origStartTime, TimeZone.getTimeZone("UTC"), calendarData.getTimeZone())
                                    }
                                    startTime = origStartTime
                                    isDeleted = true
                                }
                                DatabaseAccess.getInstance().save(deletedEvent)
                            } else if (!dbEvent.isDeleted) {
                                dbEvent.isDeleted = true
                                DatabaseAccess.getInstance().save(dbEvent)
                            }
                        } else modifiedCount++

                        dateToProcess = ExchangeCalendarUtils.nextDate(unmodifiedGEvent.recurrence!!, dateToProcess)
                        initialOccurances++
                    } while (((typeEnd == "numbered" && initialOccurances <= unmodifiedGEvent.recurrence!!.range!!.numberOfOccurrences!!) ||
                                (typeEnd == "endDate" && !dateToProcess!!.isAfter(dateEnd)) ||
                                (typeEnd == "noEnd" && dateToProcess!!.year < ExchangeGraphAPI.endSyncRange.year)) &&
                            modifiedCount < modifiedOccurrences.size)

                }
            } catch (ex: Throwable) {
                // Throwable is caught, so errors also stop only this calendar, not the whole pass.
                ex.printStackTrace()
                ColorUtils.logThrowable(ex)
            }
        }

        // Runs once after all calendars. Temporary attachment files are removed, and listeners are
        // told on the UI thread through DialogUtils.runLater.
        calendarData.refresh()
        AttachmentExporter.cleanUp(ConvertTranslations())

        DialogUtils.runLater {
            calendarData.fireDataChanged()
        }
    }

    private fun createApi(): ExchangeGraphAPI {
        // account must be an Account2. Any other Account type fails this cast.
        return ExchangeGraphAPI(account as Account2, ColorUtils())
    }

    /**
     * Synchronized on this instance, so two calls cannot merge this account's calendar list at
     * once. Reads calendar groups and their calendars, or the plain calendar list when no groups
     * come back. Each is converted to a local Calendar, and the list is merged with the stored
     * ones through CalendarSyncCallback, which fills result.
     */
    @Synchronized
    private fun syncCalendarList(): List<Calendar> {
        val result = mutableListOf<Calendar>()
        ColorUtils.logInfo("SyncCalendars ${account.name}")

        val result2 = createApi().calendarGroups
        val allGraphCalendars = mutableListOf<GraphCalendar>()

        if (result2.value.isNullOrEmpty()) {
            ColorUtils.logInfo("No calendar groups found, using direct calendar endpoint")
            // Use raw response for debugging to see the actual JSON
            val rawResponse = createApi().calendarsRaw
            ColorUtils.logInfo("Direct calendars raw response: $rawResponse")
            
            val result3 = createApi().calendars
            result3.value?.let { allGraphCalendars.addAll(it) }
        } else {
            for (calendarGroup in result2.value!!) {
                ColorUtils.logInfo("Loading calendar group ${calendarGroup.name}")
                val result3 = createApi().getCalendarsOfGroup(calendarGroup)
                result3.value?.let { allGraphCalendars.addAll(it) }
            }
        }

        if (allGraphCalendars.isNotEmpty()) {
            ColorUtils.logInfo("Syncing ${account.name} found ${allGraphCalendars.size} calendars.")
            val c1 = mutableListOf<Calendar>()
            for (graphCalendar in allGraphCalendars) {
                val cg = Calendar()
                cg.idurl = graphCalendar.id
                // A blank or null server name becomes "Calendar".
                cg.name = StringUtils.defaultIfBlank(graphCalendar.name, "Calendar")
                // Only canEdit true gives OWNER. False or null gives READ.
                cg.accesslevel = if (graphCalendar.canEdit == true) Calendar.Accesslevel.OWNER else Calendar.Accesslevel.READ

                c1.add(cg)
            }
            val c2 = calendarData.getCalendars(account)
            // The current number of local calendars is handed over in a one-element IntArray, a
            // mutable holder the callback can read and change.
            var counter = c2.size
            ListMerger.merge(c1, c2, CalendarSyncCallback(intArrayOf(counter), this, result))
        } else {
            // An empty list aborts the sync instead of merging, so existing local calendars are
            // not compared against nothing.
            throw IOException("Empty calendar list received!")
        }
        return result
    }

    /**
     * Processes a calendar entry received from the server and converts it, so it can be
     * inserted into the local database.
     */
    private fun processRemoteEvent(ge: GraphEvent, cal: Calendar, e: SyncListener?) {
        // Occurrences are handled with their series.
        if (ge.type == "occurrence") return
        ColorUtils.logInfo("Process event of ${cal.name}")
        // The local row is found by server id within this calendar. Without one, a fresh Event is
        // filled, and the save below inserts it.
        var event = CalendarData.findEvent(ge.id, cal)
        if (event == null)
            event = Event()

        // Remember if a new event is being processed, since this doesn't necessarily get set below.
        val isNew = event.isUnsavedNew

        event.fkCalendar = cal.pk
        event.identifier = ge.id
        event.title = ge.subject
        event.creationDate = ExchangeCalendarUtils.parseDateTime(ge.createdDateTime)
        event.modificationDate = ExchangeCalendarUtils.parseDateTime(ge.lastModifiedDateTime)
        event.location = ge.location?.displayName
        event.comment = ge.body?.content ?: ""

        if (ge.type == "exception") {
            // An exception links to its series master by local pk and server identifier. The
            // master must already be stored locally, because the lookup result is used without a
            // null check.
            val originalEvent = CalendarData.findEvent(ge.seriesMasterId, cal)
            event.fkOrigEvent = originalEvent.pk
            event.setFkOrigEventID(originalEvent.identifier)
            event.origStartTime = ExchangeCalendarUtils.parseDateTime(ge.originalStart)

        }

        // Reduce an HTML comment that only wraps plain text to that text.
        val body = MailUtils.parseHtmlDocument(event.comment).body()
        var els = body.children()
        // Single font or span wrappers are peeled off one level at a time. For example, body, then
        // font, then span holding two divs ends with els holding the two divs.
        while (els.size == 1 && (els[0].tagName() == "font" || els[0].tagName() == "span")) {
            els = els[0].children()
        }
        // A div without element children, which holds only text, does not count as content. Any
        // other element keeps the HTML comment unchanged.
        val hasContentElement = els.find { !(it.tagName() == "div" && it.children().size <= 0) } != null
        if (!hasContentElement) {
            // Each remaining element contributes the unescaped text of its first child node, one
            // per line, and the trailing newline is removed. Two divs holding "a" and "b &amp; c"
            // become "a", a newline, then "b & c".
            val sb = StringBuilder()
            if (els.size > 0) {
                for (el1 in els) {
                    if (el1.childNodeSize() > 0) {
                        sb.append(Parser.unescapeEntities(el1.childNode(0).toString(), true))
                    }
                    sb.append("\n")
                }
                if (sb.isNotEmpty()) {
                    sb.deleteCharAt(sb.length - 1)
                }
            } else if (body.childNodeSize() > 0) {
                sb.append(Parser.unescapeEntities(body.childNode(0).toString(), true))
            }
            event.comment = StringUtils.trim(sb.toString())
        }

        event.startTime = ge.start?.asDate()
        // Only series get their zones set from the recurrence range. For other events,
        // startTimeZone and endTimeZone keep the values already on the local row, unless cleared
        // further down.
        if (ge.recurrence != null) {
            event.startTimeZone = toJavaTimeZoneId(ge.recurrence?.range?.recurrenceTimeZone)
            event.endTimeZone = toJavaTimeZoneId(ge.recurrence?.range?.recurrenceTimeZone)
        }
        event.endTime = ge.end?.asDate()

        event.isAllday = ge.isAllDay ?: false
        // All-day dates are moved from the event's zone into the calendar data's zone. An
        // unmappable zone name is logged and the date is left unconverted.
        if (event.isAllday && ge.start?.timeZone != null) {
            // Convert the all-day start time from the event's time zone.
            val tz = toJavaTimeZoneId(ge.start?.timeZone)
            if (tz != null) {
                event.startTime = convertAllDayDate(event.startTime, TimeZone.getTimeZone(tz), calendarData.getTimeZone())
            } else ColorUtils.logInfo("TimeZone not found: ${ge.start?.timeZone}")
        }
        if (event.isAllday && ge.end?.timeZone != null) {
            // Convert the all-day end time from the event's time zone.
            val tz = toJavaTimeZoneId(ge.end?.timeZone)
            if (tz != null) {
                event.endTime = convertAllDayDate(event.endTime, TimeZone.getTimeZone(tz), calendarData.getTimeZone())
            } else ColorUtils.logInfo("EndTimeZone not found: ${ge.end?.timeZone}")
        }
        //Patch allday timeZone in exchange from Microsoft
        if (event.isAllday) {
            // After zone conversion, an all-day date can sit a few hours off midnight.
            // toStartOfDay snaps both ends to the nearest midnight, and this requires both times
            // to be non-null.
            event.startTime = toStartOfDay(event.startTime!!)
            event.endTime = toStartOfDay(event.endTime!!)
        }

        // Categories are stored joined with semicolons. A null array stores null.
        event.exchangeCategories = ge.categories?.joinToString(";")

        // The Graph recurrence is turned into a rule, and DTSTART and DTEND lines are appended, so
        // parseRecurrence later gets a complete block. All-day series use DATE values and timed
        // series use TZID values. Null from toRecurrenceRule stores null.
        var extra: String? = ExchangeCalendarUtils.toRecurrenceRule(ge.recurrence, null, calendarData.getTimeZone())
        if (extra != null) {
            extra += "\n"
            if (event.isAllday) {
                extra += "DTSTART;VALUE=DATE:" + IcsConverter.formatDate(event.startTime, calendarData.getTimeZoneId()) + "\n" +
                        "DTEND;VALUE=DATE:" + IcsConverter.formatDate(event.endTime, calendarData.getTimeZoneId()) + "\n"
            } else {
                // Timed series fall back to the calendar's own zone when the event carries none.
                val startTimeZone = event.startTimeZone ?: cal.getTimezoneNotNull()
                val endTimeZone = event.endTimeZone ?: cal.getTimezoneNotNull()
                extra += "DTSTART;TZID=${startTimeZone}:" + IcsConverter.formatDateTime(event.startTime, startTimeZone) + "\n" +
                        "DTEND;TZID=${endTimeZone}:" + IcsConverter.formatDateTime(event.endTime, endTimeZone) + "\n"
            }
        }
        event.recurrence = extra


        event.visibility = SimpleEvent.VisibilityType.fromGraphAPI(ge.sensitivity)

        // Unknown or missing showAs strings store a null transparency.
        event.transparency = when (ge.showAs) {
            "free" -> SimpleEvent.TransparencyType.TRANSPARENT
            "tentative" -> SimpleEvent.TransparencyType.TENTATIVE
            "busy" -> SimpleEvent.TransparencyType.OPAQUE
            "oof" -> SimpleEvent.TransparencyType.OUTLOOK_AWAY
            "workingElsewhere" -> SimpleEvent.TransparencyType.WORKING_ELSEWHERE
            "unknown" -> SimpleEvent.TransparencyType.NODATA
            else -> null
        }

        // The cached parse is dropped, and stored ParsedRecurrence rows are deleted for saved
        // events (pk above 0). The new rule is then parsed fresh further down rather than read
        // from old rows.
        event.set_parsedRecurrence(null)

        if (event.pk > 0) {
            DatabaseAccess.getInstance().deleteWhere("fkEvent=?", ParsedRecurrence::class.java, listOf(event.pk))
        }

        // Graph response strings map to MeetingResponseType, and unknown or missing ones become
        // Unknown. A reply time is kept only for accepted, tentative and declined responses.
        val meetingResponseType = when (ge.responseStatus?.response) {
            "none" -> MeetingResponseType.Unknown
            "organizer" -> MeetingResponseType.Organizer
            "tentativelyAccepted" -> MeetingResponseType.Tentative
            "accepted" -> MeetingResponseType.Accept
            "declined" -> MeetingResponseType.Decline
            "notResponded" -> MeetingResponseType.NoResponseReceived
            else -> MeetingResponseType.Unknown
        }
        event.exchangeMyResponseType = meetingResponseType.ordinal
        event.exchangeAppointmentReplyTime = if (meetingResponseType == MeetingResponseType.Unknown || meetingResponseType == MeetingResponseType.NoResponseReceived || meetingResponseType == MeetingResponseType.Organizer) null else ExchangeCalendarUtils.parseResponseTime(ge.responseStatus?.time)
        event.exchangeIsResponseRequested = ge.responseRequested ?: false

        if (ExchangeCalendarSyncManager.shouldClearTimeZones(event)) {
            event.startTimeZone = null
            event.endTimeZone = null
        }

        // Saved here first so a new event gets its pk before the reminders, attendees and
        // attachments below point at it through fkEvent.
        DatabaseAccess.getInstance().save(event)

        // Reminders are replaced wholesale. Old rows go, and at most one new reminder is created
        // from the server's flag.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        event.hasReminders = false
        event.set_cachedReminders(ArrayList())
        try {
            if (ge.isReminderOn == true) {
                val reminder = Reminder()
                reminder.fkEvent = event.pk
                // A missing minute value stores a reminder at 0 minutes.
                reminder.minutes = ge.reminderMinutesBeforeStart ?: 0

                // Save to the database.
                DatabaseAccess.getInstance().save(reminder)

                event.get_cachedReminders().add(reminder)
            }
        } catch (e1: ServiceObjectPropertyException) {
            e1.printStackTrace()
            ColorUtils.logInfo(e1.localizedMessage)
        }

        // Attendees are also rebuilt from scratch. The organizer row comes first, then the other
        // attendees.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Attendee::class.java, listOf(event.pk))
        event.hasAttendees = false

        // Save all attendees to the database.
        val attendees = mutableListOf<Attendee>()
        // The organizer's address is used to skip the organizer in the attendee list. It is an
        // empty string when there is no organizer.
        val organizer = ge.organizer?.emailAddress?.address ?: ""
        if (ge.organizer != null) {
            val organizer = Attendee()
            organizer.fkEvent = event.pk
            organizer.value = ge.organizer?.emailAddress?.name
            organizer.email = ge.organizer?.emailAddress?.address
            organizer.relation = Attendee.RelationType.ORGANIZER
            organizer.relationSubType = Attendee.RelationSubType.REQUIRED

            // Save to the database.
            DatabaseAccess.getInstance().save(organizer)

            attendees.add(organizer)
        }
        ge.attendees?.forEach { att ->
            if (StringUtils.equals(att.emailAddress?.address, organizer)) {
                return@forEach
            }
            val attendee = Attendee()
            attendee.fkEvent = event.pk
            attendee.value = att.emailAddress?.name
            attendee.email = att.emailAddress?.address
            attendee.relation = Attendee.RelationType.ATTENDEE
            when (att.type) {
                "required" -> attendee.relationSubType = Attendee.RelationSubType.REQUIRED
                "optional" -> attendee.relationSubType = Attendee.RelationSubType.OPTIONAL
                "resource" -> attendee.relationSubType = Attendee.RelationSubType.RESOURCE
                else -> { }
            }
            // Every attendee from the server needs a status with a response here.
            attendee.status = Attendee.StatusType.fromGraph(att.status!!.response!!)
            // Save to the database.
            DatabaseAccess.getInstance().save(attendee)

            attendees.add(attendee)
        }

        // Use the event's own response status for the current user
        attendees.filter { it.isUserSelf(account.userEmail) }.forEach {
            it.status = Attendee.StatusType.fromGraph(ge.responseStatus?.response ?: "none")
            DatabaseAccess.getInstance().save(it)
        }


        event.set_cachedAttendees(attendees)

        // Attachment handling
        if (!isNew) {
            // Attachments are loaded again below.
            event.clearAttachmentsFromDB()
        }

        // Runs after the old attachment rows are cleared, so server attachments are not stored
        // twice.
        syncAttachments(ge, event)




        // The recurrence is parsed again after the save above. A ParseException is only printed,
        // and the event is still saved.
        if (event.isRecurring) {
            // Parse the recurrence again.
            event.set_parsedRecurrence(null)
            try {
                calendarData.parseRecurrence(event)
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }
        }
        // Flags are recomputed from the final field values before the last save.
        EventFormatter.updateEventFlags(event, ConvertTranslations(), calendarData)


        // Insert/Update event.
        DatabaseAccess.getInstance().save(event)

        ColorUtils.logInfo("Received event of ${cal.name}: ${event.title}")
        e?.syncProgress(event)
    }

    private fun syncAttachments(ge: GraphEvent, event: Event) {
        // Attachments are requested only when the server reports any. Each is stored as a
        // reference made of its server id and an exchange URL carrying the account pk. Its content
        // is not downloaded here.
        val remoteAttachments = ge.hasAttachments == true
        if (!remoteAttachments) return
        val api = createApi()
        val attachments = api.getAttachments(ge.id)
        attachments.value?.forEach {
            val a = Attachment()
            a.fkEvent = event.pk
            a.fileId = it.id
            a.fileUrl = "exchange://?account=${account.pk}"
            a.title = it.name
            a.mimeType = it.contentType

            event.addAttachment(a)
            DatabaseAccess.getInstance().save(a)
        }
    }

    // Rounds a time to the nearest midnight.
    private fun toStartOfDay(dateup: Date): Date {
        // Works in calendarData's calendar. A time before noon rounds down to that day's midnight,
        // and noon or later rounds up to the next midnight. For example, 01:00 on 1 March gives 1
        // March 00:00 and 23:00 gives 2 March 00:00. Exact midnight is returned unchanged.
        val calendar = calendarData.createCalendar()
        calendar.time = dateup

        if (calendar.get(java.util.Calendar.HOUR_OF_DAY) != 0
            || calendar.get(java.util.Calendar.MINUTE) != 0
            || calendar.get(java.util.Calendar.SECOND) != 0
            || calendar.get(java.util.Calendar.MILLISECOND) != 0
        ) {
            if (calendar.get(java.util.Calendar.HOUR_OF_DAY) < 12) {
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
            } else {
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
                calendar.add(java.util.Calendar.DATE, 1)
            }

            calendar.set(java.util.Calendar.MINUTE, 0)
            calendar.set(java.util.Calendar.SECOND, 0)
            calendar.set(java.util.Calendar.MILLISECOND, 0)
        }
        return calendar.time
    }

    /**
     * Thin wrapper so both all-day ends go through the same conversion.
     */
    private fun convertAllDayDate(date: Date?, from: TimeZone, to: TimeZone): Date? = DateUtils.convertBetweenZones(date, from, to)

    private fun loadRecurrence(event: Event): ParsedRecurrence? {
        // Used only through the lazy value in uploadEvent, so each upload parses at most once.
        return calendarData.parseRecurrence(event)
    }

    private fun Lazy<ParsedRecurrence?>.recurrenceValue(): ParsedRecurrence? {
        // Reading value runs loadRecurrence on the first call. Later calls return the stored
        // result.
        return this.value
    }

    /**
     * Requires a non-null recurrence. With no weekday selected, the English name of the start
     * date's weekday, such as "monday", is formatted in the JVM default zone and used. Otherwise
     * the selected days are listed from Monday to Sunday.
     */
    private fun applyWeekdays(pattern: GraphPattern, e: ParsedRecurrence?) {
        val days = mutableListOf<String>()
        if (e!!.weekdaysSelectedCount == 0) {
            pattern.daysOfWeek = listOf(
                SimpleDateFormat("EEEE", Locale.ENGLISH).format(e.startDateTime!!).lowercase(
                    Locale.ROOT))
            return
        }

        if (e.isRecMonday) {
            days.add("monday")
        }
        if (e.isRecTuesday) {
            days.add("tuesday")
        }
        if (e.isRecWednesday) {
            days.add("wednesday")
        }
        if (e.isRecThursday) {
            days.add("thursday")
        }
        if (e.isRecFriday) {
            days.add("friday")
        }
        if (e.isRecSaturday) {
            days.add("saturday")
        }
        if (e.isRecSunday) {
            days.add("sunday")
        }
        pattern.daysOfWeek = days
    }

    /**
     * Turns a Windows display name into its Windows id, looks that up in TimeZoneNameMap, then
     * accepts the value if it is already a Java zone ID. Otherwise it returns null, and callers fall
     * back to the default zone.
     */
    private fun toJavaTimeZoneId(windowsId: String?): String? {
        // Null input returns null, so callers use their fallback zone.
        if (windowsId == null) return null
        // A display name such as "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris" is first turned
        // into "Romance Standard Time" and then looked up in TimeZoneNameMap. Input without a
        // table entry is looked up as it is. When TimeZoneNameMap has nothing, a name Java already
        // knows, such as "Europe/Paris", is returned unchanged.
        return TimeZoneNameMap.get(windowsTimeZoneMap[windowsId] ?: windowsId)
                ?: if (TimeZone.getAvailableIDs().contains(windowsId)) windowsId else null
    }

    /**
     * Holds only the table builder. Each sync instance builds its own copy through its lazy
     * property.
     */
    companion object {
        /**
         * Keys are the display strings as written here, and values are Windows zone ids that
         * toJavaTimeZoneId passes to TimeZoneNameMap. A key must match exactly, including spacing
         * and punctuation, or the lookup falls through to the raw string.
         */
        private fun buildWindowsTimeZoneMap(): HashMap<String, String> {
            val map = HashMap<String, String>()
            // Maps Windows time zone display names to Windows time zone IDs
            map["(UTC-12:00) International Date Line West"] = "Dateline Standard Time"
            map["(UTC+13:00) Samoa"] = "Samoa Standard Time"
            map["(UTC-11:00) Coordinated Universal Time-11"] = "UTC-11"
            map["(UTC-10:00) Aleutian Islands"] = "Aleutian Standard Time"
            map["(UTC-10:00) Hawaii"] = "Hawaiian Standard Time"
            map["(UTC-09:30) Marquesas Islands"] = "Marquesas Standard Time"
            map["(UTC-09:00) Alaska"] = "Alaskan Standard Time"
            map["(UTC-09:00) Coordinated Universal Time-09"] = "UTC-09"
            map["(UTC-08:00) Baja California"] = "Pacific Standard Time (Mexico)"
            map["(UTC-08:00) Coordinated Universal Time-08"] = "UTC-08"
            map["(UTC-08:00) Pacific Time (US & Canada)"] = "Pacific Standard Time"
            map["(UTC-07:00) Arizona"] = "US Mountain Standard Time"
            map["(UTC-07:00) Chihuahua, La Paz, Mazatlan"] = "Mountain Standard Time (Mexico)"
            map["(UTC-07:00) Mountain Time (US & Canada)"] = "Mountain Standard Time"
            map["(UTC-05:00) Chetumal"] = "Eastern Standard Time (Mexico)"
            map["(UTC-06:00) Central America"] = "Central America Standard Time"
            map["(UTC-06:00) Central Time (US & Canada)"] = "Central Standard Time"
            map["(UTC-06:00) Easter Island"] = "Easter Island Standard Time"
            map["(UTC-06:00) Guadalajara, Mexico City, Monterrey"] = "Central Standard Time (Mexico)"
            map["(UTC-06:00) Saskatchewan"] = "Canada Central Standard Time"
            map["(UTC-05:00) Bogota, Lima, Quito, Rio Branco"] = "SA Pacific Standard Time"
            map["(UTC-05:00) Eastern Time (US & Canada)"] = "Eastern Standard Time"
            map["(UTC-05:00) Haiti"] = "Haiti Standard Time"
            map["(UTC-05:00) Havana"] = "Cuba Standard Time"
            map["(UTC-05:00) Indiana (East)"] = "US Eastern Standard Time"
            map["(UTC-05:00) Turks and Caicos"] = "Turks And Caicos Standard Time"
            map["(UTC-04:00) Caracas"] = "Venezuela Standard Time"
            map["(UTC-03:00) Punta Arenas"] = "Magallanes Standard Time"
            map["(UTC-04:00) Asuncion"] = "Paraguay Standard Time"
            map["(UTC-04:00) Atlantic Time (Canada)"] = "Atlantic Standard Time"
            map["(UTC-04:00) Cuiaba"] = "Central Brazilian Standard Time"
            map["(UTC-04:00) Georgetown, La Paz, Manaus, San Juan"] = "SA Western Standard Time"
            map["(UTC-04:00) Santiago"] = "Pacific SA Standard Time"
            map["(UTC-03:30) Newfoundland"] = "Newfoundland Standard Time"
            map["(UTC-03:00) Araguaina"] = "Tocantins Standard Time"
            map["(UTC-03:00) Brasilia"] = "E. South America Standard Time"
            map["(UTC-03:00) Cayenne, Fortaleza"] = "SA Eastern Standard Time"
            map["(UTC-03:00) City of Buenos Aires"] = "Argentina Standard Time"
            map["(UTC-03:00) Greenland"] = "Greenland Standard Time"
            map["(UTC-03:00) Montevideo"] = "Montevideo Standard Time"
            map["(UTC-03:00) Saint Pierre and Miquelon"] = "Saint Pierre Standard Time"
            map["(UTC-03:00) Salvador"] = "Bahia Standard Time"
            map["(UTC-02:00) Coordinated Universal Time-02"] = "UTC-02"
            map["(UTC-02:00) Mid-Atlantic"] = "Mid-Atlantic Standard Time"
            map["(UTC-01:00) Azores"] = "Azores Standard Time"
            map["(UTC-01:00) Cabo Verde Is."] = "Cape Verde Standard Time"
            // Both this display string and a bare "UTC" key end at the same Windows id.
            map["(UTC) Coordinated Universal Time"] = "UTC"
            map["(UTC+00:00) Casablanca"] = "Morocco Standard Time"
            map["(UTC+00:00) Dublin, Edinburgh, Lisbon, London"] = "GMT Standard Time"
            map["(UTC+00:00) Monrovia, Reykjavik"] = "Greenwich Standard Time"
            map["(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna"] = "W. Europe Standard Time"
            map["(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague"] = "Central Europe Standard Time"
            map["(UTC+01:00) Brussels, Copenhagen, Madrid, Paris"] = "Romance Standard Time"
            map["(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb"] = "Central European Standard Time"
            map["(UTC+01:00) West Central Africa"] = "W. Central Africa Standard Time"
            map["(UTC+02:00) Tripoli"] = "Libya Standard Time"
            map["(UTC+02:00) Windhoek"] = "Namibia Standard Time"
            map["(UTC+02:00) Amman"] = "Jordan Standard Time"
            map["(UTC+02:00) Athens, Bucharest"] = "GTB Standard Time"
            map["(UTC+02:00) Beirut"] = "Middle East Standard Time"
            map["(UTC+02:00) Cairo"] = "Egypt Standard Time"
            map["(UTC+02:00) Chisinau"] = "E. Europe Standard Time"
            map["(UTC+02:00) Damascus"] = "Syria Standard Time"
            map["(UTC+02:00) Gaza, Hebron"] = "West Bank Standard Time"
            map["(UTC+02:00) Harare, Pretoria"] = "South Africa Standard Time"
            map["(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius"] = "FLE Standard Time"
            map["(UTC+02:00) Jerusalem"] = "Israel Standard Time"
            map["(UTC+02:00) Kaliningrad"] = "Kaliningrad Standard Time"
            map["(UTC+02:00) Khartoum"] = "Sudan Standard Time"
            map["(UTC+03:00) Istanbul"] = "Turkey Standard Time"
            map["(UTC+03:00) Minsk"] = "Belarus Standard Time"
            map["(UTC+03:00) Baghdad"] = "Arabic Standard Time"
            map["(UTC+03:00) Kuwait, Riyadh"] = "Arab Standard Time"
            map["(UTC+03:00) Moscow, St. Petersburg, Volgograd"] = "Russian Standard Time"
            map["(UTC+03:00) Nairobi"] = "E. Africa Standard Time"
            map["(UTC+04:00) Astrakhan, Ulyanovsk"] = "Astrakhan Standard Time"
            map["(UTC+04:00) Izhevsk, Samara"] = "Russia Time Zone 3"
            map["(UTC+04:00) Saratov"] = "Saratov Standard Time"
            map["(UTC+04:00) Volgograd"] = "Volgograd Standard Time"
            map["(UTC+03:30) Tehran"] = "Iran Standard Time"
            map["(UTC+04:00) Abu Dhabi, Muscat"] = "Arabian Standard Time"
            map["(UTC+04:00) Baku"] = "Azerbaijan Standard Time"
            map["(UTC+04:00) Port Louis"] = "Mauritius Standard Time"
            map["(UTC+04:00) Tbilisi"] = "Georgian Standard Time"
            map["(UTC+04:00) Yerevan"] = "Caucasus Standard Time"
            map["(UTC+04:30) Kabul"] = "Afghanistan Standard Time"
            map["(UTC+05:00) Ashgabat, Toshkent"] = "West Asia Standard Time"
            map["(UTC+05:00) Ekaterinburg"] = "Ekaterinburg Standard Time"
            map["(UTC+05:00) Islamabad, Karachi"] = "Pakistan Standard Time"
            map["(UTC+05:00) Qyzylorda"] = "Qyzylorda Standard Time"
            map["(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi"] = "India Standard Time"
            map["(UTC+05:30) Sri Jayawardenepura"] = "Sri Lanka Standard Time"
            map["(UTC+05:45) Kathmandu"] = "Nepal Standard Time"
            map["(UTC+06:00) Astana"] = "Central Asia Standard Time"
            map["(UTC+06:00) Dhaka"] = "Bangladesh Standard Time"
            map["(UTC+06:00) Omsk"] = "Omsk Standard Time"
            map["(UTC+07:00) Barnaul, Gorno-Altaysk"] = "Altai Standard Time"
            map["(UTC+07:00) Novosibirsk"] = "N. Central Asia Standard Time"
            map["(UTC+07:00) Tomsk"] = "Tomsk Standard Time"
            map["(UTC+06:30) Yangon (Rangoon)"] = "Myanmar Standard Time"
            map["(UTC+07:00) Bangkok, Hanoi, Jakarta"] = "SE Asia Standard Time"
            map["(UTC+07:00) Hovd"] = "W. Mongolia Standard Time"
            map["(UTC+07:00) Krasnoyarsk"] = "North Asia Standard Time"
            map["(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi"] = "China Standard Time"
            map["(UTC+08:00) Irkutsk"] = "North Asia East Standard Time"
            map["(UTC+08:00) Kuala Lumpur, Singapore"] = "Singapore Standard Time"
            map["(UTC+08:00) Perth"] = "W. Australia Standard Time"
            map["(UTC+08:00) Taipei"] = "Taipei Standard Time"
            map["(UTC+08:00) Ulaanbaatar"] = "Ulaanbaatar Standard Time"
            map["(UTC+09:00) Chita"] = "Transbaikal Standard Time"
            map["(UTC+08:30) Pyongyang"] = "North Korea Standard Time"
            map["(UTC+08:45) Eucla"] = "Aus Central W. Standard Time"
            map["(UTC+09:00) Osaka, Sapporo, Tokyo"] = "Tokyo Standard Time"
            map["(UTC+09:00) Seoul"] = "Korea Standard Time"
            map["(UTC+09:00) Yakutsk"] = "Yakutsk Standard Time"
            map["(UTC+09:30) Adelaide"] = "Cen. Australia Standard Time"
            map["(UTC+09:30) Darwin"] = "AUS Central Standard Time"
            map["(UTC+10:00) Brisbane"] = "E. Australia Standard Time"
            map["(UTC+10:00) Canberra, Melbourne, Sydney"] = "AUS Eastern Standard Time"
            map["(UTC+10:00) Guam, Port Moresby"] = "West Pacific Standard Time"
            map["(UTC+10:00) Hobart"] = "Tasmania Standard Time"
            map["(UTC+10:00) Vladivostok"] = "Vladivostok Standard Time"
            map["(UTC+11:00) Bougainville Island"] = "Bougainville Standard Time"
            map["(UTC+11:00) Magadan"] = "Magadan Standard Time"
            map["(UTC+11:00) Sakhalin"] = "Sakhalin Standard Time"
            map["(UTC+10:30) Lord Howe Island"] = "Lord Howe Standard Time"
            map["(UTC+11:00) Chokurdakh"] = "Russia Time Zone 10"
            map["(UTC+11:00) Norfolk Island"] = "Norfolk Standard Time"
            map["(UTC+11:00) Solomon Is., New Caledonia"] = "Central Pacific Standard Time"
            map["(UTC+12:00) Anadyr, Petropavlovsk-Kamchatsky"] = "Russia Time Zone 11"
            map["(UTC+12:00) Auckland, Wellington"] = "New Zealand Standard Time"
            map["(UTC+12:00) Coordinated Universal Time+12"] = "UTC+12"
            map["(UTC+12:00) Fiji"] = "Fiji Standard Time"
            map["(UTC+12:00) Petropavlovsk-Kamchatsky - Old"] = "Kamchatka Standard Time"
            map["(UTC+12:45) Chatham Islands"] = "Chatham Islands Standard Time"
            map["(UTC+13:00) Coordinated Universal Time+13"] = "UTC+13"
            map["(UTC+13:00) Nuku'alofa"] = "Tonga Standard Time"
            map["(UTC+14:00) Kiritimati Island"] = "Line Islands Standard Time"
            // A bare "UTC", as set on all-day uploads, maps to itself, so it still goes through
            // TimeZoneNameMap.
            map["UTC"] = "UTC"
            // A new map is returned on each call. The lazy property keeps one per sync instance.
            return map
        }
    }
}
