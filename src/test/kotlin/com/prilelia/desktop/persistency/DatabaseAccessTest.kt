/*
 * Checks DbMigrator and the reflection mapper of DatabaseAccess on throwaway in-memory Derby
 * databases. The tests confirm that every entity saves and loads after a fresh migration, and that
 * an upgrade from an intermediate version reaches the fresh schema and keeps its rows. They also
 * check that events with reminders and recurrences round-trip and that the mapper handles static
 * fields, extra columns, commits and imported keys. newSource makes an empty database, open binds
 * it to the DatabaseAccess singleton, and runSteps replays scripts from DbMigrator's private list.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.*
import com.prilelia.desktop.model.db.mails.*
import org.apache.derby.jdbc.EmbeddedDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * The schema of the migration steps and the reflection mapper of DatabaseAccess, on in-memory
 * Derby databases.
 */
class DatabaseAccessTest {

    private fun newSource(): EmbeddedDataSource {
        val source = EmbeddedDataSource()
        // A unique name per call keeps the fresh and the old database of one test apart.
        source.databaseName = "memory:data" + System.nanoTime()
        source.createDatabase = "create"
        return source
    }

    private fun open(source: EmbeddedDataSource): DatabaseAccess {
        val db = DatabaseAccess.getInstance()
        db.setDataSource(source)
        db.calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        return db
    }

    /** Runs steps 0..last as DbMigrator does, for a database left at a middle version. */
    private fun runSteps(source: EmbeddedDataSource, last: Int) {
        // The private static list is read by reflection, which is why get takes null.
        val field = DbMigrator::class.java.getDeclaredField("migrationFiles")
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        val files = field.get(null) as List<String>
        source.connection.use { c ->
            for (file in files.subList(0, last + 1)) {
                val text = javaClass.getResourceAsStream("/db/migration/$file")!!.readBytes().toString(Charsets.UTF_8)
                // Each non-blank line runs as one statement without its trailing semicolon, and
                // lines starting with "-- " are skipped. A script must therefore keep each
                // statement on a single line.
                for (line in text.split("\n")) {
                    val sql = line.removeSuffix(";")
                    if (sql.isNotBlank() && !sql.startsWith("-- ")) c.prepareCall(sql).execute()
                }
            }
        }
    }

    private fun columns(db: DatabaseAccess): Map<String, Set<String>> {
        val result = HashMap<String, MutableSet<String>>()
        // Reads JDBC metadata for the APP schema into table-to-columns sets, so schemas compare
        // regardless of column order.
        db.connection.metaData.getColumns(null, "APP", "%", "%").use { rs ->
            while (rs.next()) result.getOrPut(rs.getString("TABLE_NAME")) { HashSet() }.add(rs.getString("COLUMN_NAME"))
        }
        return result
    }

    @Test
    fun freshMigrationStoresEveryEntity() {
        val source = newSource()
        DbMigrator.migrate(source, 0)
        val db = open(source)
        val entities = listOf(
            DbProperty("a", "b"), CachedWeblinkImage(), Shortcut(), Keyword(), KeywordAction(), ColorEntry(), GoogleEventLabel(),
            ExchangeCategory(), CustomerNotification(), SnoozedReminder(), SavedNotification(), GTasksTaskLink(), NoteBook(), Note(),
            Contact(), ContactGroup(), ContactEmail(), ContactPhoneNumber(), ContactStructuredPostalAddress(), ContactIM(),
            ContactOrganization(), ContactEvent(), ContactWebsite(), ContactRelation(), ContactUserDefinedField(), ContactInGroup(),
            ContactImage(), ContactXML(), Attendee(), TemplateAttendee(), Attachment(), TemplateFolder(), CalendarFolder(),
            ModularLayout(), ModularLayoutNode(), ModularLayoutStack(), Account(), Calendar(), Event(), Reminder(), TemplateReminder(),
            ParsedRecurrence(), ParsedRecurrenceException(), GTasksList(), GTasksTask(), TasksAccount(), TemplateEvent(),
            MailAccount(), MailLabel(), MailMessage(), MailSnooze(), MailThread(), MailLabelToMessage(), MailAttachment(), MailAlias(),
            MailSenderAddress(), MailDraft(), MailDraftAttachment(), Pop3UID(), MailImageDownloadAllowedEmail()
        )
        // Each class appears once in the list, so exactly one row per table means the save wrote
        // one row and findAll reads it back.
        for (entity in entities) {
            db.save(entity)
            assertTrue(entity.pk > 0, "saved " + entity.javaClass.simpleName)
            assertEquals(1, db.findAll(entity.javaClass).size, "loaded " + entity.javaClass.simpleName)
        }
    }

    @Test
    fun migrationFromStoredMiddleVersionEndsWithTheFreshSchemaAndKeepsRows() {
        val fresh = newSource()
        DbMigrator.migrate(fresh, 0)
        val expected = columns(open(fresh))

        val old = newSource()
        runSteps(old, 60)
        var db = open(old)
        // runSteps does not record a version, so the test writes DBVERSION 60 itself.
        db.executeUpdate("INSERT INTO DbProperty(name, value) VALUES(?, ?)", listOf("DBVERSION", "60"))
        db.executeUpdate("INSERT INTO Event(fkCalendar, title) VALUES(?, ?)", listOf(3, "kept"))

        val stored = db.queryString("SELECT value FROM DbProperty WHERE name='DBVERSION'")!!.toInt()
        // Starting at stored + 1 = 61 runs only the steps the old database lacks.
        DbMigrator.migrate(old, stored + 1)
        // The database is opened again after the upgrade so the checks go through the singleton
        // bound to it.
        db = open(old)
        assertEquals(expected, columns(db))
        val event = db.findFirst(Event::class.java, "title=?", listOf("kept"))!!
        assertEquals(3, event.fkCalendar)
        // After the upgrade the property newgcalcols must exist with the value "0".
        assertEquals("0", db.queryString("SELECT value FROM DbProperty WHERE name='newgcalcols'"))
    }

