/*
 * Holds the controls of an attachment list cell, which FXMLLoader injects through the @FXML
 * fields; each one stays null until loading.
 */
package com.prilelia.desktop.view.mails

import javafx.fxml.FXML
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.StackPane

class MailAttachmentCellControls {
	@FXML
	var labelName: Label? = null

	@FXML
	var labelSize: Label? = null

	@FXML
	var stackPaneImage: StackPane? = null

	@FXML
	var imageAttachmentIcon: ImageView? = null
}
