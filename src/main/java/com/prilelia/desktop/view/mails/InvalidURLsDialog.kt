/*
 * Builds a dialog that lists the given URL entries under a localized intro label and offers Cancel
 * plus a localized send-anyway button. The dialog's result is the ButtonType that was pressed.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.VBox

class InvalidURLsDialog(invalidURLs: ArrayList<InvalidURLEntry>, programSettings: ViewContext): Dialog<ButtonType>() {
    init {
        this.dialogPane = FixedButtonOrderDialogPane()
        DialogUtils.styleScene(this.dialogPane.scene)

        val introText = Label(programSettings.resourceBundle.getString("someurlscouldnotbeloaded"))

        val listView = ListView<InvalidURLEntry>(ObservableListWrapper(invalidURLs))
        // Each row is drawn by a new InvalidUrlCell returned from createListCell.
        listView.setCellFactory(this::createListCell)

        dialogPane.content = VBox(5.0, introText, listView)

        dialogPane.prefWidth = 700.0

        dialogPane.buttonTypes.setAll(ButtonType.CANCEL, ButtonType(programSettings.resourceBundle.getString("sendanyway")))

        // With Cancel as the default button, the send-anyway choice needs an explicit click.
        DialogUtils.setDefaultButton(this, ButtonType.CANCEL)
    }

    private fun createListCell(listView: ListView<InvalidURLEntry>): ListCell<InvalidURLEntry> {
        return InvalidUrlCell()
    }

}
