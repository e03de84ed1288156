/*
 * Renders one mail message per list row by reusing a single entry pane and filling it with the
 * message, its labels and the label chosen in the view's combo box. After the data is set, an
 * active snooze replaces the date text and adds a tooltip. When separate background colors are
 * enabled, the cell gets day-based style classes and a style builder that links them to configured
 * colors. When accounts are colored, a left border in the account's color is added.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.ColorStyleElement
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StyleBuilder
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.geometry.Insets
import javafx.scene.control.ListCell
import javafx.scene.control.Tooltip
import javafx.scene.layout.Pane
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class MessageCell(private val mailListView: MailListView) : ListCell<MailMessage>() {

    init {
        // Keeps the cell 16 pixels narrower than the list, so rows follow the list's width.
        prefWidthProperty().bind(mailListView.listViewMails.widthProperty().subtract(16))
        // Negative infinity is the JavaFX value for using the preferred size, so the cell never
        // grows past the bound width.
        maxWidth = Double.NEGATIVE_INFINITY
    }

    /**
     * Created when background coloring or account colors apply. The account branch adds its border
     * elements to whatever builder is here.
     */
    var styleCssBuilder: StyleBuilder? = null
    /**
     * Pairs the entry controller with the pane that becomes this cell's graphic.
     */
    var panePair: Pair<MailListViewItem, Pane>? = null

    override fun updateItem(item: MailMessage?, empty: Boolean) {
        super.updateItem(item, empty)
        // Clearing the graphic keeps a recycled empty cell from showing an earlier message.
        if (empty || (item == null)) {
            text = ""
            graphic = null
        } else {
            // The item pane is created once and reused for every update of this cell.
            if (panePair == null) {
                panePair = MailListViewItem.createItem(mailListView.programSettings, false)
            }
            panePair!!.first.mailListView = mailListView
            val labels = MailManager.store.labelLinks.getLabels(item)
            // A new, empty MailThread is passed in place of a thread.
            panePair!!.first.setData(item, labels, mailListView.programSettings, MailThread(),
                    item.fkMailAccount, mailListView.comboLabel.selectionModel.selectedItem as MailLabel?,
                    mailListView)
            graphic = panePair!!.second

            /* Snooze */
            val snooze = MailManager.store.snoozes.items.firstOrNull { snooze -> snooze.fkMailMessage == item.pk && snooze.untilDate.after(Date()) }
            // A null tooltip removes any tooltip left from an earlier message in this reused cell.
            tooltip = if (snooze != null) {
                val formattedSnoozeDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(snooze.untilDate)
                // This is written after setData, so it replaces the date text set there.
                panePair!!.first.labelDateTime.text = "◷ " + formattedSnoozeDate
                Tooltip(mailListView.programSettings.bundle.getString("mail_snooze_until") + " " + formattedSnoozeDate)
            } else {
                null
            }

            /* Color mode? */
            if (PropertyUtils.getBooleanProperty("emailsepbgcols", false)) {
                // Seen messages are left uncolored only when the unread-only option is on. For
                // example, a seen message with that option set gives false for all three classes.
                val applySeenCheck = !(item.seen && PropertyUtils.getBooleanProperty("emailcolbgonlyunread", false))
                val calendarData = mailListView.programSettings?.settings
                val internalDate = item.internalDate
                // If settings or the internal date are missing, the day classes are left as they
                // were.
                if (calendarData != null && internalDate != null) {
                    DialogUtils.setStyleClass(applySeenCheck && calendarData.isToday(internalDate), "today", this)
                    DialogUtils.setStyleClass(applySeenCheck && calendarData.isYesterday(internalDate), "yesterday", this)
                    val applyThisClass = if (applySeenCheck) {
                        // Compares the day, month and year two days before the calendar's time
                        // with the message date. For example, if the calendar reads 10 March, any
                        // time on 8 March matches.
                        val calendar = calendarData.createCalendar()
                        calendar.add(Calendar.DAY_OF_MONTH, -2)
                        val twoDaysAgo1 = calendar.get(Calendar.DAY_OF_MONTH)
                        val twoDaysAgo2 = calendar.get(Calendar.MONTH)
                        val twoDaysAgo3 = calendar.get(Calendar.YEAR)
                        calendar.time = internalDate
                        val twoDaysAgo4 = calendar.get(Calendar.DAY_OF_MONTH)
                        val twoDaysAgo5 = calendar.get(Calendar.MONTH)
                        val twoDaysAgo6 = calendar.get(Calendar.YEAR)
                        (twoDaysAgo4 == twoDaysAgo1) && (twoDaysAgo5 == twoDaysAgo2) && (twoDaysAgo6 == twoDaysAgo3)
                    } else {
                        false
                    }
                    DialogUtils.setStyleClass(applyThisClass, "twodaysago", this)
                }
                // Each update replaces the builder with a new one that maps the three day classes
                // to their configured background colors.
                this.styleCssBuilder = StyleBuilder(this)
                        .addElement(ColorStyleElement("maillistview-cell-background-today",
                                PropertyUtils.createColorProperty("emailcolbgtoday", -1)))
                        .addElement(ColorStyleElement("maillistview-cell-background-yesterday",
                                PropertyUtils.createColorProperty("emailcolbgyesterday", -1)))
                        .addElement(ColorStyleElement("maillistview-cell-background-twodaysago",
                                PropertyUtils.createColorProperty("emailcolbgtwodaysago", -1)))
                        .apply()
            }
            // This runs after the background styling, so the account border goes into the same
            // builder when one exists.
            if (MailManager.store.hasColoredAccounts) {
                if (this.styleCssBuilder == null) {
                    this.styleCssBuilder = StyleBuilder(this)
                }
                // The padding is set even when this message's account has no color.
                padding = Insets(3.3, 7.6, 3.3, 3.3)
                val fkMailAccount = item.fkMailAccount
                val account = MailManager.store.accounts.findByPk(fkMailAccount)
                if (account != null) {
                    // Reading the mutable property into a local gives a non-null builder for the
                    // calls below.
                    val builder = styleCssBuilder ?: return
                    val color = account.color
                    if (color != null) {
                        builder.addElement(ColorStyleElement("-fx-border-width", "0 0 0 5"))
                        builder.addElement(ColorStyleElement("-fx-border-color", "#" + DialogUtils.toHexString(color)))
                        builder.apply()
                    }
                }
            }
        }
    }

}
