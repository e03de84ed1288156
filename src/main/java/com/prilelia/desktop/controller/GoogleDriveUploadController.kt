/*
 * Controller for a view that shows a file's name and formatted size; FXML injects the labels and
 * other nodes, and setParameters fills the two labels, so it must run after injection.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.StringFormatter
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.ToolBar
import javafx.scene.layout.VBox

class GoogleDriveUploadController : Initializable {
    @FXML
    lateinit var toolbar: ToolBar

    @FXML
    lateinit var labelCenter: Label

    @FXML
    lateinit var vBoxText: VBox

    @FXML
    lateinit var labelFilename: Label

    @FXML
    lateinit var labelFilesize: Label

    @FXML
    lateinit var labelShareHint: Label


    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun setParameters(filename: String, filesize: Long) {
        labelFilename.text = filename
        // The raw byte count is shown through StringFormatter.formatFileSize rather than as a
        // plain number.
        labelFilesize.text = StringFormatter.formatFileSize(filesize)
    }

}
