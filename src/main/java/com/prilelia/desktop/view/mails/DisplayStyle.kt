/*
 * Lists the two ways the mail list can show entries: as threads or as single messages.
 */
package com.prilelia.desktop.view.mails

enum class DisplayStyle {
    THREADS,
    MESSAGES
}
