/*
 * Converts an EWS email message into the MailMessage model. It can also load the HTML body, the
 * file attachments and, for meeting cancellations, an extra JSON event attachment, and it always
 * copies header fields such as addresses, ids and dates. Loading content makes further EWS load
 * calls. Each instance also keeps its own text buffer, capped at 255 characters, which append
 * edits and the query methods read; the mapping functions never touch it.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.mail.internet.InternetAddress
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.item.MeetingCancellation
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection
import microsoft.exchange.webservices.data.property.complex.FileAttachment
import org.codehaus.jackson.node.JsonNodeFactory
import unnamed.StageWindow

/**
 * Maps EWS [EmailMessage] values to the [MailMessage] model.
 * Instances also keep a bounded buffer of the most recently entered text.
 */
class ExchangeMailMapper {

    fun clearBuffer() {
        buffer.clear()
    }

    private val maxLength = 255

    private val buffer = StringBuilder()

    /**
     * Add text to the buffer.
     */
    fun append(text: String) {
        // A lone backspace string removes the last character instead of being stored, and does
        // nothing when the buffer is empty.
        if (text == "\b") {
            // Remove one character
            if (buffer.isNotEmpty()) {
                buffer.delete(buffer.length - 1, buffer.length)
            }
        } else {
            buffer.append(text)
        }

        // Trimming drops the oldest characters: with 250 buffered and 10 appended, the length of
        // 260 exceeds 255, so the first 5 are deleted and the newest 255 remain.
        if (buffer.length > maxLength) {
            // Only keep the last part
            buffer.delete(0, buffer.length - maxLength)
        }
    }

    fun bufferEndsWith(text: String): Boolean {
        return buffer.endsWith(text)
    }

    /**
     * True when text sits just before the final character. For buffer "abcx" and text "abc", the
     * length 4 is at least 4 and the slice from index 0 to 3 is "abc".
     */
    fun endsWithBeforeLast(text: String, @Suppress("UNUSED_PARAMETER") stopCharacter: Int): Boolean {
        return buffer.length >= text.length + 1 &&
            buffer.substring(buffer.length - text.length - 1, buffer.length - 1) == text
    }

    /**
     * True only when the whole buffer is text plus exactly one trailing character, so "abcx"
     * matches "abc" but "zabcx" does not.
     */
    fun matchesAllButLast(text: String, @Suppress("UNUSED_PARAMETER") character: Int): Boolean {
        return buffer.length == text.length + 1 && buffer.substring(0, buffer.length - 1) == text
    }

    companion object {

        @JvmStatic
        fun toMailMessage(message: EmailMessage, mailAccount: MailAccount, loadContent: Boolean): MailMessage {
            val tempMessage = MailMessage()
            fillMailMessage(message, mailAccount, tempMessage, loadContent)
            return tempMessage
        }

        /**
         * Fills an existing MailMessage. When loadContent is false, only header fields are set,
         * and any body or attachments already on result stay unchanged.
         */
        @JvmStatic
        fun fillMailMessage(message: EmailMessage, mailAccount: MailAccount, result: MailMessage,
                            loadContent: Boolean) {

            if (loadContent) {
                // The body is fetched only when it is absent, and the server is asked for HTML.
                if (message.body == null) {
                    message.load(
                            PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body).apply {
                                requestedBodyType = BodyType.HTML
                            }
                    )
                }
                result.setBodyHtml(message.body.toString())

                StageWindow.logInfo("Exchange", "Loading attachments")
                // The list is replaced rather than appended to, so repeated calls do not duplicate
                // attachments; the non-null assertions below rely on this assignment.
                result._attachments = arrayListOf()
                for (baseAttachment in message.attachments) {
                    // Only file attachments are copied, each loaded fully into memory; other
                    // attachment kinds are skipped.
                    if (baseAttachment is FileAttachment) {
                        StageWindow.logInfo("Exchange", "Loading file attachment")
                        val output = ByteArrayOutputStream()
                        baseAttachment.load(output)
                        result._attachments!!.add(MailAttachment(baseAttachment.contentType, false,
                                baseAttachment.contentId, output.toByteArray(), baseAttachment.name))
                    }
                }

                // A cancellation is reloaded to get its associated appointment id. That id is
                // written as JSON with "type" and "eventID" keys and stored as a UTF-8 attachment
                // after the file attachments.
                if (message is MeetingCancellation) {
                    message.load()
                    val node = JsonNodeFactory.instance.objectNode();
                    node.put("type", "MeetingCancellation")
                    node.put("eventID", message.associatedAppointmentId.uniqueId)
                    val content = node.toString()

                    result._attachments!!.add(MailAttachment("prilelia/event",
                            true,
                            Math.random().toString(),
                            content.toByteArray(charset = Charset.forName("utf-8")),
                            "event.evt"))

                    result.mailType = MailMessage.Type.MEETING_CANCELLATION

                }
            }

            result.fkMailAccount = mailAccount.pk
            result.subject = message.subject
            if (message.from != null) {
                result.mailFrom = InternetAddress(message.from.address, message.from.name).toString()
            }
            // The receiving mailbox is used as the recipient when it has a non-blank address;
            // otherwise all To recipients are joined.
            if (message.receivedBy != null && message.receivedBy.address != null &&
                    message.receivedBy.address.isNotBlank()) {
                result.mailTo = InternetAddress(message.receivedBy.address, message.receivedBy.name ?: "").toString()
            } else {
                result.mailTo = joinAddresses(message.toRecipients)
            }
            result.mailCc = joinAddresses(message.ccRecipients)
            result.mailBcc = joinAddresses(message.bccRecipients)
            result.threadId = message.conversationId.uniqueId
            result.mailReferences = message.references
            result.mailId = message.id.uniqueId
            result.messageId = message.internetMessageId
            if (message.dateTimeSent != null) {
                result.mailDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(message.dateTimeSent)
            }
            result.mailDateAsDate = message.dateTimeSent
            // Falls back from the sent time to the received time and then to the current time, so
            // internalDate is never null.
            result.internalDate = message.dateTimeSent ?: message.dateTimeReceived ?: Date()
            result.seen = message.isRead
            result.mailInReplyTo = message.inReplyTo
        }

        /**
         * Builds JavaMail's comma-separated address list. An empty collection gives an empty
         * string, because InternetAddress.toString returns null for an empty array.
         */
        private fun joinAddresses(collection: EmailAddressCollection): String {
            val addresses = arrayListOf<InternetAddress>()
            for (address in collection) {
                addresses.add(InternetAddress(address.address, address.name))
            }

            return InternetAddress.toString(addresses.toTypedArray()) ?: ""
        }
    }
}
