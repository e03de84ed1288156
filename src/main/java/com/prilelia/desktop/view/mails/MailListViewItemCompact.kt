/*
 * Fills the sender, subject and date fields of a mail list entry in a compact layout, using the
 * inherited item and program settings. Each of the three update methods reads the item's seen
 * flag. Unread messages get bold sender and date fonts and a medium-weight subject. Read ones get
 * the default font for sender and date and a light subject font.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.scene.text.Font
import java.util.ResourceBundle

class MailListViewItemCompact : MailListViewItem() {

    override fun updateSender(resourceBundle: ResourceBundle) {
        // When the store reports the sender as known, the recipients are shown instead, prefixed
        // with the localized "to" text and a space.
        if (MailManager.store.isKnownSender(item?.mailFrom)) {
            labelSender.text = StringBuilder().append(resourceBundle.getString("to")).append(
                    " ").append(MailUtils.formatAddressesPlain(item?.mailTo)).toString()
        } else {
            labelSender.text = MailUtils.formatAddressesPlain(item?.mailFrom)
        }
        // Only the font family changes with the seen flag; the label's current font size is kept.
        labelSender.font = Font(if ((item?.seen == true)) Font.getDefault().name
                else MailUtils.getBoldFontName(), labelSender.font.size)
    }

    override fun updateSubject() {
        // Only the size of this text style is used, since the seen flag picks the family. The
        // second argument is the fallback style used when the property is absent.
        val mailSubjectFontStyle = PropertyUtils.getTextStyleProperty(
                "emailsubfont", "16:0:Normal:Roboto")
        val mailSubjectFont = Font(if ((item?.seen == true)) MailUtils.getLightFontName()
                else MailUtils.getMediumFontName(), mailSubjectFontStyle.size)
        stackPaneSubject.children.setAll(DialogUtils.createTextRegion(item?.subject ?: "",
                mailSubjectFont, null, false, false))
        // The subject region is rebuilt on every update, replacing any earlier children of the
        // stack pane.
        DialogUtils.forceWidth(stackPaneSubject)
    }

    override fun updateDateTime() {
        // The internal date is used first, and mailDateAsDate is the fallback when it is null.
        val date = item?.internalDate ?: item?.mailDateAsDate
        if (date != null) {
            val programSettings = this.programSettings
            if (programSettings != null) {
                val calendarData = programSettings.settings
                // Messages from today show only the time, and older ones show date and time. If no
                // program settings are set, the label keeps its previous text.
                if (calendarData.isToday(date)) {
                    val dateTimeFormat = calendarData.timeFormat
                    labelDateTime.text = dateTimeFormat?.format(date)
                } else {
                    labelDateTime.text = calendarData.dateTimeFormat?.format(date)
                }
            }
        } else {
            labelDateTime.text = ""
        }
        labelDateTime.font = Font(if ((item?.seen == true)) Font.getDefault().name
                else MailUtils.getBoldFontName(), labelDateTime.font.size)
    }

}
