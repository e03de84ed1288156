/*
 * Turns an event, a task list or a mail into an HTML string and prints it through printHtml.
 * printHtml loads the string into a WebView that is never shown and prints once loading succeeds.
 * escape HTML-escapes text fields, and text additionally turns line breaks into <br>. HTML that is
 * already present goes in unescaped: a mail's HTML body, or an event description that
 * MailUtils.containsHtml flags.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.FoundationException
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.concurrent.Worker
import javafx.print.PrinterJob
import javafx.scene.web.WebView
import javafx.stage.Window
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils

/**
 * Prints an event, a task list or a mail as a simple HTML page on a printer the user picks.
 */
class PrintHtmlUtilsHolder {

    @Throws(FoundationException::class)
    fun printEvent(event: Event, owner: Window?, context: ViewContext) {
        printHtml(eventHtml(event, context), owner)
    }

    @Throws(FoundationException::class)
    fun printTaskList(list: GTasksList, owner: Window?, context: ViewContext, showAll: Boolean) {
        val sb = StringBuilder("<html><body><h2>").append(escape(list.name)).append("</h2><ul>")
        for (task in list.tasks) {
            // With showAll false, completed tasks are skipped; otherwise each task gets one of two
            // marks according to its completion state.
            if (!showAll && task.isCompleted) {
                continue
            }
            sb.append("<li>").append(if (task.isCompleted) "&#9745; " else "&#9744; ").append(escape(task.getDisplayTitle(context.settings)))
            // Only tasks with a due date get the due label, after a dash.
            if (task.isHasDueDate) {
                sb.append(" - ").append(escape(task.getDueDateLabel(context.settings)))
            }
            if (StringUtils.isNotBlank(task.note)) {
                sb.append("<br><small>").append(text(task.note)).append("</small>")
            }
            sb.append("</li>")
        }
        printHtml(sb.append("</ul></body></html>").toString(), owner)
    }

    companion object {
        @JvmField
        val instance = PrintHtmlUtilsHolder()

        @JvmStatic
        @Throws(FoundationException::class)
        fun print(message: MailMessage?, owner: Window?, context: ViewContext) {
            // A null message prints nothing and raises nothing.
            if (message == null) {
                return
            }
            // The HTML body is used as it is; without one, the plain body is escaped with its line
            // breaks kept.
            val body = message.bodyHtml ?: text(message.bodyPlain)
            val html = "<html><body><p><b>" + escape(message.subject) + "</b><br>" + escape(message.mailFrom) + "<br>" +
                    escape(message.mailDate) + "</p><hr>" + body + "</body></html>"
            instance.printHtml(html, owner)
        }

        /** The event as HTML: title, time, location, calendar and description. */
        @JvmStatic
        fun eventHtml(event: Event, context: ViewContext): String {
            val data = context.settings
            val sb = StringBuilder("<html><body>")
            sb.append("<h2>").append(escape(event.getDisplayTitle(data))).append("</h2>")
            sb.append("<p>").append(escape(EventFormatter.formatEventRange(event, data, ConvertTranslations(), data.getTimeZone(), context.bundle))).append("</p>")
            if (StringUtils.isNotBlank(event.location)) {
                sb.append("<p>").append(escape(event.location)).append("</p>")
            }
            data.getCalendar(event)?.let { sb.append("<p>").append(escape(it.displayTitle)).append("</p>") }
            val comment = event.getDisplayComment()
            if (StringUtils.isNotBlank(comment)) {
                sb.append("<p>").append(if (MailUtils.containsHtml(comment)) comment else text(comment)).append("</p>")
            }
            return sb.append("</body></html>").toString()
        }

        /**
         * defaultString makes null print as empty text.
         */
        private fun escape(s: String?): String = StringEscapeUtils.escapeHtml(StringUtils.defaultString(s))

        private fun text(s: String?): String = escape(s).replace("\n", "<br>")
    }

    /**
     * Loads the page and prints it once loaded; without a printer it throws FoundationException.
     */
    @Throws(FoundationException::class)
    fun printHtml(html: String, owner: Window?) {
        // Without a printer this throws before any page is loaded.
        val job = PrinterJob.createPrinterJob() ?: throw FoundationException()
        val webView = WebView()
        // Printing waits for the load to reach SUCCEEDED, because the WebView has nothing to print
        // before then.
        webView.engine.loadWorker.stateProperty().addListener { _, _, state ->
            if (state == Worker.State.SUCCEEDED) {
                // With no owner, the dialog is skipped and the job prints on the printer that
                // createPrinterJob chose; a declined dialog cancels the job.
                if (owner == null || job.showPrintDialog(owner)) {
                    webView.engine.print(job)
                    job.endJob()
                } else {
                    job.cancelJob()
                }
            }
        }
        // Loading starts only after the listener is attached, so the SUCCEEDED change cannot be
        // missed.
        webView.engine.loadContent(html)
    }
}
