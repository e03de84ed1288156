package com.prilelia.desktop.controller

import com.prilelia.common.http.AuthHttpClient
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.tasks.CalDavTaskListHandler
import com.prilelia.desktop.network.tasks.CalendarEntry2
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.IcsConverter
import java.io.StringReader
import java.net.URL
import java.util.UUID
import javax.xml.parsers.SAXParserFactory
import okhttp3.MediaType
import okhttp3.RequestBody
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * The calendar sync of a CalDAV account: the calendar collections at the account's address become
 * its calendars, each calendar's events are downloaded when its ctag has changed (an event's
 * identifier is the path of its resource), and local changes are sent with PUT and DELETE.
 */
class CalDavSync(username: String?, password: String?, private val url: String, subType: TasksAccount.TasksAccountSubType,
                 ignoreSSLHostProblems: Boolean, private val calendarData: CalendarData, private val depth: Int, private val account: Account) {

    val connector = Connector(username ?: "", password ?: "", subType.isForceBasicAuth, ignoreSSLHostProblems)

    /**
     * The HTTP side: PROPFIND, REPORT, GET, PUT and DELETE relative to the account's address.
     */
    inner class Connector(private val username: String, private val password: String, private val forceBasicAuth: Boolean,
                          private val ignoreSSL: Boolean) {

        private fun client(href: String) = AuthHttpClient(URL(URL(url), href).toString(), ignoreSSL, username, password, forceBasicAuth)

        fun calendars(): List<CalendarEntry2> {
            val xml = client(url).propfindWithHeaders(RequestBody.create(XML, PROPFIND), mapOf("Depth" to depth.toString()))
            val entries = mutableListOf<CalendarEntry2>()
            parse(xml, CalDavTaskListHandler(StringBuilder(), entries, false))
            return entries
        }

        /** Path, etag and calendar text of each event resource of the calendar. */
        fun events(href: String): List<Triple<String, String?, String>> {
            val client = client(href)
            client.addHeader("Depth", "1")
            val xml = client.request("REPORT", RequestBody.create(XML, REPORT))
            val result = mutableListOf<Triple<String, String?, String>>()
            parse(xml, object : DefaultHandler() {
                val text = StringBuilder()
                var resource: String? = null
                var etag: String? = null
                var data: String? = null

                override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
                    text.setLength(0)
                }

                override fun characters(ch: CharArray, start: Int, length: Int) {
                    text.append(ch, start, length)
                }

                override fun endElement(uri: String?, localName: String, qName: String?) {
                    when (localName) {
                        "href" -> if (resource == null) resource = text.toString().trim()
                        "getetag" -> etag = text.toString().trim()
                        "calendar-data" -> data = text.toString()
                        "response" -> {
                            if (resource != null && data != null) result.add(Triple(resource!!, etag, data!!))
                            resource = null
                            etag = null
                            data = null
                        }
                    }
                }
            })
            return result
        }

        fun fetchEventData(event: Event): String? = client(event.identifier).get()

        fun put(href: String, ics: String) {
            client(href).put2(RequestBody.create(CALENDAR, ics))
        }

        fun delete(href: String) {
            try {
                client(href).delete()
            } catch (e: HttpStatusException) {
                if (e.statusCode != 404) throw e
            }
        }

        private fun parse(xml: String?, handler: DefaultHandler) {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            factory.newSAXParser().parse(InputSource(StringReader(xml ?: "")), handler)
        }
    }

    /**
     * The calendar list, local changes up, then the changed calendars down.
     */
    fun sync(listener: SyncListener?) {
        syncCalendarList()
        uploadChanges(null)
        for (calendar in calendarData.getCalendars(account)) {
            listener?.syncProgress(calendar)
            download(calendar, false)
        }
        calendarData.refresh()
    }

    private fun syncCalendarList() {
        val entries = connector.calendars()
        ListMerger.merge(entries, calendarData.getCalendars(account), object : SyncCallback<CalendarEntry2, Calendar> {
            override fun add(received: CalendarEntry2) {
                val calendar = Calendar()
                calendar.fkAccount = account.pk
                calendar.idurl = received.href
                calendar.name = received.displayName ?: received.href
                calendar.calendarType = Calendar.CalendarType.CALDAV
                calendar.colorR = 0x33
                calendar.colorG = 0xb6
                calendar.colorB = 0x79
                calendar.origColorR = calendar.colorR
                calendar.origColorG = calendar.colorG
                calendar.origColorB = calendar.colorB
                DatabaseAccess.getInstance().save(calendar)
            }

            override fun update(received: CalendarEntry2, inDb: Calendar) {
                if (received.displayName != null && received.displayName != inDb.name) {
                    inDb.name = received.displayName
                    DatabaseAccess.getInstance().save(inDb)
                }
            }

            override fun delete(inDb: Calendar) {
                calendarData.deleteCalendar(inDb)
            }

            override fun matches(received: CalendarEntry2, inDb: Calendar): Boolean = received.href == inDb.idurl
        })
        calendarData.loadCalendars()
    }

    /**
     * Downloads one calendar, whatever its ctag says.
     */
    fun syncCalendar(calendar: Calendar, emojiHandler: EmojiHandler?) {
        uploadChanges(null)
        download(calendar, true)
    }

    private fun download(calendar: Calendar, always: Boolean) {
        val ctag = connector.calendars().find { it.href == calendar.idurl }?.let { it.ctag ?: it.syncToken }
        if (!always && ctag != null && ctag == calendar.syncToken) return
        val resources = connector.events(calendar.idurl)
        val stored = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=? AND fkOrigEvent=0", calendar.pk)
        for ((href, _, data) in resources) {
            val events = IcsConverter.readEvents(data, calendarData)
            val master = events.firstOrNull { it.origStartTime == null } ?: continue
            val event = stored.find { it.identifier == href } ?: Event()
            if (event.needsUpload) continue
            copy(master, event, calendar, href)
            DatabaseAccess.getInstance().deleteWhere("fkOrigEvent=?", Event::class.java, listOf(event.pk))
            for (exception in events.filter { it.origStartTime != null }) {
                copy(exception, Event(), calendar, href + "#" + exception.origStartTime.time).let {
                    it.fkOrigEvent = event.pk
                    DatabaseAccess.getInstance().save(it)
                }
            }
        }
        val hrefs = resources.map { it.first }.toSet()
        stored.filter { it.identifier != null && it.identifier !in hrefs && !it.needsUpload }.forEach {
            DatabaseAccess.getInstance().deleteWhere("fkOrigEvent=?", Event::class.java, listOf(it.pk))
            DatabaseAccess.getInstance().delete(it)
        }
        calendar.syncToken = ctag
        DatabaseAccess.getInstance().save(calendar)
    }

    private fun copy(from: Event, event: Event, calendar: Calendar, href: String): Event {
        event.fkCalendar = calendar.pk
        event.identifier = href
        event.icaluid = from.icaluid
        event.title = from.title
        event.location = from.location
        event.comment = from.comment ?: ""
        event.isAllday = from.isAllday
        event.startTime = from.startTime
        event.endTime = from.endTime
        event.startTimeZone = from.startTimeZone
        event.origStartTime = from.origStartTime
        event.transparency = from.transparency
        event.recurrence = from.recurrence
        event.set_parsedRecurrence(null)
        DatabaseAccess.getInstance().save(event)
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        val reminders = from.get_cachedReminders() ?: emptyList()
        reminders.forEach {
            it.fkEvent = event.pk
            DatabaseAccess.getInstance().save(it)
        }
        event.hasReminders = reminders.isNotEmpty()
        event.set_cachedReminders(ArrayList(reminders))
        DatabaseAccess.getInstance().save(event)
        return event
    }

    /**
     * Sends the account's events marked needsUpload: deleted ones are removed, the others written
     * to their resource (new ones to a new resource in their calendar); a changed or deleted
     * occurrence of a series is sent by writing its series again. Events sent are added to list
     * when it is given.
     */
    fun uploadChanges(list: MutableList<Event>?) {
        val events = DatabaseAccess.getInstance().findWhere(Event::class.java,
            "needsUpload=TRUE and fkCalendar IN (SELECT pk FROM Calendar WHERE fkAccount=?)", account.pk.toString())
        for (event in events) {
            val calendar = calendarData.getCalendar(event) ?: continue
            if (event.isDeleted) {
                if (event.fkOrigEvent != 0) putSeries(event) else event.identifier?.let { connector.delete(it) }
                DatabaseAccess.getInstance().delete(event)
            } else {
                if (event.identifier == null && event.fkOrigEvent == 0) {
                    event.icaluid = event.icaluid ?: UUID.randomUUID().toString()
                    event.identifier = URL(URL(URL(url), calendar.idurl), event.icaluid + ".ics").path
                }
                if (event.fkOrigEvent != 0) putSeries(event) else connector.put(event.identifier, IcsConverter.toIcs(listOf(event), calendarData))
                event.needsUpload = false
                event.uploadError = false
                DatabaseAccess.getInstance().save(event)
            }
            list?.add(event)
        }
    }

    /**
     * Writes the series of a changed or deleted occurrence to the series' resource again: the
     * master, which gets an EXDATE for a deleted occurrence, with its remaining changed
     * occurrences. Nothing is sent when the series itself is deleted.
     */
    private fun putSeries(occurrence: Event) {
        val master = calendarData.getEvent(occurrence.fkOrigEvent)
        if (master == null || master.isDeleted) return
        if (occurrence.isDeleted) {
            // On a line of its own: a quick-added series' rule has no line end.
            master.recurrence = master.recurrence.trimEnd() + "\n" + (if (master.isAllday) "EXDATE;VALUE=DATE:" + IcsConverter.formatDate(occurrence.origStartTime, calendarData.allDayTimeZone.id)
                else "EXDATE:" + IcsConverter.formatDateTime(occurrence.origStartTime, "UTC") + "Z") + "\n"
            DatabaseAccess.getInstance().save(master)
        }
        val changed = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkOrigEvent=? AND deleted=FALSE", master.pk)
        changed.forEach { it.icaluid = master.icaluid }
        connector.put(master.identifier, IcsConverter.toIcs(listOf(master) + changed, calendarData))
    }

    companion object {
        private val XML = MediaType.parse("application/xml; charset=utf-8")
        private val CALENDAR = MediaType.parse("text/calendar; charset=utf-8")
        private const val PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\">" +
            "<d:prop><d:resourcetype/><d:displayname/><c:supported-calendar-component-set/><cs:getctag/><d:sync-token/></d:prop>" +
            "</d:propfind>"
        private const val REPORT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:getetag/><c:calendar-data/></d:prop>" +
            "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter>" +
            "</c:calendar-query>"
    }
}
