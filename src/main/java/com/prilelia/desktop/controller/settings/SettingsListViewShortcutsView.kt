/*
 * Shows the shared shortcut list from ShortcutCache in a two-column table and lets the user add,
 * edit, delete and import shortcuts. The table's items come from ShortcutCache.getShortcuts(), and
 * a change listener on that list redraws the table. Changes go either through the ShortcutEditor
 * dialog or straight to ShortcutCache.saveShortcut and deleteShortcut. An import starts with a
 * choice dialog whose index is handed to runImportAction on a later FX pass; that method opens a
 * file chooser and saves each parsed entry one at a time. setProgramSettings must be called before
 * any handler that reads the resource bundle.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ShortcutCache
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.File
import java.io.FileReader
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.ListChangeListener
import javafx.collections.WeakListChangeListener
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.input.MouseEvent
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.SelectionMode
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.stage.FileChooser
import org.apache.commons.configuration2.plist.XMLPropertyListConfiguration
import org.apache.commons.csv.CSVFormat

class SettingsListViewShortcutsView : ProgramSettingsAware2, Initializable {
    @FXML
    lateinit var tableShortcuts: TableView<Shortcut>

    @FXML
    lateinit var buttonDeleteShortcut: Button

    @FXML
    lateinit var tableColumnSearch: TableColumn<Shortcut, String>

    @FXML
    lateinit var tableColumnReplace: TableColumn<Shortcut, String>

    /**
     * This is a field so that the WeakListChangeListener added in initialize stays reachable for
     * as long as this controller lives; a lambda created inline could be collected and the
     * refreshes would stop.
     */
    private val shortcutsListener = ListChangeListener<Shortcut> { change -> this.refreshTableOnChange(change) }
    private val programSettingsHolder: ProgramSettingsHolder = ProgramSettingsHolder()

    val programSettings: ViewContext
        get() = programSettingsHolder.programSettings

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.setProgramSettings(programSettings)
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     * @param location The location used to resolve relative paths for the root object.
     * @param resources The resources used to localize the root object.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        tableShortcuts.items = ShortcutCache.getShortcuts()
        // Multiple selection lets deleteSelectedShortcuts remove several rows in one confirmation.
        tableShortcuts.selectionModel.selectionMode = SelectionMode.MULTIPLE
        // refresh() is needed because the cell values are fixed snapshots (see searchCellValue)
        // and do not follow edits to a Shortcut's fields.
        ShortcutCache.getShortcuts().addListener(WeakListChangeListener(shortcutsListener))

        tableColumnSearch.setCellValueFactory { param -> searchCellValue(param) }
        tableColumnReplace.setCellValueFactory { param -> replacementCellValue(param) }

        // With no selection newValue is null, which disables the delete button.
        tableShortcuts.selectionModel.selectedItemProperty()
            .addListener(ChangeListener<Shortcut?> { observable, oldValue, newValue ->
                this.updateDeleteButtonState(
                    observable,
                    oldValue,
                    newValue
                )
            })
        tableShortcuts.setOnMouseClicked(ShortcutDoubleClickHandler<MouseEvent>(this))
    }

    fun onAddShortcut(actionEvent: ActionEvent?) {
        DialogUtils.openDialog(
            programSettings.bundle.getString("shortcut"),
            "/com/prilelia/desktop/controller/settings/shortcuteditor.fxml",
            programSettings, { controller: ShortcutEditor -> initEditorWithNewShortcut(controller) }, true
        )
    }

    fun onDeleteShortcut(actionEvent: ActionEvent?) {
        // The callback gets the button that was pressed, and deleteSelectedShortcuts acts only on
        // OK.
        DialogUtils.showConfirmDialog(programSettings,
            { buttonType: ButtonType? -> deleteSelectedShortcuts(this, buttonType) },
            null, tableShortcuts.scene.window
        )
    }

    /**
     * Opens the shortcut editor for the given shortcut, if there is one.
     */
    internal fun onEditShortcut(shortcut: Shortcut?) {
        // A null shortcut (for example, a click on an empty area) opens no dialog, which is what
        // lets initEditorWithShortcut assert non-null.
        if (shortcut != null) {
            DialogUtils.openDialog(
                programSettings.bundle.getString("shortcut"),
                "/com/prilelia/desktop/controller/settings/shortcuteditor.fxml",
                programSettings, { controller: ShortcutEditor -> initEditorWithShortcut(shortcut, controller) }, true
            )
        }
    }

    private fun refreshTableOnChange(change: ListChangeListener.Change<*>?) {
        tableShortcuts.refresh()
    }

    /**
     * Each call builds a new property holding the value at that moment, so later edits show only
     * after tableShortcuts.refresh().
     */
    private fun searchCellValue(param: TableColumn.CellDataFeatures<Shortcut, String>): ObservableValue<String> {
        // A null row value gives an empty cell instead of failing.
        val searchString = param.value?.search ?: ""
        return SimpleObjectProperty<String>(searchString)
    }

    private fun replacementCellValue(param: TableColumn.CellDataFeatures<Shortcut, String>): ObservableValue<String> {
        val replacementString = param.value?.replacement ?: ""
        return SimpleObjectProperty<String>(replacementString)
    }

    private fun updateDeleteButtonState(
        observable: ObservableValue<out Shortcut?>?,
        oldValue: Shortcut?,
        newValue: Shortcut?
    ) {
        buttonDeleteShortcut.isDisable = newValue == null
    }

    fun onImportShortcuts(actionEvent: ActionEvent?) {
        // The order of the labels sets the indices that runImportAction handles: "TextExpander" is
        // 0 and "CSV" is 1. Reordering them here means changing the when branches too.
        DialogUtils.showChoiceDialog({ index -> dispatchImportAction(this, index) }, "TextExpander", "CSV")
    }

    private fun importCsvFromChooser() {
        val fileChooserHelper = FileChooserHelper()
        // The TextExpander branch in runImportAction uses the same initialDirKey.
        fileChooserHelper.initialDirKey = "emailimpshortcuts"
        fileChooserHelper.setTitle(programSettings.bundle.getString("import"))
        fileChooserHelper.fileChooser.extensionFilters.add(
            FileChooser.ExtensionFilter(
                programSettings.bundle.getString("csvfile") + " (*.csv)",
                "*.csv"
            )
        )
        // A null result (the chooser was cancelled) imports nothing; otherwise the chosen files
        // are imported one after another.
        fileChooserHelper.showOpenMultipleDialog(tableShortcuts.scene.window)
            ?.forEach { file: File -> importCsvFile(file) }
    }

    companion object {
        private fun importPlistFile(file: File) {
            val fileReader = FileReader(file)
            val configuration = XMLPropertyListConfiguration()
            configuration.read(fileReader)
            // Expects an array under "snippetPlists"; each entry gives "abbreviation" as the
            // search text and "plainText" as the replacement.
            val snippetConfigs: Array<XMLPropertyListConfiguration> =
                configuration.getArray(XMLPropertyListConfiguration::class.java, "snippetPlists") as Array<XMLPropertyListConfiguration>
            for (c in snippetConfigs) {
                val shortcut = Shortcut()
                shortcut.search = c.getString("abbreviation")
                shortcut.replacement = c.getString("plainText")
                // Each entry is saved on its own, so if a later entry fails, the earlier ones are
                // already in the cache.
                ShortcutCache.saveShortcut(shortcut)
            }
        }

        private fun importCsvFile(file: File) {
            val reader = FileReader(file)
            // DEFAULT means comma-separated with double-quote quoting and no header handling, so a
            // header line is imported as a shortcut. For example, the line btw,"by the way" gives
            // search "btw" and replacement "by the way".
            val csvFormat = CSVFormat.DEFAULT
            val records = csvFormat.parse(reader)
            for (record in records) {
                val shortcut = Shortcut()
                shortcut.search = record[0]
                // A record with only one field fails here; any columns after the second are
                // ignored.
                shortcut.replacement = record[1]
                ShortcutCache.saveShortcut(shortcut)
            }
        }

        private fun initEditorWithShortcut(shortcut: Shortcut?, controller: ShortcutEditor) {
            // onEditShortcut opens the dialog only for a non-null shortcut, so this assertion
            // holds for that path.
            controller.setShortcut(shortcut!!)
        }

        private fun initEditorWithNewShortcut(controller: ShortcutEditor) {
            val shortcut = Shortcut()
            // The editor gets a new, empty Shortcut rather than an existing one.
            controller.setShortcut(shortcut)
        }

        private fun deleteSelectedShortcuts(self: SettingsListViewShortcutsView, buttonType: ButtonType?) {
            // A Cancel button or a null result (dialog closed) deletes nothing.
            if (buttonType == ButtonType.OK) {
                // The selection is copied first because deleting from the cache can change the
                // live selectedItems list while the loop runs.
                val selectedShortcuts = self.tableShortcuts.selectionModel.selectedItems.toList()
                for (s in selectedShortcuts) {
                    ShortcutCache.deleteShortcut(s)
                }
            }
        }

        private fun runImportAction(index: Int, self: SettingsListViewShortcutsView) {
            when (index) {
                0 -> {
                    // TextExpander
                    val fileChooserHelper = FileChooserHelper()
                    // This key matches the one used in importCsvFromChooser.
                    fileChooserHelper.initialDirKey = "emailimpshortcuts"
                    fileChooserHelper.setTitle(self.programSettings.bundle.getString("import"))
                    fileChooserHelper.fileChooser.extensionFilters.add(
                        FileChooser.ExtensionFilter(
                            self.programSettings.bundle.getString("xmlfile") + " (*.xml)",
                            "*.xml"
                        )
                    )
                    // A cancelled chooser returns null, and then no file is read.
                    fileChooserHelper.showOpenMultipleDialog(self.tableShortcuts.scene.window)
                        ?.forEach { file: File ->
                            importPlistFile(file)
                        }
                }

                1 -> {
                    // CSV
                    self.importCsvFromChooser()
                }

                else -> {}
            }
        }

        private fun dispatchImportAction(self: SettingsListViewShortcutsView, index: Int) {
            // runLater opens the file chooser on a later FX pass instead of inside the choice
            // dialog's callback.
            javafx.application.Platform.runLater { runImportAction(index, self) }
        }
    }
}
