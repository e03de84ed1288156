/*
 * Runs a full Evernote sync end to end and checks the local database, the calendar model and the
 * views afterwards. Each test starts a fresh server process from stubs/server.py and fills it with
 * notebooks and notes through the Evernote SDK client held in store. It then runs the account sync
 * controller against that server. setUp must run first: it publishes the server address, creates a
 * new database, resets the CalendarData singleton and saves the Evernote account that the sync
 * picks up. Each test owns its own server process, and stopStubs destroys it.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.evernote.auth.EvernoteAuth
import com.evernote.auth.EvernoteService
import com.evernote.clients.ClientFactory
import com.evernote.clients.NoteStoreClient
import com.evernote.edam.type.NoteAttributes
import com.evernote.edam.type.Notebook
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteBook
import com.prilelia.desktop.model.db.NoteQuery
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.edit.EditView
import com.prilelia.desktop.view.evernote.EvernoteListView
import com.prilelia.desktop.view.evernote.EvernoteNoteView
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An Evernote account synced by the sync controller (Sync in the main window) against the
 * Evernote stand-in of the stubs/ server, which another client fills through the SDK.
 */
class EvernoteSyncTest {
    private lateinit var stubs: Process
    private lateinit var store: NoteStoreClient
    private lateinit var calendarData: CalendarData
    private lateinit var context: ViewContext

    @BeforeEach
    fun setUp() {
        // Port argument 0 leaves the choice of port to the server. Stderr is discarded, so nothing
        // has to drain that pipe.
        stubs = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The server's first stdout line announces its address, so readLine blocks until the
        // server is up. Everything after the first "on " is the base URL; if that marker is
        // missing, substringAfter returns the whole line.
        val stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
        // Set before any sync runs, so that the application under test is pointed at the same
        // server the store client uses.
        System.setProperty("prilelia.stubsurl", stubsUrl)
        // The SDK client uses the note-store path on that server with the same token that the
        // saved account carries. Notes it creates are therefore the ones the sync downloads.
        store = ClientFactory(EvernoteAuth(EvernoteService.PRODUCTION, "token", "$stubsUrl/www.evernote.com/shard/s1/notestore", "$stubsUrl/www.evernote.com/shard/s1/", 0))
            .createNoteStoreClient()
        ViewTestSupport.newDatabase()
        PropertyUtils.setProperty("generaltimezone", "UTC")
        // Clearing the singleton makes getInstance build a fresh CalendarData over the new
        // database instead of reusing one left by an earlier test.
        CalendarData.instance = null
        val actions = ViewTestSupport.actionsManager()
        calendarData = CalendarData.getInstance(ViewTestSupport.bundle, actions)
        context = ViewTestSupport.context(calendarData, actions)
        val account = Account()
        account.accountType = Account.AccountType.EVERNOTE
        account.name = "Evernote"
        account.isVisible = true
        account.setOauth2accesstoken("token", ColorUtils())
        AccountRepository.getInstance(ViewTestSupport.bundle).saveAccount(account)
    }

    @AfterEach
    fun stopStubs() {
        stubs.destroy()
    }

    /**
     * Creates a note on the server and returns the server's copy, which carries the guid that
     * deletion needs. The text is wrapped in en-note, so the synced content is exactly that
     * markup. A reminder is stored as epoch milliseconds in the note attributes; a note without
     * one gets no attributes at all.
     */
    private fun note(book: Notebook, title: String, text: String, reminder: Date?): com.evernote.edam.type.Note {
        val note = com.evernote.edam.type.Note()
        note.title = title
        note.content = "<en-note>$text</en-note>"
        note.notebookGuid = book.guid
        if (reminder != null) note.attributes = NoteAttributes().apply { reminderTime = reminder.time }
        return store.createNote(note)
    }

