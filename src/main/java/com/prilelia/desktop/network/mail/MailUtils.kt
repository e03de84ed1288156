/*
 * Normalizes parsed address lists and picks a date for a message. getMessageDate uses the
 * message's received date if present. Otherwise it takes the latest date it can parse from the
 * Received headers, and falls back to the current time.
 */
package com.prilelia.desktop.network.mail

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

object MailUtils {
    private const val RECEIVED_PATTERN = "^[^;]+;(.+)$"
    private const val DATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss Z"

    @JvmStatic
    fun parseAddresses(s: String?): Array<InternetAddress> = InternetAddress.parse(s).map {
        // The display name is what remains of the Unicode form after the trailing " <address>" and
        // one surrounding quote on each side are cut off; when there is no display name the suffix
        // is absent, so the bare address itself becomes the name.
        val addr = it.toUnicodeString().let { s ->
            s.removeSuffix(" <${it.address}>")
        }.let { s ->
            if (s.startsWith("\"")) s.substring(1) else s
        }.let { s ->
            if (s.endsWith("\"")) s.substring(0, s.length - 1) else s
        }
        // Rebuilding with a UTF-8 personal name and reparsing the string form yields a fresh
        // address with the name encoded.
        InternetAddress.parse(InternetAddress(it.address, addr, "utf-8").toString())[0]
    }.toTypedArray()


    @JvmStatic
    fun getMessageDate(message: MimeMessage): Date {
        return message.receivedDate ?: run {
            val receivedInfo = message.getHeader("Received")
            if (receivedInfo == null) {
                Calendar.getInstance().time
            } else {
                // Locale.US keeps English day and month names parseable whatever the system locale
                // is.
                val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.US)
                // Only dates after the epoch start can win, and foundData records whether any
                // header did.
                var mostRecent = Date(0)
                var foundData = false
                for (received in receivedInfo) {
                    val matcher = Pattern.compile(RECEIVED_PATTERN, Pattern.DOTALL).matcher(received)
                    if (matcher.matches()) {
                        // The captured text is everything after the first semicolon of the header;
                        // parse reads a date from its start and ignores any trailing text.
                        val dateStr = matcher.group(1)?.trim { it <= ' ' } ?: continue
                        try {
                            val date = dateFormat.parse(dateStr)
                            if (date.after(mostRecent)) {
                                foundData = true
                                mostRecent = date
                            }
                        } catch (ignored: ParseException) {
                        }
                    }
                }
                if (foundData) mostRecent else Calendar.getInstance().time
            }
        }
    }
}
