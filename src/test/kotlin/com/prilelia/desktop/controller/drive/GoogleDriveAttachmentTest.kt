/*
 * Starts the stub server script once for the class, points the program at it through the
 * prilelia.stubsurl system property, and then takes one attachment through its whole life: upload
 * into a folder for its calendar, making it public, listing it back, and trashing it from the
 * event editor. The drive helper reads the stub's Drive state directly over HTTP, so each
 * assertion checks what the server holds rather than what the client reports. The database,
 * account and calendar must exist before the upload, because the upload looks up the calendar's
 * account.
 */
package com.prilelia.desktop.controller.drive

import app.color.ColorUtils
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.http.drive.DriveFileService
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.AttachmentRow
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.edit.EditView
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.stage.Window
import org.apache.http.entity.FileEntity
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Date

/**
 * A file attached to an event of a Google calendar goes to Drive (in PrileLiaAttachments/<calendar>), is shared,
 * listed back with its links, and moved to the Drive trash when its row is removed in the editor and the removal
 * is confirmed; the Drive stand-in of stubs/server.py keeps the files.
 */
class GoogleDriveAttachmentTest {

    companion object {
        /**
         * The stub server process is started once for all tests and destroyed after them; its URL
         * is the base that every request in this class goes to.
         */
        private lateinit var stubs: Process
        private lateinit var stubsUrl: String

        @BeforeAll
        @JvmStatic
        fun startStubs() {
            // Stderr is discarded and stdout is read below. The script path is relative to the
            // working directory, so the tests must run from the folder that holds stubs/.
            stubs = ProcessBuilder("python3", "stubs/server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Blocks until the script prints its first line, then takes the text after "on " as
            // the base URL; if that line never comes, class setup waits here.
            stubsUrl = stubs.inputStream.bufferedReader().readLine().substringAfter("on ").trim()
            // This is a JVM-wide property, so every test in the run that reads it sees this server
            // until another test sets it again.
            System.setProperty("prilelia.stubsurl", stubsUrl)
        }

        @AfterAll
        @JvmStatic
        fun stopStubs() {
            stubs.destroy()
        }
    }

    /**
     * Sends an authorised GET for a Drive API path under the stub base URL and parses the body as
     * JSON. The bearer value matches the access token stored on the account below.
     */
    private fun drive(path: String): JsonNode {
        val request = HttpRequest.newBuilder(URI.create("$stubsUrl/www.googleapis.com/drive/$path"))
            .header("Authorization", "Bearer token").build()
        return ObjectMapper().readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body())
    }

    @Test
    fun anEventAttachmentIsUploadedSharedListedAndTrashed() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val account = Account()
        account.accountType = Account.AccountType.GOOGLE_CALENDAR
        account.name = "user@example.com"
        account.isVisible = true
        // Both calendar and Drive scopes are granted, because the upload and the file-service
        // calls below reach Drive with this account.
        account.setOauth2scope("https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/drive")
        account.setOauth2accesstoken("token", ColorUtils())
        account.oauth2tokentype = "Bearer"
        // The expiry is 3600000 ms, one hour after now, so the token stays in the future for the
        // whole test.
        account.oauth2expireson = Date(System.currentTimeMillis() + 3600000L)
        // Saved first because the calendar below takes account.pk as its foreign key.
        AccountRepository.getInstance(ViewTestSupport.bundle).saveAccount(account)
        val calendar = Calendar()
        calendar.fkAccount = account.pk
        calendar.name = "Work"
        calendar.calendarType = Calendar.CalendarType.GOOGLE
        DatabaseAccess.getInstance().save(calendar)
        // Reloaded so the calendar data holds the new calendar, which data.getAccount(calendar)
        // below looks up.
        data.loadCalendars()

        // As the event editor uploads a dropped file, then as a shared attachment is made public.
        val file = File.createTempFile("agenda", ".txt").apply { writeText("1. Budget\n2. Plans\n"); deleteOnExit() }
        // The last argument gives the folder under the attachments root. The ancestor checks below
        // expect the file in a folder named after the calendar, inside one titled
        // PrileLiaAttachments.
        val entity = GoogleDriveClient.getInstance(ConvertTranslations()).uploadFile(data.getAccount(calendar), file.name,
            FileEntity(file, "application/binary"), "application/binary", file.name, listOf(calendar.displayTitle))
        val service = DriveFileService(data.getAccount(calendar) as Account2, ConvertTranslations())
        service.makePublic(entity.fileId)

        // The query is URL-encoded before it goes to listFiles; single() fails unless exactly one
        // untrashed folder named Work exists.
        val folder = service.listFiles(null, URLEncoder.encode("name='Work' and trashed=false", "utf-8")).single()
        val listed = folder.files.single().file
        assertEquals(entity.fileId, listed.id)
        assertEquals(file.name, listed.name)
        // The shared flag comes from the makePublic call above.
        assertTrue(listed.shared)
        assertTrue(listed.webContentLink.contains(entity.fileId))
        val meta = drive("v3/files/${entity.fileId}?fields=thumbnailLink,iconLink,webContentLink")
        assertTrue(meta["thumbnailLink"].asText().isNotEmpty())
        assertEquals("anyone", meta["permissions"][0]["type"].asText())
        // Walks up the v2 parent chain: the file's parent must be the listed folder, and that
        // folder's parent must be the attachments root.
        val parent = drive("v2/files/${listed.id}")["parents"][0]["id"].asText()
        assertEquals(folder.file.id, parent)
        assertEquals("PrileLiaAttachments", drive("v2/files/" + drive("v2/files/$parent")["parents"][0]["id"].asText())["title"].asText())
        // The download must return exactly the bytes written to the temp file.
        assertEquals(file.readBytes().toList(), service.download(entity.fileId).toList())

        val day = data.getDayStart(Date())
        val event = TestData.event(data, calendar, "Review", TestData.hours(data, day, 9.0), TestData.hours(data, day, 10.0))
        event.addAttachment(Attachment(entity))
        // The editor is built on the FX thread, as JavaFX controls require.
        val view = fx { EditView(event, ViewTestSupport.context(data, actions), null) }
        ViewTestSupport.show(view)
        fx {
            ViewTestSupport.descendants(view).filterIsInstance<RemoveableRow<*>>().single { it.content is AttachmentRow }.remove()
        }
        // Posted without waiting because saving opens a confirmation dialog; runLater returns at
        // once, so this thread can go on to find that dialog and answer it.
        Platform.runLater { view.onSaveNoConflicts() }
        ViewTestSupport.waitUntil("the trash confirmation") {
            Window.getWindows().any { it.isShowing && it.scene?.root is DialogPane }
        }
        fx {
            val pane = Window.getWindows().first { it.isShowing && it.scene?.root is DialogPane }.scene.root as DialogPane
            (pane.lookupButton(ButtonType.OK) as Button).fire()
        }
        val end = System.currentTimeMillis() + 20000
        // The test does not await the trash request that follows the OK, so it polls the stub's
        // trashed label every 100 ms for at most 20 seconds. The next line fails if time ran out.
        while (!drive("v2/files/${entity.fileId}")["labels"]["trashed"].asBoolean() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(drive("v2/files/${entity.fileId}")["labels"]["trashed"].asBoolean())
        assertTrue(folder.files.isEmpty())
    }
}
