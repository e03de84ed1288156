/*
 * Runs on a background thread to load a mail body that has not been downloaded yet, then shows it
 * in the EmailView on the FX thread. Google IMAP accounts fetch the raw MIME through
 * GMailSyncAdapter, parse it and save the message. Other accounts load only the content through
 * their adapter, from one folder of the message. markCancelled sets a flag that stops the result
 * or error text from being shown, and it also hides the progress indicator. An IMAPException
 * starts a full background sync and shows a refresh notice, while other exceptions show the error
 * in the body.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.gmail.GMailSyncAdapter
import com.prilelia.desktop.network.imap.IMAPException
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.persistency.CalendarData
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.logging.Logger
import javafx.application.Platform
import javax.mail.Session
import javax.mail.internet.MimeMessage

/**
 * Class for downloading async mail body.
 *
 * Shows the loaded message in the email view unless cancelled.
 */
internal class MailContentLoader(
    private val view: EmailView,
    mailMessage: MailMessage
) : Runnable {

    /**
     * Set once the result should no longer be shown.
     */
    private var cancelled: Boolean = false

    /**
     * Mail to load.
     */
    var mailMessage: MailMessage = mailMessage

    /**
     * Mark as changed, cancel result posting.
     */
    fun markCancelled() {
        cancelled = true
        // The indicator is hidden here because, once cancelled is set, the success path in run no
        // longer hides it.
        DialogUtils.runOnFxThread {
            view.progressLoadMail.isVisible = false
        }
    }

    /**
     * Actual run call.
     *
     * Loads the mail body, at least.
     */
    override fun run() {
        try {
            // Load the contents if they have not been downloaded yet
            val mailMessage = this.mailMessage
            // Messages whose content is already downloaded skip all network work and go straight
            // to display.
            if (!mailMessage.isContentDownloaded) {
                Logger.getGlobal().info("Prefetch contents load message contents fast")

                // Load full message contents
                val mailAccount = MailManager.store.accounts.findByPk(
                    mailMessage.fkMailAccount
                )!! as MailAccount

                if (mailAccount.accountType == MailAccount.MailAccountType.GOOGLE_IMAP) {

                    // Efficiently load full mime body
                    val adapter1 = GMailSyncAdapter(mailAccount, MailManager.store)
                    // message.raw is decoded with the URL-safe Base64 decoder and parsed as MIME,
                    // using a session built from the system properties.
                    val message = adapter1.fetchRemoteMessage(adapter1.account, mailMessage.mailId)

                    // Parse mime into body parts
                    val mimeMessage: MimeMessage = MimeMessage(Session.getInstance(System.getProperties(), null), 
                        ByteArrayInputStream(Base64.getUrlDecoder().decode(message.raw)))
                    // The account's adapter is cast to IMAPSync so that its MIME-to-content
                    // conversion can be reused. If the adapter is of another type, the cast
                    // throws, and the generic catch below handles it.
                    val content =
                        (MailManager.getAdapter(mailAccount) as IMAPSync).convertMessage(
                            mimeMessage,
                            false,
                            false,
                            true,
                            isRetry = false,
                            listener = null
                        )

                    mailMessage.takeContentFrom(content);

                    // Saves the message to the store together with its new content.
                    MailManager.store.messages.save(mailMessage);
                } else {
                    // Use the first label of the mail, or "All"
                    val label = run {
                        val labels =
                            MailManager.store.labelLinks.getLabels(mailMessage)
                        // Takes the first label's name, or "All" if the message has no labels. For
                        // example, labels [Inbox, Work] give "Inbox".
                        if (labels.size > 0) labels.first().name else "All"
                    }!!

                    val loadStream = MailManager.LoadMailParts.ONLY_CONTENT
                    val fast = true

                    // Google IMAP accounts load from the "All" folder
                    val labelName = if (mailAccount.accountType == MailAccount.MailAccountType.GOOGLE_IMAP) {
                        "All"
                    } else {
                        label
                    }

                    // Requests only the content part, with the fast flag set, from the chosen
                    // folder.
                    val content =
                        MailManager.getAdapter(mailAccount).loadMessage(mailMessage, labelName, loadStream, fast)
                    mailMessage.takeContentFrom(content);
                }
            }

            // Promote shared result to the UI thread
            if (!cancelled) {
                // this.mailMessage is read when the FX thread runs this block, so the value
                // displayed is whatever mailMessage holds at that moment.
                Platform.runLater {
                    view.progressLoadMail.isVisible = false
                    view.showMessage(this.mailMessage, true)
                }
            }
        } catch (ex: IMAPException) {
            ex.printStackTrace()

            // An IMAPException is treated as the message no longer being available. All accounts
            // are synced on the network executor, and any failure there is only printed.
            Platform.runLater {
                // Progress is hidden even after cancellation; only the sync and the notice are
                // skipped.
                view.progressLoadMail.isVisible = false
                if (!cancelled) {
                    CalendarData.networkExecutor.submit {
                        try {
                            MailManager.syncAll(null, SyncOptions(true, false))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    view.htmlContent = "<div>Message not found, refreshing emails.</div>"
                    view.refreshBody()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()

            // Any other failure, including a missing account from the !! lookup or a failed cast,
            // puts the exception text in the body unless cancelled.
            Platform.runLater {
                view.progressLoadMail.isVisible = false
                if (!cancelled) {
                    view.htmlContent = "<div>Error loading message: " + ex + "</div>"
                    view.refreshBody()
                }
            }
        }
    }
}
