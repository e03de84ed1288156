/*
 * Turns a JavaMail Message into the app's MailMessage model and optionally stores it with its
 * folder labels. parseMessage copies either every header or a chosen set with autoresponder
 * detection, then dates, addresses, priority and flags. It then walks the MIME tree through
 * parseEmailPart to build an HTML body plus an attachment list. The UID is resolved next, and the
 * message is saved and linked to labels only when a folder, store and account are all present.
 * Part content is read through lazy wrappers, so each wrapper calls getContent at most once and
 * only when a branch needs it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.imap.IMAPSync.ParsedEmail
import com.prilelia.desktop.network.imap.MailHeaders
import com.prilelia.desktop.network.mail.MailFolderUid
import com.prilelia.desktop.network.mail.MailStore
import com.sun.mail.gimap.GmailMessage
import com.sun.mail.imap.IMAPInputStream
import com.sun.mail.imap.IMAPNestedMessage
import com.sun.mail.util.BASE64DecoderStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.logging.Logger
import javax.mail.BodyPart
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.ContentType
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.internet.ParseException
import kotlin.Lazy
import org.apache.commons.lang.StringUtils

    /**
     * Holds no state of its own: everything it produces goes into the MailMessage passed in or
     * created, and into the given MailStore.
     */
    object MailMessageParser {
        // Updates an existing message when one is given.
        fun parseMessage(sourceMessage: Message, parseAllHeaders: Boolean, parseKnownHeaders: Boolean, parseBody: Boolean, folder: Folder?, existing: MailMessage?, parseFlags: Boolean, uid: Long?, store: MailStore?, account: MailAccount?): MailMessage {
            // Delegates with updateExisting set to true, so a store save is told to update a
            // matching stored message.
            return parseMessage(sourceMessage, parseAllHeaders, parseKnownHeaders, parseBody,
                folder, existing, parseFlags, uid, store, account, true)
        }
        /**
         * Steps run in a fixed order: headers, dates and addresses, flags, body, UID, then save
         * and labels. The label step needs the UID and the parsed message, so it must come last. A
         * non-null existing message is changed in place and returned; otherwise a fresh
         * MailMessage is filled. The store is touched only when the message has a folder and both
         * store and account are non-null.
         */
        fun parseMessage(sourceMessage: Message, parseAllHeaders: Boolean, parseKnownHeaders: Boolean, parseBody: Boolean, folder: Folder?, existing: MailMessage?, parseFlags: Boolean, uid: Long?, store: MailStore?, account: MailAccount?, updateExisting: Boolean): MailMessage {
            val mailMessage = existing ?: MailMessage()
            if (parseAllHeaders) {
                val headerIterator = sourceMessage.allHeaders
                // Each non-null header goes to parseHeader, so the known-header branch below is
                // skipped when everything is already loaded.
                for (header in headerIterator) {
                    if (header != null) {
                        mailMessage.parseHeader(header.name, header.value)
                    }
                }
            } else if (parseKnownHeaders) { // Don't need to set header values if we're loading a message with all headers
                mailMessage.mailInReplyTo = MailHeaders.getHeader(sourceMessage, "In-Reply-To", 256)
                mailMessage.mailReferences = MailHeaders.getHeader(sourceMessage, "References")
                mailMessage.messageId = MailHeaders.getHeader(sourceMessage, "Message-ID")
                mailMessage.mailingList = MailHeaders.getHeader(sourceMessage, "Mailing-list")
                mailMessage.mailListId = MailHeaders.getHeader(sourceMessage, "List-ID")
                mailMessage.mailListUnsubscribe = MailHeaders.getHeader(sourceMessage, "List-Unsubscribe")
                mailMessage.mailListPost = MailHeaders.getHeader(sourceMessage, "List-Post")
                mailMessage.mailListHelp = MailHeaders.getHeader(sourceMessage, "List-Help")
                mailMessage.mailListArchive = MailHeaders.getHeader(sourceMessage, "List-Archive")
                mailMessage.mailListSubscribe = MailHeaders.getHeader(sourceMessage, "List-Subscribe")
                (MailHeaders.getHeader(sourceMessage, "Auto-Submitted"))?.lowercase()?.let {
                    if (it.contains("auto-replied") || it.contains("auto-generated")) {
                        mailMessage.autoresponse = true
                    }
                }
                (MailHeaders.getHeader(sourceMessage, "X-Apple-Action"))?.lowercase()?.let {
                    if (it.contains("vacation")) {
                        mailMessage.autoresponse = true
                    }
                }
                (MailHeaders.getHeader(sourceMessage, "Precedence"))?.lowercase()?.let {
                    if (it.contains("auto_reply")) {
                        mailMessage.autoresponse = true
                    }
                }
                // Tries four header spellings in turn and stops at the first one that is present.
                // A present but blank value still ends the search. For example, X-Autoreply ""
                // with X-Auto-Reply "yes" leaves s as "", and the flag is not set.
                var s: String? = MailHeaders.getHeader(sourceMessage, "X-Autoreply")
                if (s == null) {
                    s = MailHeaders.getHeader(sourceMessage, "X-Auto-Reply")
                    if (s == null) {
                        s = MailHeaders.getHeader(sourceMessage, "X-AutoReply")
                        if (s == null) {
                            s = MailHeaders.getHeader(sourceMessage, "X-Auto-Response")
                        }
                    }
                }
                if (!s.isNullOrBlank()) {
                    mailMessage.autoresponse = true
                }
                // Same fallback pattern for out-of-office headers: X-OOF is read only when
                // X-Out-Of-Office is absent, and any non-blank value marks the message.
                s = MailHeaders.getHeader(sourceMessage, "X-Out-Of-Office")
                if (s == null) {
                    s = MailHeaders.getHeader(sourceMessage, "X-OOF")
                }
                if (!s.isNullOrBlank()) {
                    mailMessage.autoresponse = true
                }
                (MailHeaders.getHeader(sourceMessage, "X-Mailer"))?.lowercase()?.let {
                    if (it.contains("autoresponder") || it.contains("auto responder") || it.contains("auto-responder")) {
                        mailMessage.autoresponse = true
                    }
                }
                (MailHeaders.getHeader(sourceMessage, "User-Agent"))?.lowercase()?.let {
                    if (it.contains("autoresponder") || it.contains("auto responder") || it.contains("auto-responder")) {
                        mailMessage.autoresponse = true
                    }
                }
            }
            if (parseAllHeaders || parseKnownHeaders) {
                // For Gmail messages, the thread ID is stored in decimal and the message ID in
                // hexadecimal; for example, a message ID of 255 becomes "ff".
                if (sourceMessage is GmailMessage) {
                    mailMessage.threadId = sourceMessage.getThrId().toString()
                    mailMessage.mailId = sourceMessage.getMsgId().toString(16)
                }
                mailMessage.mailDateAsDate = sourceMessage.getSentDate()
                // Falls back from sent date to received date to the current time, so internalDate
                // is never null after this step.
                var internalDate: Date? = if (sourceMessage.getSentDate() != null) sourceMessage.getSentDate() else sourceMessage.getReceivedDate()
                if (internalDate == null) {
                    internalDate = Date()
                }
                mailMessage.internalDate = internalDate
                try {
                    // MimeUtility.decodeText turns RFC 2047 encoded words into plain text. On an
                    // unsupported charset the subject is left as it was, which for a reused
                    // message is its earlier subject.
                    mailMessage.subject = if (sourceMessage.getSubject() != null) MimeUtility.decodeText(sourceMessage.getSubject()) else null
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // InternetAddress.toString joins the addresses with commas; the 0 is the starting
                // column it uses when folding long lines.
                mailMessage.mailFrom = InternetAddress.toString(sourceMessage.getFrom(), 0)
                mailMessage.mailTo = InternetAddress.toString(sourceMessage.getRecipients(Message.RecipientType.TO), 0)
                mailMessage.mailCc = InternetAddress.toString(sourceMessage.getRecipients(Message.RecipientType.CC), 0)
                mailMessage.mailReplyTo = InternetAddress.toString(sourceMessage.getReplyTo(), 0)
                val values = EmailPriority.values()
                val number = MailHeaders.getHeader(sourceMessage, "X-Priority")
                // X-Priority is read as a plain integer and used as an index into EmailPriority.
                // Anything that is non-numeric or out of range picks index 0. For example, "3"
                // selects values[3] when there are at least four values, while "3 (Normal)" fails
                // toIntOrNull and gives index 0.
                var priority = number?.toIntOrNull()
                if (priority == null || priority < 0 || priority >= values.size) {
                    priority = 0
                }
                mailMessage.emailPriority = values[priority]
            }
            if (parseFlags) {
                mailMessage.setFlagsFrom(sourceMessage.getFlags())
            }
            if (parseBody) {
                // Attachments are reset before parsing, so re-parsing a reused message does not
                // keep attachments from an earlier pass.
                mailMessage._attachments = mutableListOf()
                try {
                    val content = sourceMessage.getContent()
                    // Multipart content goes through parseEmailPart as a root part. A calendar
                    // invitation found inside switches the message type.
                    if (content is MimeMultipart) {
                        val parsed = this.parseEmailPart(sourceMessage, true)
                        mailMessage.setBodyHtml(parsed.body)
                        mailMessage._attachments = parsed.attachments
                        if (parsed.type === com.prilelia.desktop.network.imap.ContentType.CALENDAR_INVITATION) {
                            mailMessage.mailType = MailMessage.Type.CALENDAR_INVITATION
                        }
                    } else if (sourceMessage is MimeMessage) {
                        if (sourceMessage.isMimeType("text/html")) {
                            mailMessage.setBodyHtml(sourceMessage.getContent() as? String)
                        } else if (sourceMessage.isMimeType("text/plain")) {
                            mailMessage.setBodyPlain(sourceMessage.getContent() as? String)
                        } else if (sourceMessage.isMimeType("image/*") && content is BASE64DecoderStream) {
                            mailMessage._attachments = listOf(
                                MailAttachment(
                                    sourceMessage.getContentType(),
                                    false,
                                    sourceMessage.getContentID(),
                                    content.readBytes(),
                                    sourceMessage.getFileName()
                                ),
                            ).toMutableList()
                        }
                    }
                } catch (e: NoClassDefFoundError) {
                    e.printStackTrace()
                }
                // The attachment count follows the final list and is 0 when the list is null.
                var size = 0
                (mailMessage._attachments)?.let {
                    size = it.size
                }
                mailMessage.attachmentsCount = size
            }
            // A UID passed in always wins. Otherwise it is asked from the folder, and only when
            // that folder implements UIDFolder.
            var messageUid: Long? = uid
            try {
                if (uid == null) {
                    messageUid = (sourceMessage.getFolder() as? UIDFolder)?.getUID(sourceMessage)
                }
            } catch (e: FolderClosedException) {
                // If the folder was closed, it is reopened with mode 1, which is Folder.READ_ONLY,
                // and the UID lookup is tried once more.
                sourceMessage.getFolder().open(1)
                if (uid == null) {
                    messageUid = (sourceMessage.getFolder() as? UIDFolder)?.getUID(sourceMessage)
                }
            }
            if (sourceMessage.getFolder() != null && store != null && account != null) {
                // The folder's full name is resolved to a label, and the message is saved under it
                // with the UID and the update mode.
                val findOrCreateLabel = store.labels.findOrCreateLabel(account.pk, sourceMessage.getFolder().getFullName(), true, false)
                store.saveMessage(account, mailMessage, findOrCreateLabel, messageUid, updateExisting)
                // Label links are written only when headers were parsed in this call.
                if (parseAllHeaders || parseKnownHeaders) {
                    if (sourceMessage is GmailMessage) {
                        val labels = mutableListOf<MailLabel>()
                        // Every Gmail label on the message is looked up by name for this account.
                        // Each lookup must return a label, or the !! throws.
                        for (labelName in sourceMessage.getLabels()) {
                            val labelByName = store.labelLinks.getLabelByName(account.pk, labelName, true)
                            labels.add(labelByName!!)
                        }
                        // This reads the folder parameter, not the message's own folder. For a
                        // Gmail message with parsed headers, that parameter must be non-null.
                        val fullName = folder!!.getFullName()
                        // The folder's label is added only when no Gmail label already has the
                        // same name, which avoids duplicates. For example, Gmail labels ["Work"]
                        // in folder "INBOX" end up as ["Work", "INBOX"].
                        val hasAlready = labels.filter { StringUtils.equals(it.label, fullName) }
                        if (hasAlready.isEmpty()) {
                            val labelByName2 = store.labelLinks.getLabelByName(account.pk, fullName, true)
                            labels.add(labelByName2!!)
                        }
                        // Replaces the message's label links with the collected set and records a
                        // single folder/UID pair. When no UID was found, the unknown-UID marker is
                        // used.
                        store.labelLinks.updateLabels(mailMessage, labels, mutableListOf(MailFolderUid(sourceMessage.getFolder().getFullName(), messageUid
                            ?: MailLabelToMessage._UNKNOWN_UID)))
                    } else {
                        // Non-Gmail messages get just the folder label linked with the resolved
                        // UID.
                        store.labelLinks.assignLabel(mailMessage, findOrCreateLabel!!, messageUid)
                    }
                }
            }
            return mailMessage
        }
        /**
         * Walks one MIME part and returns its HTML body, its attachments and an optional content
         * type. Where a branch wants to re-parse a single nested part in its place, it reassigns
         * partTemp and rootTemp and restarts the loop instead of recursing. Children of multiparts
         * are still parsed by real recursion. The root flag only decides whether an image part
         * also adds an inline img tag to the body. Any shape that no branch handles is logged and
         * returns an empty ParsedEmail.
         */
        private fun parseEmailPart(initialPart: Part, initialRoot: Boolean): ParsedEmail {
            var partTemp = initialPart
            var rootTemp = initialRoot
            loop@ while (true) {
                val part = partTemp
                val root = rootTemp

                // lazy evaluation of potentially expensive getContent()
                val getContent = lazy { this.getPartContent(part) }

                // For multipart/alternative, the first pass only checks whether any text/html
                // alternative exists. The second pass then collects HTML, plain text (used only
                // when no HTML exists), calendar text and nested multiparts.
                if (part.isMimeType("multipart/alternative")) {
                    val version = this.getLazyValue(getContent)
                    if (version is MimeMultipart && version.count > 0) {
                        var html: String? = null
                        var plainText: String? = null
                        var calendarText: String? = null
                        val arrayList = ArrayList<MailAttachment>()
                        var hasHtml = false
                        var type: com.prilelia.desktop.network.imap.ContentType? = null

                        var i = 0
                        val count = version.count - 1
                        // This loop form visits indexes 0 through count inclusive and stops as
                        // soon as an HTML part is seen. Because count is greater than 0, the guard
                        // always holds.
                        if (i <= count) {
                            while (true) {
                                val bodyPart = version.getBodyPart(i)
                                if (bodyPart.isMimeType("text/html")) {
                                    hasHtml = true
                                    break
                                }
                                if (i == count) {
                                    break
                                }
                                i++
                            }
                        }

                        var j = 0
                        val count2 = version.count - 1
                        if (j <= count2) {
                            while (true) {
                                val bodyPart = version.getBodyPart(j)
                                val textLazy = lazy { this.readBodyPartText(bodyPart) }
                                if (bodyPart.isMimeType("text/html")) {
                                    // If several HTML alternatives exist, the last one wins.
                                    html = this.getLazyValue2(textLazy) as? String
                                } else if (this.matchesMimeType(bodyPart, "text/plain")) {
                                    if (!hasHtml) {
                                        plainText = this.getLazyValue2(textLazy) as? String
                                    }
                                } else if (this.matchesMimeType(bodyPart, "text/calendar")) {
                                    calendarText = this.getLazyValue2(textLazy) as? String
                                    type = com.prilelia.desktop.network.imap.ContentType.CALENDAR_INVITATION
                                } else if (this.getLazyValue2(textLazy) is MimeMultipart) {
                                    val parsePart = this.parseEmailPart(bodyPart, true)
                                    html = parsePart.body
                                    arrayList.addAll(parsePart.attachments)
                                }
                                if (j == count2) {
                                    break
                                }
                                j++
                            }
                        }
                        // With no HTML alternative, the plain text is converted to HTML. Calendar
                        // text is then appended; for example, plain "hi" with an invitation gives
                        // the converted "hi" followed by the raw calendar text.
                        html = html ?: StringFormatter.plainTextToHtml(plainText)
                        if (calendarText != null) {
                            html = StringUtils.defaultString(html) + calendarText
                        }
                        if (html != null) {
                            return ParsedEmail(html, arrayList, type)
                        }
                        // If no body came out, the loop is rerun on the first alternative as a
                        // root part. An empty or non-multipart alternative skips this step and
                        // ends at the "unknown format" log below.
                        partTemp = version.getBodyPart(0)
                        rootTemp = true
                        continue@loop
                    }
                } else if (this.matchesMimeType(part, "text/plain") || part.isMimeType("text/html")) {
                    // A text part whose Content-Type carries a name parameter is stored as an
                    // attachment under that name, not used as body text. The bytes come from the
                    // part's decoded input stream.
                    if (ContentType(part.getContentType()).getParameter("name") != null) {
                        val parsedEmail = ParsedEmail()
                        val contentTypeHeader = this.getContentTypeHeader(part)
                        val attachmentId: String = this.getAttachmentId(part)
                        val inputStream = part.getInputStream()
                        val attachmentList = parsedEmail.attachments
                        attachmentList.add(MailAttachment(contentTypeHeader, true, attachmentId, inputStream.readBytes(), ContentType(part.getContentType()).getParameter("name")))
                        return parsedEmail
                    }
                    var content = this.getLazyValue(getContent)
                    // When getContent yields a stream rather than a String, the part's writeTo
                    // output is buffered and read as UTF-8.
                    if (content is InputStream) {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        part.writeTo(byteArrayOutputStream)
                        content = byteArrayOutputStream.toString("utf-8")
                    }
                    var asString = content as String
                    // Plain text is converted to HTML, while HTML is returned unchanged.
                    if (this.matchesMimeType(part, "text/plain")) {
                        asString = StringFormatter.plainTextToHtml(asString)
                    }
                    return ParsedEmail(asString)
                } else if (part.isMimeType("message/*")) {
                    // An attached email (message/rfc822) is kept whole as an attachment typed
                    // MAIL, with an empty body. A missing file name becomes "".
                    if (part.isMimeType("message/rfc822")) {
                        val contentTypeHeader2: String = part.getContentType()
                        val attachmentId2: String = this.getAttachmentId(part)
                        val bytes = part.getDataHandler().getInputStream().readBytes()
                        var fileName = part.getFileName()
                        if (fileName == null) {
                            fileName = ""
                        }
                        return ParsedEmail("", mutableListOf(MailAttachment(contentTypeHeader2, false, attachmentId2, bytes, fileName)), com.prilelia.desktop.network.imap.ContentType.MAIL)
                    } else if (this.getLazyValue(getContent) is IMAPInputStream) {
                        val bytes = (this.getLazyValue(getContent) as IMAPInputStream).readBytes()
                        return ParsedEmail(StringFormatter.plainTextToHtml(String(bytes, Charsets.UTF_8)))
                    } else if (this.getLazyValue(getContent) is ByteArrayInputStream) {
                        val bytes = (this.getLazyValue(getContent) as ByteArrayInputStream).readBytes()
                        return ParsedEmail(StringFormatter.plainTextToHtml(String(bytes, Charsets.UTF_8)))
                    } else if (this.getLazyValue(getContent) is IMAPNestedMessage) {
                        // A nested IMAP message with null content yields an empty body. Otherwise
                        // the nested message is re-parsed as a root part on the next loop pass.
                        if ((this.getLazyValue(getContent) as IMAPNestedMessage).getContent() == null) {
                            return ParsedEmail("")
                        }
                        val nestedPart = this.getLazyValue(getContent) as? Part
                        if (nestedPart != null) {
                            partTemp = nestedPart
                            rootTemp = true
                            continue@loop
                        }
                    } else if (this.getLazyValue(getContent) is MimeMessage) {
                        val mimeMessage = this.getLazyValue(getContent) as MimeMessage
                        try {
                            // For a nested MimeMessage, HTML and plain text are both returned as
                            // stored, without plain-to-HTML conversion. Byte-array content is
                            // decoded as UTF-8.
                            if (this.matchesMimeType(mimeMessage, "text/html")) {
                                return ParsedEmail((mimeMessage.getContent() as? String) ?: "")
                            }
                            if (this.matchesMimeType(mimeMessage, "text/plain")) {
                                return ParsedEmail((mimeMessage.getContent() as? String) ?: "")
                            }
                            if (mimeMessage.getContent() is ByteArray) {
                                return ParsedEmail(String(mimeMessage.getContent() as ByteArray, Charsets.UTF_8))
                            }
                        } catch (e: ParseException) {
                            // A malformed content type on the nested message becomes an error text
                            // in the body instead of an exception.
                            return ParsedEmail("Error: " + e.getLocalizedMessage())
                        }
                    } else {
                        // After this log, control also reaches the generic "unknown email part
                        // format" log below, so this case is logged twice.
                        Logger.getGlobal().severe("Unknown content: " + this.getLazyValue(getContent))
                    }
                } else {
                    val content = getLazyValue(getContent)
                    val getFileName = lazy { this.getAttachmentFileName(part) }
                    // Mixed, related and other multiparts concatenate their children's bodies and
                    // attachments in order. Children count as root only when this part is
                    // multipart/mixed. So an image inside multipart/related adds no img tag of its
                    // own, while an image directly inside multipart/mixed does.
                    if (content is MimeMultipart) {
                        val parsedEmail2 = ParsedEmail()
                        var i = 0
                        val count3 = content.getCount() - 1
                        if (i <= count3) {
                            while (true) {
                                val bodyPart = content.getBodyPart(i)
                                val parsePart2: ParsedEmail = this.parseEmailPart(bodyPart, part.isMimeType("multipart/mixed"))
                                parsedEmail2.body = parsedEmail2.body + parsePart2.body
                                parsedEmail2.attachments.addAll(parsePart2.attachments)
                                if (i == count3) {
                                    break
                                }
                                i++
                            }
                        }
                        return parsedEmail2
                    } else if (part.isMimeType("image/*")) {
                        if (content is InputStream) {
                            val parsedEmail3 = ParsedEmail()
                            val attachmentId3 = this.getAttachmentId(part)
                            // A root image also places an inline img tag that points to its
                            // Content-ID. If reading the bytes fails, the attachment is still
                            // added with null data.
                            if (root) {
                                parsedEmail3.body = "<img src=\"cid:" + attachmentId3 + "\">"
                            }
                            var bytes: ByteArray?
                            try {
                                bytes = content.readBytes()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                bytes = null
                            }
                            parsedEmail3.attachments.add(MailAttachment(this.getContentTypeHeader(part), true, attachmentId3, bytes, this.getLazyString(getFileName)))
                            return parsedEmail3
                        }
                    } else if (part.isMimeType("application/*") || part.isMimeType("unknown/application")) {
                        // S/MIME signature parts are dropped, so they produce neither body nor
                        // attachment.
                        if (part.isMimeType("application/pkcs7-signature")) {
                            return ParsedEmail()
                        }
                        if (content is InputStream || content is String) {
                            val parsedEmail4 = ParsedEmail()
                            // Unlike the other attachment branches, this Content-ID is kept as
                            // given, with its angle brackets. When there is none, the current time
                            // in milliseconds is used. The first Content-Disposition header value
                            // is stored with the attachment.
                            var attachmentId4 = (part as MimeBodyPart).getContentID()
                            if (attachmentId4 == null) {
                                attachmentId4 = System.currentTimeMillis().toString()
                            }
                            val dispositionHeaders = (part as MimeBodyPart).getHeader("Content-Disposition")
                            var disposition: String? = null
                            if (dispositionHeaders != null && dispositionHeaders.isNotEmpty()) {
                                disposition = dispositionHeaders.get(0)
                            }
                            var bytes2: ByteArray?
                            try {
                                bytes2 = this.toBytes(content)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                bytes2 = null
                            }
                            parsedEmail4.attachments.add(MailAttachment(this.getContentTypeHeader(part), true, attachmentId4, bytes2, this.getLazyString(getFileName), disposition))
                            return parsedEmail4
                        }
                    } else if (part.isMimeType("video/*") || part.isMimeType("audio/*")) {
                        if (content is InputStream) {
                            val parsedEmail5 = ParsedEmail()
                            // Strips the first and last characters, which are the angle brackets
                            // of a Content-ID; for example, "<abc@host>" becomes "abc@host".
                            // Without a Content-ID, a random number string is used.
                            val attachmentId5 = (part as MimeBodyPart).getContentID()?.let {
                                it.substring(1, it.length - 1)
                            } ?: Math.random().toString()
                            parsedEmail5.attachments.add(MailAttachment(this.getContentTypeHeader(part), true, attachmentId5, content.readBytes(), this.getLazyString(getFileName)))
                            return parsedEmail5
                        }
                    } else if (this.matchesMimeType(part, "text/*")) {
                        if (content is InputStream || content is String) {
                            val parsedEmail6 = ParsedEmail()
                            val attachmentId6 = (part as MimeBodyPart).getContentID()?.let {
                                it.substring(1, it.length - 1)
                            } ?: Math.random().toString()
                            parsedEmail6.attachments.add(MailAttachment(this.getContentTypeHeader(part), true, attachmentId6, this.toBytes(content), this.getLazyString(getFileName)))
                            return parsedEmail6
                        }
                    } else if (part.isMimeType("*/*")) {
                        if (content is InputStream || content is String) {
                            val parsedEmail7 = ParsedEmail()
                            val attachmentId7 = (part as MimeBodyPart).getContentID()?.let {
                                it.substring(1, it.length - 1)
                            } ?: Math.random().toString()
                            parsedEmail7.attachments.add(MailAttachment(this.getContentTypeHeader(part), true, attachmentId7, this.toBytes(content), this.getLazyString(getFileName)))
                            return parsedEmail7
                        }
                    }
                }
                // Reached when no branch returned or restarted the loop, for example an image
                // whose content is not a stream.
                Logger.getGlobal().severe("Unknown email part format: " + part + " Content type: " + this.getContentTypeHeader(part))
                return ParsedEmail()
            }
        }
        /**
         * A null part never matches. Only text/plain is checked by parsing the Content-Type string
         * from getContentTypeHeader, and an unparseable header counts as no match. Every other
         * type uses the part's own isMimeType.
         */
        private fun matchesMimeType(part: Part?, mimeType: String): Boolean {
            if (part == null) {
                return false
            }
            return if (mimeType == "text/plain") {
                try {
                    ContentType(this.getContentTypeHeader(part)).match(mimeType)
                } catch (e: ParseException) {
                    false
                }
            } else {
                part.isMimeType(mimeType)
            }
        }
        /**
         * The raw Content-Type headers are consulted only when getContentType is exactly
         * "text/plain", ignoring case. They are joined with ", ", and a leading "null;" is
         * replaced. For example, "null; name=a.bin" becomes "application/binary;  name=a.bin".
         */
        private fun getContentTypeHeader(part: Part): String {
            val contentType = part.getContentType()
            val header = if (StringUtils.equalsIgnoreCase(contentType, "text/plain")) part.getHeader("Content-Type") else null
            if (!StringUtils.equalsIgnoreCase(contentType, "text/plain") || header == null) {
                return contentType
            }
            var join = header.joinToString()
            if (StringUtils.startsWith(join, "null;")) {
                join = "application/binary; " + join.substring(5)
            }
            return join
        }
        /**
         * Streams are read to the end; Strings are encoded as UTF-8. Any other content gives null.
         */
        private fun toBytes(any: Any?): ByteArray? {
            if (any is InputStream) {
                return any.readBytes()
            }
            if (any is String) {
                return any.toByteArray(Charsets.UTF_8)
            }
            return null
        }
        /**
         * Strips the angle brackets from the Content-ID. Parts that are not MimeBodyParts, or that
         * have no Content-ID, get a random number string, so the ID differs on every parse.
         */
        private fun getAttachmentId(part: Part): String {
            return (part as? MimeBodyPart)?.getContentID()?.let {
                it.substring(1, it.length - 1)
            } ?: Math.random().toString()
        }

        /**
         * Builds a MimeMessage from raw message bytes, using a session made from the JVM system
         * properties with no authenticator.
         */
        fun parseMimeMessage(byteArray: ByteArray): MimeMessage {
            val session = Session.getInstance(System.getProperties(), null)
            val inputStream = ByteArrayInputStream(byteArray)
            return MimeMessage(session, inputStream)
        }
        private fun getPartContent(part: Part): Any? {
            return part.getContent()
        }
        /**
         * Reading value runs the lazy initializer on first access only; later reads return the
         * cached result.
         */
        private fun getLazyValue(lazy: Lazy<Any?>): Any? {
            return lazy.value
        }
        /**
         * A base64-decoded body is read again from the data source stream and taken as UTF-8 text.
         * An unsupported charset falls back to the same UTF-8 read. Any other failure is printed
         * and yields null.
         */
        private fun readBodyPartText(part: BodyPart): Any? {
            try {
                val content = part.getContent()
                return if (content is BASE64DecoderStream) {
                    InputStreamReader(part.getDataHandler().getDataSource().inputStream, "utf-8").readText()
                } else {
                    content
                }
            } catch (e: UnsupportedEncodingException) {
                val inputStreamReader = InputStreamReader(part.getDataHandler().getDataSource().inputStream, "utf-8")
                return inputStreamReader.readText()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
        private fun getLazyValue2(lazy: Lazy<Any?>): Any? {
            return lazy.value
        }
        /**
         * Prefers the name parameter of the Content-Type and falls back to the data handler's
         * name.
         */
        private fun getAttachmentFileName(part: Part): String? {
            return ContentType(this.getContentTypeHeader(part)).getParameter("name") ?: part.getDataHandler().getName()
        }
        private fun getLazyString(lazy: Lazy<String?>): String? {
            return lazy.value
        }
    }
