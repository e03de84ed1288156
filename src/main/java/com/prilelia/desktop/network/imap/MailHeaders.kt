package com.prilelia.desktop.network.imap

import javax.mail.Message
import org.apache.commons.lang.StringUtils

val bulkHeaderNames = listOf("References",
"In-Reply-To",
"Message-ID",
"Mailing-list",
"List-ID",
"List-Unsubscribe",
"List-Post",
"List-Help",
"List-Archive",
"List-Subscribe",
"X-Priority",
"Auto-Submitted",
"X-Apple-Action",
"Precedence",
"X-Autoreply",
"X-Auto-Reply",
"X-AutoReply",
"X-Auto-Response",
"X-Out-Of-Office",
"X-OOF",
"X-Mailer",
"User-Agent")

/** Returns the first value of the header, cut to [len] characters if [len] is not negative. */
fun Message.getHeaderPrefix(name: String, len: Int = -1): String? {
    // getHeader returns null when the header is absent. Only the first value is used when the
    // header repeats.
    val h: Array<String>? = getHeader(name)
    if (h != null && h.isNotEmpty()) {
        return if (len >= 0) {
            // A length past the end is allowed. For example, "abc" with len 10 gives "abc", and
            // len 0 gives "".
            StringUtils.substring(h[0], 0, len)
        } else h[0]
    }
    return null
}

/** Header lookups for Java-style callers. */
object MailHeaders {
    @JvmStatic
    @JvmOverloads
    fun getHeader(message: Message, name: String, len: Int = -1): String? = message.getHeaderPrefix(name, len)
}