    /**
     * Runs one manual sync of all accounts and blocks until the completion callback counts the
     * latch down. The window is built on the FX thread. The 60-second bound turns a hung sync into
     * an assertion failure instead of a stuck test.
     */
    private fun sync() {
        val done = CountDownLatch(1)
        val window = fx { SyncMultiWindow(context) }
        AccountSyncController(context).syncAll(false, SyncType.SYNC_MANUAL, Runnable { done.countDown() }, window, null)
        assertTrue(done.await(60, TimeUnit.SECONDS), "sync did not finish")
    }

    /**
     * Only rows not flagged deleted, so notes that the sync marks deleted no longer count.
     */
    private fun notes(): List<Note> = DatabaseAccess.getInstance().findWhere(Note::class.java, "deleted=FALSE", listOf<Any>())

    /**
     * Non-deleted events of one calendar, matched by its primary key.
     */
    private fun events(calendar: Calendar): List<Event> =
        DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=? AND deleted=FALSE", calendar.pk)

    @Test
    fun notebooksAndNotesAreDownloadedAndANoteWithAReminderOpensInItsEvent() {
        val book = store.createNotebook(Notebook().apply { name = "Projects" })
        val reminder = Date.from(java.time.Instant.parse("2030-03-05T09:00:00Z"))
        note(book, "Kick-off", "Agenda: budget and staffing", reminder)
        note(book, "Ideas", "A shared calendar for the team", null)

        sync()
        assertEquals(listOf("Projects"), DatabaseAccess.getInstance().findWhere(NoteBook::class.java, "title=?", "Projects").map { it.title })
        assertEquals(mapOf("Kick-off" to "<en-note>Agenda: budget and staffing</en-note>", "Ideas" to "<en-note>A shared calendar for the team</en-note>"),
            notes().associate { it.title to it.content })
        // Reloads the model so that the calendar created by the sync shows up in calendars.
        calendarData.loadCalendars()
        val calendar = calendarData.calendars.single { it.calendarType == Calendar.CalendarType.EVERNOTE }
        assertEquals("Projects", calendar.name)
        val event = events(calendar).single()
        assertEquals("Kick-off", event.title)
        assertEquals(reminder, event.startTime)
        assertTrue(calendarData.isEvernoteEnabled())

        // The editor shows the event's note as a note row, not as a link in the description.
        val view = fx { EditView(calendarData.getEvent(event.pk), context, null) }
        // The view is shown so that its node tree exists before descendants are searched for note
        // rows.
        ViewTestSupport.show(view)
        assertEquals(listOf("Kick-off"), fx { ViewTestSupport.descendants(view).filterIsInstance<EvernoteNoteView>().map { it.note.title } })

        // The note chooser (the Evernote module) finds notes by their text.
        val chooser = fx { EvernoteListView(context, NoteQuery()) }
        val list = fx { ViewTestSupport.descendants(chooser).filterIsInstance<ListView<Note>>().single() }
        // With an empty query, the chooser lists both downloaded notes. Typing "budget" leaves
        // only the note whose content contains that word.
        assertEquals(2, list.items.size)
        fx { ViewTestSupport.descendants(chooser).filterIsInstance<TextField>().single().text = "budget" }
        assertEquals(listOf("Kick-off"), list.items.map { it.title })
    }

    @Test
    fun aNoteDeletedOnTheServerLeavesWithItsEventOnTheNextSync() {
        val book = store.createNotebook(Notebook().apply { name = "Projects" })
        val kickOff = note(book, "Kick-off", "Agenda", Date.from(java.time.Instant.parse("2030-03-05T09:00:00Z")))
        note(book, "Ideas", "Team calendar", null)
        sync()
        calendarData.loadCalendars()
        val calendar = calendarData.calendars.single { it.calendarType == Calendar.CalendarType.EVERNOTE }
        assertEquals(1, events(calendar).size)

        // The guid kept from createNote identifies the note to delete. The calendar from the first
        // sync is reused, because events() only needs its primary key.
        store.deleteNote(kickOff.guid)
        sync()
        assertEquals(listOf("Ideas"), notes().map { it.title })
        assertEquals(emptyList<Event>(), events(calendar))
    }
}
