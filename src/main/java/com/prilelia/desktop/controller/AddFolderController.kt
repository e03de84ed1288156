/*
 * Backs the dialog that creates or renames a mail folder. The caller sets program settings and,
 * after FXML injection, either parentLabel or editedLabel, since both setters touch injected
 * controls and the bundle. mailAccount must be set before adding. onAddFolder renames when
 * editedLabel is set, otherwise adds a folder, and then closes the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import java.net.URL
import java.util.ResourceBundle

class AddFolderController: ProgramSettingsAware2, Initializable {
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var tfName : TextField

    @FXML
    lateinit var buttonAddFolder: Button

    @FXML
    lateinit var vBoxEntries : VBox

    /**
     * Each non-null assignment inserts one more caption at the top of vBoxEntries.
     */
    var parentLabel : MailLabel? = null
        set(value) {
            field = value
            if (value != null) {
                vBoxEntries.children.add(0,
                    Label(
                        StringFormatter.format(getProgramSettings().bundle.getString("newfolderbelow"), value.name)
                    )
                )
            }
        }

    lateinit var mailAccount: MailAccount

    /**
     * A null value throws; a non-null one fills the name field, relabels the button and appends
     * the folder type.
     */
    var editedLabel : MailLabel? = null
        set(value) {
            field = value
            tfName.setText(value!!.name)
            buttonAddFolder.text = getProgramSettings().bundle.getString("savefolder")
            field?.let { label ->
                vBoxEntries.children.add(Label(getProgramSettings().bundle.getString("foldertype") + " " + label.attributes))
            }
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {

    }

    fun onCancel() {
        closeWindow()
    }

    /**
     * Hides whichever window hosts the name field.
     */
    private fun closeWindow() {
        tfName.scene.window.hide()
    }

    fun onAddFolder() {
        var name = tfName.text
        if (editedLabel != null) {
            MailManager.renameLabel(editedLabel!!, name)
        } else {
            // A parent named Inbox with separator / and input Work gives Inbox/Work.
            parentLabel?.let { parentLabel ->
                name = "${parentLabel.name}${parentLabel.pathSeparator}${name}"
            }

            // Only adding is caught and logged; an exception from renameLabel skips closeWindow.
            try {
                MailManager.addFolder(name, mailAccount)
            } catch (e: Exception) {
                DialogUtils.logError("Mail Add Folder", e)
            }
        }
        closeWindow()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        settingsHolder.programSettings = programSettings
    }

    fun getProgramSettings(): ViewContext {
        return settingsHolder.programSettings
    }

}
