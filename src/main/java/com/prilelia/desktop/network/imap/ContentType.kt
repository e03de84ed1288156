package com.prilelia.desktop.network.imap

/** The type of content of a parsed email. */
enum class ContentType {
    MAIL,
    CALENDAR_INVITATION
}
