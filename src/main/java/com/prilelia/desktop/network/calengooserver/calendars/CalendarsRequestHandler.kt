/*
 * Answers one account's sync requests. GET with action=calendars returns that account's calendars
 * as JSON. GET with action=events returns one calendar's events. POST with action=events creates,
 * updates or deletes a single event sent as a JSON body. Before a GET reply is built, calendars
 * and events that lack identifiers get generated ones and are saved, so every item sent out
 * carries an ID the client can send back, and exceptions of recurring events are linked to their
 * original by that identifier. A POST ends by refreshing the calendar data and notifying
 * listeners.
 */
package com.prilelia.desktop.network.calengooserver.calendars

import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.calengooserver.calendars.json.CalendarsSyncResult
import com.prilelia.desktop.network.calengooserver.calendars.json.EventsSyncResult
import com.prilelia.desktop.network.calengooserver.calendars.json.LocalSyncCalendar
import com.prilelia.desktop.network.calengooserver.calendars.json.LocalSyncEvent
import com.prilelia.desktop.network.calengooserver.ServerRequestHandler
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import org.apache.commons.lang.StringUtils
import java.io.InputStream
import java.net.URI
import java.nio.charset.Charset

class CalendarsRequestHandler(private val programSettings: ViewContext,
                              private val account: Account) : ServerRequestHandler() {
    override fun processRequest(requestMethod: String, requestURI: URI, requestHeaders: Headers, requestBody: InputStream): String {
        try {
            when (requestMethod) {
                "GET" -> {
                    // The query string becomes a map; only "action" and "calendarId" are read from
                    // it.
                    val m = StringFormatter.parseQuery(requestURI.query)
                    val action = m["action"]
                    if (action == "calendars") {
                        val calendars = programSettings.calendarData.getCalendars(account)
                        calendars.forEach { c ->
                            if (StringUtils.isBlank(c.idurl)) {
                                // The ID is "ID", then the digits of a random double, then the
                                // current milliseconds. It is saved at once, so later requests
                                // return the same ID.
                                c.idurl = "ID" + Math.random() + System.currentTimeMillis()
                                programSettings.calendarData.saveCalendar(c)
                            }
                        }
                        val mapper = ObjectMapper()
                        return mapper.writeValueAsString(CalendarsSyncResult(calendars.map { LocalSyncCalendar(it) }.toMutableList()))
                    }
                    else if (action == "events") {
                        // The calendar is looked up only among this handler's account.
                        val calendar = programSettings.calendarData.findCalendar(m["calendarId"], listOf(account))
                        val events = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=?", listOf(calendar.pk))
                        events.forEach { e->
                            if (StringUtils.isBlank(e.identifier)) {
                                e.identifier = "ID" + Math.random() + System.currentTimeMillis()
                                // When a recurring event gets a new identifier, every event in
                                // this list whose fkOrigEvent equals its pk gets that identifier
                                // as fkOrigEventID and is saved.
                                if (e.isRecurring) {
                                    events.forEach { o ->
                                        if (o.fkOrigEvent == e.pk) {
                                            o.fkOrigEventID = e.identifier
                                            DatabaseAccess.getInstance().save(o)
                                        }
                                    }
                                }
                                DatabaseAccess.getInstance().save(e)
                            }
                            // An exception still not linked has its original loaded by pk. If that
                            // original has no identifier, one is generated and saved before the
                            // link is stored.
                            if (e.fkOrigEvent != 0 && e.fkOrigEventID == null) {
                                val orig = DatabaseAccess.getInstance().findByPk(e.fkOrigEvent.toLong(), Event::class.java) as Event
                                if (orig.identifier == null) {
                                    orig.identifier = "ID" + Math.random() + System.currentTimeMillis()
                                    DatabaseAccess.getInstance().save(orig)
                                }
                                e.fkOrigEventID = orig.identifier
                                DatabaseAccess.getInstance().save(e)
                            }
                        }

                        val mapper = ObjectMapper()
                        // Null fields are left out of each event's JSON.
                        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                        return mapper.writeValueAsString(EventsSyncResult(events.map { LocalSyncEvent(it, null, programSettings.calendarData) }))
                    }
                    else {
                        return "You can connect the Android version of PrileLia to this server to sync calendars and events."
                    }
                }
                "POST" -> {
                    val mapper = ObjectMapper()
                    // Fields the client sends that LocalSyncEvent lacks are ignored instead of
                    // failing the request.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    val m = StringFormatter.parseQuery(requestURI.query)
                    val action = m["action"]
                    if (action == "events") {
                        val calendar = programSettings.calendarData.findCalendar(m["calendarId"], listOf(account))
                        // The whole body is read and decoded as UTF-8 before parsing.
                        val event = mapper.readValue(String(requestBody.readBytes(), Charset.forName("utf-8")), LocalSyncEvent::class.java)
                        // A match needs both the calendar's pk, passed as a string, and the
                        // client's identifier. No match leads to the run block below.
                        DatabaseAccess.getInstance().findFirst(Event::class.java, "fkCalendar=? AND identifier=?", listOf(calendar.pk.toString(), event.identifier))?.let { existingEvent->
                            if (event.deleted) {
                                // Delete
                                CalendarData.instance.deleteEvent(existingEvent)
                            }
                            else {
                                // The client's fields overwrite the stored event, and the event is
                                // saved before its reminder is copied.
                                event.copyIntoEvent(existingEvent)
                                DatabaseAccess.getInstance().save(existingEvent)

                                // Save the reminder
                                event.copyReminderIntoEvent(existingEvent)
                            }
                        } ?: run {
                            // A deletion for an event that is not stored is dropped silently.
                            if (event.deleted) return@run
                            val newEvent = Event()
                            // A new event is bound to the calendar named in the query.
                            newEvent.fkCalendar = calendar.pk
                            event.copyIntoEvent(newEvent)

                            DatabaseAccess.getInstance().save(newEvent)

                            // Save the reminder
                            event.copyReminderIntoEvent(newEvent)
                        }

                        // Inform all listeners about the changes
                        programSettings.calendarData.refresh()
                        // Refresh runs before the change notice, so listeners read reloaded data.
                        programSettings.calendarData.fireDataChanged()
                    }

                }
                else -> {}
            }
            // Reached after a POST and for other methods. A POST with any action but "events"
            // changes nothing.
            return ""
        }
        catch (e: Exception) {
            // Printed and passed on, so the phone gets an error answer, not an empty success.
            e.printStackTrace()
            throw e
        }
    }

}
