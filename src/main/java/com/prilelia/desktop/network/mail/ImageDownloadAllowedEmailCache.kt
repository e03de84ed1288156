/*
 * Delegates store operations to the wrapped entity store and answers whether images may be
 * downloaded for an address by matching it against the stored entries.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.persistency.EntityStore
import java.util.logging.Logger
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress

class ImageDownloadAllowedEmailCache(private val mailImageDownloadAllowedEmailsCache: EntityStore<MailImageDownloadAllowedEmail>) : EntityStore<MailImageDownloadAllowedEmail> by mailImageDownloadAllowedEmailsCache {

    /**
     * @param email The email address.
     */
    fun isImageDownloadAllowed(email: String?): Boolean {
        if (email == null) {
            return false
        }

        var parsedEmail = email
        try {
            // Reduces the input to its bare address, so "Name <a@b>" becomes "a@b"; if parsing
            // fails, the raw input is kept and a warning is logged.
            parsedEmail = InternetAddress(email).address
        } catch (e: AddressException) {
            Logger.getGlobal().warning(e.localizedMessage)
        }

        // A match on either the raw or the parsed form counts, so entries stored in either form
        // are found.
        return mailImageDownloadAllowedEmailsCache.items.any { item -> item.email == email || item.email == parsedEmail }
    }


}
