/*
 * Edits a task list in a dialog, or creates one. Setting taskList fills the account combo, the
 * colour picker and the name field, and a pk of 0 switches the dialog into create mode. Choosing
 * an account decides whether the macOS calendar source combo is shown and filled. onCreate writes
 * the form back into the same GTasksList, saves it to the database, and inserts or updates it in
 * the chosen account's task manager. setProgramSettings must run before taskList is assigned,
 * because the setter reads programSettings.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.macos.MacOSCalendarSource
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.macos.MacCalendars
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.TextField

class EditTaskListController: ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var comboBoxAccount: ComboBox<TasksAccount>
    @FXML
    lateinit var comboBoxMacOSSource: ComboBox<MacOSCalendarSource>
    @FXML
    lateinit var colorPickerListColor: ColorPicker
    @FXML
    lateinit var textFieldListName: TextField
    @FXML
    lateinit var buttonCreate: Button

    /**
     * A non-null value fills the whole form and needs the FXML fields injected and the program
     * settings already set; assigning null changes only the field.
     */
    var taskList: GTasksList? = null
        set(value) {
            field = value

            if (value != null) {
                // Accounts list
                val list = programSettings.calendarData.taskManager?.accounts?.items
                comboBoxAccount.items = list
                // If no account matches fkAccount, the first account is chosen; with no accounts
                // at all the selection is null.
                comboBoxAccount.selectionModel.select(programSettings.calendarData.taskManager?.findAccountByPk(value.fkAccount) ?: list?.firstOrNull())
                // From now on each change of account re-runs updateMacOSSourceVisibility, so the
                // source combo follows the selection.
                comboBoxAccount.selectionModel.selectedItemProperty().addListener(this::onAccountSelected)

                colorPickerListColor.value = DialogUtils.toFxColor(value.color)

                textFieldListName.text = value.name

                // A pk of 0 marks a list not yet stored: pk 0 gives "Create" with both combos
                // enabled, while pk 12 gives "Save" with account and source locked.
                val create = value.pk == 0

                buttonCreate.text = if (create) "Create" else "Save"

                comboBoxAccount.isDisable = !create
                comboBoxMacOSSource.isDisable = !create
                updateMacOSSourceVisibility()
            }
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    private fun onAccountSelected(value: ObservableValue<out TasksAccount>, account: TasksAccount?, newAccount: TasksAccount?) {
        updateMacOSSourceVisibility()
    }

    /**
     * The combo is filled only for MACOS accounts, preselecting the calendar whose identifier
     * matches taskList.identifier, else the first one; for any other account it is only hidden and
     * unmanaged, so it takes no layout space.
     */
    private fun updateMacOSSourceVisibility() {
        val account = comboBoxAccount.selectionModel.selectedItem
        val macos = account?.accountType == TasksAccount.TasksAccountType.MACOS
        if (macos) {
            val calendars = MacCalendars.getInstance().calendars
            comboBoxMacOSSource.items = ObservableListWrapper(calendars)
            comboBoxMacOSSource.selectionModel.select(MacCalendars.getInstance().findCalendar(taskList?.identifier) ?:
                calendars.firstOrNull())
        }
        DialogUtils.setVisibleManaged(comboBoxMacOSSource, macos)
    }

    fun onCancel(event: ActionEvent) {
        // Close the window
        comboBoxAccount.scene.window.hide()
    }

    /**
     * Nothing is written unless both a list and an account are selected, but the window closes in
     * every case.
     */
    fun onCreate(event: ActionEvent) {
        if (taskList != null && comboBoxAccount.selectionModel.selectedItem != null) {
            val taskList = taskList!!
            val account = comboBoxAccount.selectionModel.selectedItem
            val create = taskList.pk == 0
            // Account and source are assigned only on create, matching the combos that are
            // disabled when editing; with no selected source the identifier becomes null.
            if (create) {
                taskList.fkAccount = account.pk
                taskList._ekSourceIdentifier = comboBoxMacOSSource.selectionModel.selectedItem?.identifier
            }
            taskList.setName(textFieldListName.text)
            taskList.setColor(DialogUtils.colorToInt(colorPickerListColor.value))

            DatabaseAccess.getInstance().save(taskList)

            // The create flag was taken before the database save, so the pk that existed when the
            // dialog opened chooses between insert and update.
            if (create) {
                account._tasksManager!!.insertTasksList(taskList)
            }
            else {
                account._tasksManager!!.updateTasksList(taskList)
            }

            // Changes are applied before the actions are refreshed, so the refresh sees the new or
            // renamed list.
            programSettings.calendarData.taskManager.applyTaskChanges()

            programSettings.actionsManager.refreshActions()
        }
        comboBoxAccount.scene.window.hide()
    }

    /**
     * Must be called before taskList is set, since both the setter and onCreate read
     * programSettings.
     */
    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettingsHolder.programSettings = programSettings
    }

    val programSettings: ViewContext
        get() = programSettingsHolder.programSettings
}
