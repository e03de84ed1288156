/*
 * A tree value that pairs a mail Part with a display label; a null label shows as empty text.
 */
package com.prilelia.desktop.foundation

import javax.mail.Part

/**
 * A part of a mail in the mail structure tree, shown with its label.
 */
class MailPartNode(val label: String?, val part: Part) {
    override fun toString(): String = label ?: ""
}
