/*
 * Syncs one Google account's calendars and events into the local database and passes sync status
 * on to listeners. sync sets the order: the calendar list first, then pending local event changes
 * are sent, then each calendar's events are read page by page from its stored sync token.
 * Downloaded items go through processRemoteEvent, which turns them into Event and Reminder rows,
 * and uploads are built by toJson. Both directions convert times with the same all-day zone and
 * the event's or calendar's zone. Every step notifies the same listeners list.
 */
package com.prilelia.desktop.network

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.controller.EventDay
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ObjectNode

/**
 * The calendar sync of Google accounts (Calendar API v3: the calendar list, events by sync token,
 * and uploads of changed events), and the place where every calendar sync announces its start,
 * progress and end to the registered listeners.
 */
class GoogleCalendarSync(private val calendarData: CalendarData, private val translations: ConvertTranslations, private val bundle: ResourceBundle) {

    /**
     * A copy-on-write list, so listeners may be added or removed while a notification loop is
     * walking it.
     */
    private val listeners = CopyOnWriteArrayList<SyncListener>()
    private val mapper = ObjectMapper()

    /**
     * A listener that is already registered is not added again, so it is told of each step only
     * once.
     */
    fun addSyncListener(listener: SyncListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeSyncListener(listener: SyncListener) {
        listeners.remove(listener)
    }

    fun notifySyncStarted(syncType: SyncType?) {
        listeners.forEach { it.syncStarted(null, syncType) }
    }

    fun notifySyncEnded() {
        // Reports a successful end with no days attached; notifySyncFinished passes the given days
        // in that same slot.
        listeners.forEach { it.syncFinished(true, null, false, null, false, null) }
    }

    fun notifySyncFinished(vararg days: EventDay) {
        listeners.forEach { it.syncFinished(true, null, false, null, false, days) }
    }

    /**
     * Syncs the calendar list of the account, uploads its changed events, then downloads the
     * changes of every calendar.
     */
    fun sync(account: Account, calendars: Set<Calendar>?, syncType: SyncType) {
        // Listeners see the calendars stored before the list is refreshed.
        listeners.forEach { it.downloadingCalendarList(calendarData.getCalendars(account), account) }
        syncCalendarList(account)
        // Pending local changes are sent before downloading. An event that uploads cleanly loses
        // its needsUpload flag and can then take the server's version. An event whose upload
        // failed keeps the flag and is skipped by processRemoteEvent.
        uploadChanges(account, null)
        // Read again after syncCalendarList, so calendars just added are downloaded too and
        // removed ones are not. A null set means every calendar.
        for (calendar in calendarData.getCalendars(account)) {
            if (calendars == null || calendars.contains(calendar)) {
                syncCalendar(account, calendar, null, emptySet<Any>(), syncType)
            }
        }
        calendarData.refresh()
    }

    private fun api(account: Account, path: String) = GoogleApiClient(account, "https://www.googleapis.com/calendar/v3$path")

    /**
     * Ids go into paths and queries URL-encoded, so for example an "@" in a calendar id becomes
     * "%40".
     */
    private fun encode(id: String?) = URLEncoder.encode(id ?: "", "UTF-8")

    fun syncCalendarList(account: Account) {
        val received = mutableListOf<Calendar>()
        var pageToken: String? = null
        do {
            // Pages are fetched until the answer carries no nextPageToken, and all received
            // calendars are collected before merging.
            val page = mapper.readTree(api(account, "/users/me/calendarList" + (pageToken?.let { "?pageToken=" + encode(it) } ?: "")).readBodyString())
            page.path("items").forEach { item ->
                val calendar = Calendar()
                calendar.idurl = item.path("id").textValue
                // The user's own name for the calendar wins over its shared summary.
                calendar.name = item.path("summaryOverride").textValue ?: item.path("summary").textValue
                calendar.timezone = item.path("timeZone").textValue
                calendar.primaryCalendar = item.path("primary").booleanValue
                // Any other role, including a missing one, gives read-only access.
                calendar.accesslevel = when (item.path("accessRole").textValue) {
                    "owner" -> Calendar.Accesslevel.OWNER
                    "writer" -> Calendar.Accesslevel.EDITOR
                    "freeBusyReader" -> Calendar.Accesslevel.FREEBUSY
                    else -> Calendar.Accesslevel.READ
                }
                // A colour such as "#1a2b3c" becomes 0x1a2b3c and is split into R 26, G 43, B 60.
                // A value that isn't hex leaves the colour fields unset.
                item.path("backgroundColor").textValue?.removePrefix("#")?.toIntOrNull(16)?.let {
                    calendar.colorR = it shr 16 and 0xff
                    calendar.colorG = it shr 8 and 0xff
                    calendar.colorB = it and 0xff
                }
                received.add(calendar)
            }
            pageToken = page.path("nextPageToken").textValue
        } while (pageToken != null)
        // Received and stored calendars are paired by idurl through matches. The callbacks below
        // say what happens to a new, an existing or a vanished calendar.
        ListMerger.merge(received, calendarData.getCalendars(account), object : SyncCallback<Calendar, Calendar> {
            override fun add(received: Calendar) {
                received.fkAccount = account.pk
                received.calendarType = Calendar.CalendarType.GOOGLE
                // The server colour is also kept in the orig fields, so a later local colour
                // change still leaves the original known.
                received.origColorR = received.colorR
                received.origColorG = received.colorG
                received.origColorB = received.colorB
                DatabaseAccess.getInstance().save(received)
                listeners.forEach { it.calendarAdded(received) }
            }

            // Only the name, access level and time zone are copied, so a colour picked locally
            // survives each sync.
            override fun update(received: Calendar, inDb: Calendar) {
                inDb.name = received.name
                inDb.accesslevel = received.accesslevel
                inDb.timezone = received.timezone
                DatabaseAccess.getInstance().save(inDb)
            }

            override fun delete(inDb: Calendar) {
                // Listeners hear of the removal while the calendar still exists.
                listeners.forEach { it.calendarRemoved(inDb) }
                calendarData.deleteCalendar(inDb)
            }

            override fun matches(received: Calendar, inDb: Calendar): Boolean = received.idurl == inDb.idurl
        })
        // Reloads the stored calendars so that getCalendars returns the merged set.
        calendarData.loadCalendars()
    }

    /**
     * Downloads the changes of one calendar since its sync token; a token the server no longer
     * knows (410) starts a full download.
     */
    fun syncCalendar(account: Account, calendar: Calendar, from: Date?, skipped: Set<Any>, syncType: SyncType) {
        listeners.forEach { it.syncProgress(calendar) }
        var pageToken: String? = null
        while (true) {
            // showDeleted makes cancelled events and occurrences arrive, which processRemoteEvent
            // needs in order to delete them. Each page holds at most 250 items.
            var query = "/calendars/${encode(calendar.idurl)}/events?showDeleted=true&maxResults=250"
            // Without a token the whole calendar is listed, and the last page supplies the first
            // token.
            query += if (calendar.syncToken != null) "&syncToken=" + encode(calendar.syncToken) else ""
            query += pageToken?.let { "&pageToken=" + encode(it) } ?: ""
            val page = try {
                mapper.readTree(api(account, query).readBodyString())
            } catch (e: HttpStatusException) {
                // Only a 410 on a request that used a token is recovered. Any other failure, or a
                // 410 without a token, goes to the caller.
                if (e.statusCode != 410 || calendar.syncToken == null) throw e
                calendar.syncToken = null
                pageToken = null
                // Stored events without pending changes are dropped before the full listing
                // refills them. Events still waiting for upload are kept.
                DatabaseAccess.getInstance().deleteWhere("fkCalendar=? and needsUpload=FALSE", Event::class.java, listOf(calendar.pk))
                // Loops again with neither token, so the listing restarts from the first page.
                continue
            }
            page.path("items").forEach { processRemoteEvent(it, calendar) }
            pageToken = page.path("nextPageToken").textValue
            if (pageToken == null) {
                // The token is stored only after the last page, so an interrupted listing restarts
                // from the old token.
                page.path("nextSyncToken").textValue?.let {
                    calendar.syncToken = it
                    DatabaseAccess.getInstance().save(calendar)
                }
                break
            }
        }
    }

    private fun processRemoteEvent(item: JsonNode, calendar: Calendar) {
        // Items without an id are ignored.
        val id = item.path("id").textValue ?: return
        val existing = CalendarData.findEvent(id, calendar)
        if (item.path("status").textValue == "cancelled") {
            if (existing != null) {
                // The occurrence exceptions pointing to the event are deleted first, then the
                // event itself.
                DatabaseAccess.getInstance().deleteWhere("fkOrigEvent=?", Event::class.java, listOf(existing.pk))
                DatabaseAccess.getInstance().delete(existing)
            } else if (item.has("recurringEventId")) {
                // A deleted occurrence of a series.
                CalendarData.findEvent(item.path("recurringEventId").textValue, calendar)?.let { series ->
                    val deleted = Event()
                    // A cancelled occurrence whose series is stored becomes a deleted exception of
                    // that series. Its start is set to the original start, so it covers exactly
                    // that occurrence. If the series isn't stored, nothing is kept.
                    deleted.fkCalendar = calendar.pk
                    deleted.fkOrigEvent = series.pk
                    deleted.identifier = id
                    deleted.origStartTime = parseTime(item.path("originalStartTime"), calendar)
                    deleted.startTime = deleted.origStartTime
                    deleted.isDeleted = true
                    DatabaseAccess.getInstance().save(deleted)
                }
            }
            return
        }
        val event = existing ?: Event()
        // A local change waiting for upload wins over the server's version.
        if (event.needsUpload) return
        event.fkCalendar = calendar.pk
        event.identifier = id
        event.title = item.path("summary").textValue
        event.location = item.path("location").textValue
        event.comment = item.path("description").textValue ?: ""
        // An item whose start has a date rather than a dateTime is all-day.
        event.isAllday = item.path("start").has("date")
        event.startTime = parseTime(item.path("start"), calendar)
        event.endTime = parseTime(item.path("end"), calendar)
        event.startTimeZone = item.path("start").path("timeZone").textValue
        event.endTimeZone = item.path("end").path("timeZone").textValue
        if (item.has("recurringEventId")) {
            // An occurrence exception is linked to its series only when the series is already
            // stored.
            CalendarData.findEvent(item.path("recurringEventId").textValue, calendar)?.let {
                event.fkOrigEvent = it.pk
                event.setFkOrigEventID(it.identifier)
                event.origStartTime = parseTime(item.path("originalStartTime"), calendar)
            }
        }
        // Only RRULE and EXDATE lines are kept; all other recurrence lines are dropped.
        val recurrence = item.path("recurrence").map { it.textValue }.filter { it.startsWith("RRULE") || it.startsWith("EXDATE") }
        // The kept lines get DTSTART and DTEND lines from datesOf, and each line ends with a
        // newline, for example "RRULE:FREQ=WEEKLY\nDTSTART;TZID=...\nDTEND;TZID=...\n". With no
        // rule lines the recurrence is null.
        event.recurrence = if (recurrence.isEmpty()) null else (recurrence + datesOf(event, calendar)).joinToString("\n") + "\n"
        event.set_parsedRecurrence(null)
        // Saved before the reminders are built, since each reminder is keyed to event.pk.
        DatabaseAccess.getInstance().save(event)

        // Reminders are replaced wholesale: the old rows go, then one row is made per override.
        // Only the overrides are read, so an event that relies on default reminders gets none
        // here.
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        val reminders = mutableListOf<Reminder>()
        item.path("reminders").path("overrides").forEach {
            val reminder = Reminder()
            reminder.fkEvent = event.pk
            reminder.minutes = it.path("minutes").intValue
            DatabaseAccess.getInstance().save(reminder)
            reminders.add(reminder)
        }
        event.hasReminders = reminders.isNotEmpty()
        event.set_cachedReminders(reminders)
        EventFormatter.updateEventFlags(event, translations, calendarData)
        // Saved a second time to store hasReminders and the flags computed from the new reminders.
        DatabaseAccess.getInstance().save(event)
        listeners.forEach { it.syncProgress(event) }
    }

    private fun datesOf(event: Event, calendar: Calendar): List<String> {
        // All-day bounds are written as plain dates in the all-day zone. Timed bounds are written
        // as local wall time in the event's start zone, or in the calendar's zone when none is
        // set, so 09:30 becomes "T093000".
        if (event.isAllday) {
            return listOf("DTSTART;VALUE=DATE:" + format(event.startTime, "yyyyMMdd", calendarData.allDayTimeZone),
                "DTEND;VALUE=DATE:" + format(event.endTime, "yyyyMMdd", calendarData.allDayTimeZone))
        }
        val zone = event.startTimeZone ?: calendar.getTimezoneNotNull()
        return listOf("DTSTART;TZID=$zone:" + format(event.startTime, "yyyyMMdd'T'HHmmss", TimeZone.getTimeZone(zone)),
            "DTEND;TZID=$zone:" + format(event.endTime, "yyyyMMdd'T'HHmmss", TimeZone.getTimeZone(zone)))
    }

    private fun format(date: Date?, pattern: String, zone: TimeZone): String =
        SimpleDateFormat(pattern, Locale.ENGLISH).apply { timeZone = zone }.format(date ?: Date())

    /**
     * A start or end: a date (midnight in the all-day zone) or an RFC 3339 date-time.
     */
    private fun parseTime(node: JsonNode, calendar: Calendar): Date? {
        // A date value parses to midnight of that day in the all-day zone.
        node.path("date").textValue?.let {
            return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = calendarData.allDayTimeZone }.parse(it)
        }
        val text = node.path("dateTime").textValue ?: return null
        // The offset in the text fixes the instant, so "T10:00:00+02:00" is 08:00 UTC. When
        // neither field is present the result is null.
        return Date.from(java.time.OffsetDateTime.parse(text).toInstant())
    }

