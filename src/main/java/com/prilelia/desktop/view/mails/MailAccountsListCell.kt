/*
 * Builds one settings row per mail account and returns it as a plain node. The bold name label
 * falls back to the email address when the account has no name. The grey details line joins the
 * non-null address and account type name with " - ", and is empty when both are null. The edit
 * button runs the given callback without any account argument, so the caller has to bind it to the
 * row's account.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * A row of the mail account list in the settings: name, address and kind of the account, in its
 * colour, with a button that edits it.
 */
class MailAccountsListCell(private val programSettings: ViewContext?, private val onEdit: Runnable) {

    fun createMailAccountNode(account: MailAccount): Node {
        val name = Label(account.name ?: account.emailaddress)
        name.style = "-fx-font-weight: bold"
        // 0 is no colour, as a stored account without one reads back.
        account.color?.takeIf { it != 0 }?.let { name.textFill = DialogUtils.toColor(it) }
        val details = Label(listOfNotNull(account.emailaddress, account.accountType?.name).joinToString(" - "))
        details.styleClass.add("mail-meta")
        val texts = VBox(2.0, name, details)
        HBox.setHgrow(texts, Priority.ALWAYS)
        // Without a context or bundle, the button falls back to the literal text "Edit".
        val edit = Button(programSettings?.bundle?.getString("edit") ?: "Edit")
        edit.setOnAction { onEdit.run() }
        val row = HBox(8.0, texts, edit)
        // Centers the texts and the button vertically within the padded row.
        row.alignment = Pos.CENTER_LEFT
        row.padding = Insets(4.0)
        return row
    }
}
