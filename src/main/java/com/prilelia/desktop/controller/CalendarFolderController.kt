/*
 * Builds a calendar folder editor in code on BasePaneRows, with a color chooser, name and
 * short-name fields and a save button. The chosen color is kept in the color field until save. On
 * save, the fields' texts and the color are written into the passed folder, stored through the
 * view context's settings, and the window is hidden.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.view.custom.BasePaneRows
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import java.net.URL
import java.util.ResourceBundle

class CalendarFolderController(programSettings: ViewContext, calendarFolder : CalendarFolder) : BasePaneRows(programSettings.bundle), Initializable {
    /**
     * Starts as the folder's color and is replaced by each pick in the chooser.
     */
    private var color: Int

    init {
        color = calendarFolder.color

        val label = programSettings.bundle.getString("color")
        val colorChooser = Utils.createColorChooserRow(label, DialogUtils.toColor(calendarFolder.color),
            { applyColor(this, it) })
        paneRows.addNodeAt(colorChooser, null, 0)

        paneRows.addLabel(programSettings.bundle.getString("name"))
        val tfName = TextField()
        tfName.text = calendarFolder.name
        paneRows.addNodeAt(tfName, null, 0)

        val tfKurzname = TextField()
        tfKurzname.text = calendarFolder.calbarName
        paneRows.addNodeAt(tfKurzname, null, 0)

        val buttonSave = Button(programSettings.bundle.getString("save"))
        // color is read when the button is clicked, so the latest pick is saved.
        buttonSave.onAction = EventHandler {
            saveFolder(calendarFolder, programSettings, buttonSave, tfName, tfKurzname, it, color)
        }

        // Adds 25 pixels of space above the button.
        VBox.setMargin(buttonSave, Insets(25.0, 0.0, 0.0, 0.0))
        paneRows.addNodeAt(buttonSave, null, 0)
    }

    override fun initialize(url: URL, res: ResourceBundle) {

    }

    /**
     * Names the FXML layout resource for this pane.
     */
    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/vboxwithoutscrollpane.fxml"

    }


    companion object {
        private fun applyColor(controller: CalendarFolderController, color: Color) {
            controller.color = DialogUtils.colorToInt(color)
        }

        private fun saveFolder(
            folder: CalendarFolder,
            viewContext: ViewContext,
            button: Button,
            tvName: TextField,
            tfKurzname: TextField,
            event: ActionEvent,
            color: Int
        ) {
            // The folder is changed in place before saving, so if saveCalendarFolder throws, the
            // object keeps the edits and the window stays open.
            folder.name = tvName.text
            folder.calbarName = tfKurzname.text
            folder.color = color
            viewContext.settings.saveCalendarFolder(folder)
            button.scene.window.hide()
        }
    }
}
