package com.prilelia.desktop.model.db.mails

/**
 * A list of messages kept in date order.
 */
class MailMessageList(val list: MutableList<MailMessage>)