    /**
     * Sends the account's events marked needsUpload: new ones are inserted, changed ones patched,
     * deleted ones removed. Events sent are added to list when it is given.
     */
    fun uploadChanges(account: Account, list: MutableList<Event>?) {
        val events = DatabaseAccess.getInstance().findWhere(Event::class.java,
            "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString())
        // Runs only for Google calendar accounts that have something pending, and only then do
        // listeners hear of the upload.
        if (events.isEmpty() || account.accountType != Account.AccountType.GOOGLE_CALENDAR) return
        listeners.forEach { it.uploadingChanges(account) }
        for (event in events) {
            // An event whose calendar can't be found keeps its flag and waits.
            val calendar = calendarData.getCalendar(event) ?: continue
            val path = "/calendars/${encode(calendar.idurl)}/events"
            try {
                if (event.isDeleted) {
                    // An event deleted before it ever reached the server has no identifier and is
                    // only removed locally.
                    if (event.identifier != null) {
                        api(account, path + "/" + encode(event.identifier)).deleteRequest(null)
                    }
                    DatabaseAccess.getInstance().delete(event)
                } else {
                    val body = toJson(event, calendar).toString()
                    // Google keeps the attachments of an event only when the call says it supports them.
                    val answer = if (event.identifier == null) api(account, "$path?supportsAttachments=true").postJson(body)
                    else api(account, path + "/" + encode(event.identifier) + "?supportsAttachments=true").patchJson(body)
                    // A new event takes the id the server assigns; if the answer has no id, the
                    // old identifier stays.
                    event.identifier = mapper.readTree(answer).path("id").textValue ?: event.identifier
                    event.needsUpload = false
                    event.uploadError = false
                    DatabaseAccess.getInstance().save(event)
                }
                // Only events sent without error are added to list.
                list?.add(event)
            } catch (e: Exception) {
                // A failing event is reported and keeps needsUpload, so the next sync retries it.
                // The other events are still sent.
                e.printStackTrace()
                listeners.forEach { it.syncProgressMsg(e.localizedMessage ?: e.toString()) }
            }
        }
    }

    private fun toJson(event: Event, calendar: Calendar): ObjectNode {
        val node = mapper.createObjectNode()
        node.put("summary", event.title)
        node.put("location", event.location)
        node.put("description", event.comment)
        val zone = event.startTimeZone ?: calendar.getTimezoneNotNull()
        // An event without an end is sent with its start as the end.
        for ((name, date) in listOf("start" to event.startTime, "end" to (event.endTime ?: event.startTime))) {
            val time = node.putObject(name)
            if (event.isAllday) {
                // All-day bounds go as dates in the all-day zone. Timed ones go as a dateTime with
                // the zone's offset, for instance "+02:00", plus the zone name.
                time.put("date", format(date, "yyyy-MM-dd", calendarData.allDayTimeZone))
            } else {
                time.put("dateTime", format(date, "yyyy-MM-dd'T'HH:mm:ssXXX", TimeZone.getTimeZone(zone)))
                time.put("timeZone", zone)
            }
        }
        if (event.isRecurring) {
            val rules = node.putArray("recurrence")
            // Only RRULE and EXDATE lines are sent. The DTSTART and DTEND lines stored by
            // processRemoteEvent stay local, because the bounds travel in start and end.
            event.recurrence.lines().filter { it.startsWith("RRULE") || it.startsWith("EXDATE") }.forEach { rules.add(it) }
        }
        val reminders = node.putObject("reminders")
        // Default reminders are switched off, and each local reminder is sent as a popup with its
        // minutes.
        reminders.put("useDefault", false)
        val overrides = reminders.putArray("overrides")
        event.getReminders(translations, calendarData).forEach {
            val override = overrides.addObject()
            override.put("method", "popup")
            override.put("minutes", it.inMinutes)
        }
        // The Drive files attached in the editor; the list replaces the event's attachments.
        val attachments = node.putArray("attachments")
        // An event without attachments sends an empty array.
        event.attachments.forEach {
            val attachment = attachments.addObject()
            attachment.put("fileId", it.fileId)
            attachment.put("fileUrl", it.fileUrl)
            attachment.put("title", it.title)
            attachment.put("mimeType", it.mimeType)
            attachment.put("iconLink", it.iconLink)
        }
        return node
    }
}
