/*
 * Lists a default level plus five numbered levels for emails.
 */
package com.prilelia.desktop.foundation.mails

enum class EmailPriority {
    DEFAULT,
    PRIO_1,
    PRIO_2,
    PRIO_3,
    PRIO_4,
    PRIO_5;
}
