/*
 * Tests how CalendarData finds due notifications, and how keyword actions and contact birthdays
 * change what getEvents returns. Helpers store Reminder rows, each pointing at an event key with a
 * lead time in minutes. They also store Keyword rows with one action each and reload the
 * KeywordRegistry after every save. Each test then queries a time window or a day and checks the
 * event keys or titles it gets back.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SavedNotification
import com.prilelia.desktop.model.db.SnoozedReminder
import com.prilelia.desktop.persistency.CalendarDataTestSupport.at
import com.prilelia.desktop.persistency.CalendarDataTestSupport.calendar
import com.prilelia.desktop.persistency.CalendarDataTestSupport.event
import com.prilelia.desktop.persistency.CalendarDataTestSupport.newData
import com.prilelia.desktop.persistency.CalendarDataTestSupport.show
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Reminders due at a time, keyword actions and contacts' birthdays.
 */
class RemindersAndKeywordsTest {

    private fun remind(eventPk: Int, minutes: Int) {
        val r = Reminder()
        r.fkEvent = eventPk
        r.minutes = minutes
        DatabaseAccess.getInstance().save(r)
    }

    private fun keyword(name: String, type: KeywordAction.KEYWORD_ACTION_TYPE, parameter: Int = 0) {
        val k = Keyword()
        k.name = name
        DatabaseAccess.getInstance().save(k)
        val a = KeywordAction()
        // The keyword is saved first so that it has the pk the action points at.
        a.fkKeyword = k.pk
        // The action type is stored as the enum's ordinal, so reordering KEYWORD_ACTION_TYPE would
        // change what stored rows mean.
        a.type = type.ordinal
        a.parameteri = parameter
        DatabaseAccess.getInstance().save(a)
        // The tests rely on this reload to make each new keyword action apply to later queries.
        KeywordRegistry.loadFromDatabase()
    }

    @Test
    fun remindersDueIncludeOccurrencesSnoozesAndKeywordReminders() {
        val data = newData()
        val work = calendar(data, "Work")
        val single = event(work, "Review", "2024-03-05 10:00", "2024-03-05 11:00")
        remind(single.pk, 15)
        // For a series, the due notification's key is the series pk, a colon and the occurrence
        // start in milliseconds, as asserted below.
        val daily = event(work, "Standup", "2024-03-01 09:00", "2024-03-01 09:15", recurrence = "RRULE:FREQ=DAILY")
        remind(daily.pk, 30)
        event(work, "Dentist", "2024-03-05 14:00", "2024-03-05 15:00")
        // This keyword gives the dentist appointment a 60-minute reminder although it has no
        // Reminder row.
        keyword("dentist", KeywordAction.KEYWORD_ACTION_TYPE.KA_REMINDER, 60)
        val hidden = calendar(data, "Hidden", visible = false)
        // An event in an invisible calendar has the same reminder as the review but is missing
        // from the expected set, so hidden calendars raise no reminders.
        remind(event(hidden, "Hidden review", "2024-03-05 10:00", "2024-03-05 11:00").pk, 15)
        // A snoozed reminder is due at snoozedUntil, here exactly the end of the morning window,
        // and is reported under its stored eventPk t7.
        DatabaseAccess.getInstance().save(SnoozedReminder().also { it.eventPk = "t7"; it.snoozedUntil = at("2024-03-05 09:50") })

        // Worked example: the review at 10:00 minus 15 minutes is due at 09:45, and that day's
        // standup at 09:00 minus 30 minutes is due at 08:30, so both fall inside 08:00 to 09:50.
        val morning = data.getDueNotifications(at("2024-03-05 08:00"), at("2024-03-05 09:50")).map { it.eventPk }
        assertEquals(setOf(daily.pk.toString() + ":" + at("2024-03-05 09:00").time, single.pk.toString(), "t7"), morning.toSet())
        // The end is included, the start is not: a reminder is due once.
        assertTrue(data.getDueNotifications(at("2024-03-05 09:45"), at("2024-03-05 12:00")).none { it.eventPk == single.pk.toString() })
        // Only the dentist's keyword reminder falls here: 14:00 minus 60 minutes is 13:00, the end
        // of the window.
        assertEquals(1, data.getDueNotifications(at("2024-03-05 12:00"), at("2024-03-05 13:00")).size)
    }

