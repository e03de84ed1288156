/*
 * Checks header helpers on MimeMessages built in memory from a Session with empty properties, with
 * no server involved. It covers getHeaderPrefix, the message date MailUtils takes from Received
 * headers, address parsing, and MailMessageParser filling a MailMessage it is given.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.imap.getHeaderPrefix
import com.prilelia.desktop.view.mails.MailMessageParser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Properties
import javax.mail.Session
import javax.mail.internet.MimeMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MailHeaderRulesTest {

    private fun message() = MimeMessage(Session.getInstance(Properties()))

    @Test
    fun headerPrefixTakesFirstValueAndCutsIt() {
        val m = message()
        m.addHeader("List-ID", "first-list")
        m.addHeader("List-ID", "second")
        assertEquals("first-list", m.getHeaderPrefix("List-ID"))
        // A limit of 4 cuts the first value to four characters, and a limit of 100, beyond its
        // length, returns it whole; a header that is absent gives null.
        assertEquals("firs", m.getHeaderPrefix("List-ID", 4))
        assertEquals("first-list", m.getHeaderPrefix("List-ID", 100))
        assertNull(m.getHeaderPrefix("X-Absent"))
    }

    @Test
    fun messageDateIsLatestParsableReceivedDate() {
        val m = message()
        m.addHeader("Received", "from a by b; Mon, 1 Mar 2021 10:00:00 +0000")
        // Has no date after the semicolon, so this header is passed over and does not stop the
        // parse.
        m.addHeader("Received", "from c by d; not a date")
        m.addHeader("Received", "from e by f; Tue, 2 Mar 2021 08:30:00 +0000")
        val expected = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").parse("Tue, 2 Mar 2021 08:30:00 +0000")
        assertEquals(expected, MailUtils.getMessageDate(m))
    }

    @Test
    fun messageDateReadsFoldedReceivedHeaderInAnyLocale() {
        val m = message()
        // The header is folded with CRLF and a tab before the date. The default locale is switched
        // to one with other day and month names, and the finally restores it so later tests are
        // unaffected.
        m.addHeader("Received", "from a by b with ESMTP id 42;\r\n\tTue, 2 Mar 2021 08:30:00 +0000")
        val expected = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse("Tue, 2 Mar 2021 08:30:00 +0000")
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(expected, MailUtils.getMessageDate(m))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun messageDateWithoutReceivedHeaderIsNow() {
        val before = System.currentTimeMillis()
        val date = MailUtils.getMessageDate(message())
        // Without a Received header the date falls between the time before the call and the time
        // after it.
        assertTrue(date.time >= before && date.time <= System.currentTimeMillis())
    }

    @Test
    fun parsedAddressesKeepNameWithoutQuotes() {
        val parsed = MailUtils.parseAddresses("\"Doe, Jane\" <jane@example.org>, bob@example.org")
        assertEquals(2, parsed.size)
        assertEquals("Doe, Jane", parsed[0].personal)
        assertEquals("jane@example.org", parsed[0].address)
        assertEquals("bob@example.org", parsed[1].address)
        // A bare address gets a personal name equal to the address, compared here in lower case.
        assertEquals("bob@example.org", parsed[1].personal.lowercase(Locale.ROOT))
    }

    @Test
    fun aMessageParsedAgainFillsTheStoredOne() {
        val source = message()
        source.subject = "Minutes"
        source.setText("Hello")
        source.saveChanges()
        val stored = MailMessage()
        val parsed = MailMessageParser.parseMessage(source, true, true, true, null, stored, true, null, null, null)
        // The parser fills and returns the very object passed as stored, not a new one.
        assertSame(stored, parsed)
        assertEquals("Minutes", stored.subject)
    }
}
