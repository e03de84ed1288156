/*
 * Lists every mail label in MailManager's store using MailLabelCellFactory cells. The list view
 * shares the store's item list, so changes to the labels appear directly, and onClose just hides
 * the window.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListView

class HiddenLabelsController : Initializable {

    @FXML
    lateinit var listViewLabels: ListView<MailLabel>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        this.listViewLabels.items = MailManager.store.labels.items
        this.listViewLabels.cellFactory = MailLabelCellFactory()

    }

    fun onClose(actionEvent: ActionEvent) {
        this.listViewLabels.scene.window.hide()
    }
}