    @Test
    fun allDayRemindersUseTheAllDayReminderTime() {
        val data = newData()
        val allDay = event(calendar(data, "Work"), "Birthday party", "2024-03-06 00:00", "2024-03-07 00:00", allDay = true)
        remind(allDay.pk, 60)
        // All-day reminders count back from this time of day, not from midnight: 09:30 minus 60
        // minutes is 08:30, the end of the queried window.
        PropertyUtils.setProperty("remindersallday", "09:30")

        assertEquals(listOf(allDay.pk.toString()), data.getDueNotifications(at("2024-03-06 08:00"), at("2024-03-06 08:30")).map { it.eventPk })
    }

    @Test
    fun processingDropsNotificationsOfDeletedEvents() {
        val data = newData()
        val e = event(calendar(data, "Work"), "Review", "2024-03-05 10:00", "2024-03-05 11:00")
        remind(e.pk, 15)
        // The reminder becomes an active notification before the event is deleted.
        data.notificationsManager.addNotifications(data.getDueNotifications(at("2024-03-05 09:00"), at("2024-03-05 10:00")))
        assertEquals(listOf(e.pk.toString()), data.notificationsManager.activeNotifications.map { it.eventPk })

        data.deleteEvent(e)
        // Once the event is gone, processing must drop its notification, leaving no
        // SavedNotification rows.
        data.notificationsManager.processReminders()

        assertTrue(DatabaseAccess.getInstance().findAll(SavedNotification::class.java).isEmpty())
    }

    @Test
    fun keywordsHideEventsAndBirthdaysShowWhenSwitchedOn() {
        val data = newData()
        val work = calendar(data, "Work")
        event(work, "Secret meeting", "2024-05-17 10:00", "2024-05-17 11:00")
        event(work, "Lunch", "2024-05-17 12:00", "2024-05-17 13:00")
        // KA_HIDE takes no parameter. It hides the meeting although the keyword is lower case and
        // the title starts with a capital.
        keyword("secret", KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE)
        DatabaseAccess.getInstance().save(Contact().also { it.displayName = "Ada"; it.birthday = "1990-05-17" })
        // This birthday has no year, so its title below shows no age.
        DatabaseAccess.getInstance().save(Contact().also { it.displayName = "Bob"; it.birthday = "--05-17" })
        // With ages switched on, a birthday with a full date gets the age reached on that day in
        // parentheses.
        PropertyUtils.setBooleanProperty("displaycontactsbirthdaysage", true)

        // Birthdays are still off here, so only the meeting the keyword does not hide appears.
        assertEquals(listOf("Lunch"), data.getEvents(at("2024-05-17 00:00")).map { it.title })

        data.setDisplayContactsBirthdays(true)
        val day = data.getEvents(at("2024-05-17 00:00"))
        // Birthday entries come before the timed lunch in the day's list.
        assertEquals(listOf("Ada (34)", "Bob", "Lunch"), day.map { it.title })
        // Birthday entries are all-day contact items that CalendarData reports as not editable.
        assertTrue(day[0].isAllday && day[0].isContact && !data.isEditable(day[0]))
        // Every birthday entry starts at the day's midnight.
        assertEquals(listOf("2024-05-17 00:00"), day.filter { it.isContact }.map { show(it.startTime) }.distinct())
        // Birthdays show only on their own day, so the following day is empty.
        assertTrue(data.getEvents(at("2024-05-18 00:00")).isEmpty())

        data.setDisplayContactsBirthdays(false)
        assertEquals(listOf("Lunch"), data.getEvents(at("2024-05-17 00:00")).map { it.title })
    }
}
