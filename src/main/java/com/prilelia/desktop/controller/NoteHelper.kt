/*
 * Keeps a local copy of an Evernote account and links notes into event text. sync lists the
 * account's notebooks and reconciles them through ListMerger with the stored note books and with
 * the account's calendars. It then pages through each notebook's notes, saving the changed ones
 * and mirroring reminders as events. toCommentText writes a note link into a description, and LINK
 * reads its identifier back out. One shared instance is reached through getInstance.
 */
package com.prilelia.desktop.controller

import app.color.ColorUtils
import com.evernote.auth.EvernoteAuth
import com.evernote.auth.EvernoteService
import com.evernote.clients.ClientFactory
import com.evernote.clients.NoteStoreClient
import com.evernote.edam.error.EDAMNotFoundException
import com.evernote.edam.notestore.NoteFilter
import com.evernote.edam.notestore.NotesMetadataResultSpec
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Note
import com.prilelia.desktop.model.db.NoteBook
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.evernote.EvernoteNoteView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import java.util.ResourceBundle
import javafx.scene.layout.VBox

/**
 * Evernote: the sync of an account's notebooks (as note books and as calendars whose events are
 * the notes with a reminder) and notes, and the note links kept in event descriptions.
 */
class NoteHelper private constructor() {

    /**
     * Moves the note links out of the description text into note rows of the box; links to notes
     * that are not stored stay in the text. With removeFromText false the text is left as it was.
     */
    fun extractNotes(text: StringBuilder, context: ViewContext, box: VBox?, removeFromText: Boolean) {
        // Walks the text line by line; only a line that matches LINK and whose captured identifier
        // has a stored Note becomes a row. When box is null, no rows are added, but such lines are
        // still dropped if removeFromText is set.
        val kept = mutableListOf<String>()
        for (line in text.lines()) {
            val guid = LINK.find(line)?.groupValues?.get(1)
            val note = guid?.let { DatabaseAccess.getInstance().findFirst(Note::class.java, "identifier=?", listOf<Any>(it)) }
            if (note != null) {
                box?.children?.add(RemoveableRow(EvernoteNoteView(note, context)))
                if (removeFromText) continue
            }
            kept.add(line)
        }
        // The builder is rewritten in every case: the lines are rejoined with \n and the whole
        // result is trimmed.
        text.setLength(0)
        text.append(kept.joinToString("\n").trim())
    }

    /**
     * Syncs the notebooks and notes of an Evernote account signed in with its token.
     */
    fun sync(calendarData: CalendarData, account: Account, bundle: ResourceBundle) {
        val auth = object : EvernoteAuth(EvernoteService.PRODUCTION, account.getOauth2accesstoken(ColorUtils())) {
            // The SDK opens its own connections; the setting stubsurl sends them to the stand-in server.
            override fun getUserStoreUrl(): String = HttpClientFactory.routedUrl(super.getUserStoreUrl())
        }
        val noteStore = ClientFactory(auth).createNoteStoreClient()
        val notebooks = noteStore.listNotebooks()
        // The same remote notebook list is merged twice, first into the account's NoteBook rows
        // and then into its calendars.
        ListMerger.merge(notebooks, DatabaseAccess.getInstance().findWhere(NoteBook::class.java, "fkAccount=?", account.pk), NotebookSyncHandler(this, account))
        ListMerger.merge(notebooks, calendarData.getCalendars(account), EvernoteCalendarSyncHandler(this, account, calendarData))
        // Calendars are reloaded after both merges and before syncNotes, which finds each
        // notebook's calendar through getCalendars.
        calendarData.loadCalendars()
        for (book in DatabaseAccess.getInstance().findWhere(NoteBook::class.java, "fkAccount=?", account.pk)) {
            try {
                syncNotes(noteStore, book, calendarData, account)
            } catch (e: EDAMNotFoundException) {
                e.printStackTrace()
            }
        }
        calendarData.refresh()
    }

    private fun syncNotes(noteStore: NoteStoreClient, book: NoteBook, calendarData: CalendarData, account: Account) {
        val filter = NoteFilter()
        filter.notebookGuid = book.identifier
        val spec = NotesMetadataResultSpec()
        spec.isIncludeTitle = true
        spec.isIncludeCreated = true
        spec.isIncludeUpdated = true
        spec.isIncludeAttributes = true
        val stored = DatabaseAccess.getInstance().findWhere(Note::class.java, "fkNoteBook=?", book.pk).associateBy { it.identifier }
        // Events are kept only when a calendar's idurl equals the notebook guid; otherwise
        // calendar is null and all the event steps below are skipped.
        val calendar = calendarData.getCalendars(account).find { it.idurl == book.identifier }
        val seen = HashSet<String>()
        var offset = 0
        while (true) {
            // Fetches metadata pages of at most 100 notes starting at offset; note content is
            // fetched separately, and only for changed notes.
            val page = noteStore.findNotesMetadata(filter, offset, 100, spec)
            for (meta in page.notes) {
                seen.add(meta.guid)
                val note = stored[meta.guid] ?: Note()
                // A note is rewritten when it is new (pk 0), has no update stamp, or has a server
                // stamp that differs. For example, a stored 1000 ms against a server 1000 ms skips
                // both the save and getNoteContent.
                if (note.pk == 0 || note.updated == null || note.updated.time != meta.updated) {
                    note.fkNoteBook = book.pk
                    note.identifier = meta.guid
                    note.title = meta.title
                    note.created = Date(meta.created)
                    note.updated = Date(meta.updated)
                    note.content = noteStore.getNoteContent(meta.guid)
                    DatabaseAccess.getInstance().save(note)
                }
                if (calendar != null) {
                    val event = CalendarData.findEvent(meta.guid, calendar)
                    // A missing attributes object or reminder time counts as 0, so such a note
                    // gets no event and any old event is deleted.
                    val reminder = meta.attributes?.reminderTime ?: 0L
                    if (reminder > 0) {
                        val e = event ?: Event()
                        e.fkCalendar = calendar.pk
                        e.identifier = meta.guid
                        e.title = meta.title
                        e.comment = toCommentText(note)
                        e.startTime = Date(reminder)
                        e.endTime = Date(reminder)
                        DatabaseAccess.getInstance().save(e)
                    } else if (event != null) {
                        DatabaseAccess.getInstance().delete(event)
                    }
                }
            }
            // Paging stops on an empty page or once offset reaches totalNotes; with 250 notes the
            // offsets are 0, 100 and 200, then 250 ends the loop.
            offset += page.notes.size
            if (page.notes.isEmpty() || offset >= page.totalNotes) break
        }
        // Stored notes that the server did not list in this pass are deleted, together with their
        // event when the notebook has a calendar.
        for (gone in stored.values.filter { it.identifier !in seen }) {
            calendar?.let { CalendarData.findEvent(gone.identifier, it) }?.let { DatabaseAccess.getInstance().delete(it) }
            DatabaseAccess.getInstance().delete(gone)
        }
    }

    companion object {
        private val LINK = Regex("evernote:///view/[^/]*/[^/]*/([^/\\s]+)/")
        private val instance = NoteHelper()

        @JvmStatic
        fun getInstance(): NoteHelper = instance

        /**
         * The line an event description keeps for a linked note: its title and its Evernote link.
         */
        @JvmStatic
        fun toCommentText(note: Note): String = "${note.title ?: ""} evernote:///view/0/s0/${note.identifier}/${note.identifier}/".trim()
    }
}
