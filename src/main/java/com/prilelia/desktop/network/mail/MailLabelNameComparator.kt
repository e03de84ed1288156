/*
 * Orders mail labels alphabetically by lowercased name, so case never affects ordering.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import java.util.Comparator

class MailLabelNameComparator : Comparator<MailLabel> {
    override fun compare(a: MailLabel, b: MailLabel): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