    @Test
    fun eventWithRemindersAndRecurrenceIsLoadedBackEqual() {
        val source = newSource()
        DbMigrator.migrate(source, 0)
        val db = open(source)

        val event = Event()
        event.fkCalendar = 7
        event.title = "Standup"
        event.startTime = Date(1_700_000_000_000L)
        // The end is 900,000 ms, which is 15 minutes, after the start.
        event.endTime = Date(1_700_000_900_000L)
        event.recurrence = "RRULE:FREQ=WEEKLY;BYDAY=MO,WE"
        event.visibility = SimpleEvent.VisibilityType.PRIVATE
        // A null Boolean must load back as null, not false.
        event.hasAttachmentObjects = null
        db.save(event)

        val popup = Reminder()
        popup.fkEvent = event.pk
        popup.minutes = 10
        // The first reminder leaves its method unset and is expected back as POPUP. The second
        // gives 2 hours, which is read back as 120 minutes.
        val mail = Reminder()
        mail.fkEvent = event.pk
        mail.hours = 2
        mail.method = BaseReminder.ReminderMethod.EMAIL
        db.save(popup)
        db.save(mail)

        val recurrence = ParsedRecurrence()
        recurrence.fkEvent = event.pk
        recurrence.freq = RecurrenceFreqType.WEEKLY
        recurrence.setActiveOnWeekday(java.util.Calendar.MONDAY, true)
        recurrence.setActiveOnWeekday(java.util.Calendar.WEDNESDAY, true)
        recurrence.untilDatetime = Date(1_710_000_000_000L)
        db.save(recurrence)
        // The exception date is 604,800,000 ms, exactly one week, after the start, and before the
        // until date.
        val exception = ParsedRecurrenceException(Date(1_700_604_800_000L))
        exception.fkParsedRecurrenceException = recurrence.pk
        db.save(exception)

        val loaded = db.findByPk(event.pk.toLong(), Event::class.java)
        assertTrue(event.isSameAsEvent(loaded))
        assertEquals(null, loaded.hasAttachmentObjects)
        assertTrue(loaded.isRecurring)
        assertEquals(listOf(10 to BaseReminder.ReminderMethod.POPUP, 120 to BaseReminder.ReminderMethod.EMAIL),
            loaded.getReminders(null, null).sortedBy { it.inMinutes }.map { it.inMinutes to it.method })
        // SimpleEvent is mapped over the same Event rows and must read the same title and start.
        val simple = db.findWhere(SimpleEvent::class.java, "pk=?", listOf(event.pk)).single()
        assertEquals(event.title, simple.title)
        assertEquals(event.startTime, simple.startTime)

        val loadedRecurrence = db.findFirst(ParsedRecurrence::class.java, "fkEvent=?", listOf(event.pk))!!
        assertEquals(RecurrenceFreqType.WEEKLY, loadedRecurrence.freq)
        assertEquals(2, loadedRecurrence.weekdaysSelectedCount)
        assertTrue(loadedRecurrence.isActiveOnWeekday(java.util.Calendar.WEDNESDAY))
        assertEquals(recurrence.untilDatetime, loadedRecurrence.untilDatetime)
        assertEquals(listOf(exception.exceptionDate), loadedRecurrence._exceptionDates)
    }

    @Test
    fun mapperSkipsStaticFieldsAndKeepsColumnsAlignedAndTransactionsCommitted() {
        val source = newSource()
        DbMigrator.migrate(source, 0)
        val db = open(source)

        // TasksAccount has a Companion (static) field that must not be bound as a column.
        val account = TasksAccount()
        account.name = "Tasks"
        db.save(account)
        assertEquals("Tasks", db.findByPk(account.pk.toLong(), TasksAccount::class.java).name)

        // A column without a field does not shift the columns after it in later rows.
        for (title in listOf("first", "second")) {
            val e = Event()
            e.title = title
            db.save(e)
        }
        // queryColumnsWhere takes the select list and the where clause apart. ORDER BY pk inside
        // the where clause fixes the row order the assertion relies on.
        val rows = db.queryColumnsWhere(Event::class.java, "SELECT pk, 1 AS legacyColumn, title", "1=1 ORDER BY pk", null)
        assertEquals(listOf("first", "second"), rows.map { (it as Event).title })

        // Loading the system icons leaves auto-commit on.
        db.resetSystemIcons()
        assertTrue(db.connection.autoCommit)
        assertEquals(17, db.findAll(CachedWeblinkImage::class.java).size)

        // A row inserted with its own pk (keyword import) does not make later inserts collide.
        val first = Keyword()
        db.save(first)
        val imported = Keyword()
        // The imported row takes the next pk by hand through insert. If first gets 1 and imported
        // takes 2, the following save must get 3 or more.
        imported.pk = first.pk + 1
        imported.name = "imported"
        db.insert(imported)
        val added = Keyword()
        db.save(added)
        assertTrue(added.pk > imported.pk)
        assertEquals(3, db.findAll(Keyword::class.java).size)
    }
}
