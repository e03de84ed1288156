/*
 * Shows a TemplatesTree tree filling the module and acts on its input. A double click on a
 * template calls createEvent(). The context menu adds a folder under the selected folder, edits a
 * template in a dialog, or deletes the selected entry. refresh() refills the tree from
 * TemplatesManager; it runs after drag-and-drop moves and whenever the manager's templates list
 * changes, through a listener that leaveView() must remove.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.desktop.controller.EditTemplateEventController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.TemplateFolder
import com.prilelia.desktop.model.db.TemplateOrder
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.collections.ListChangeListener
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.TextInputDialog
import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.layout.AnchorPane

/**
 * The templates module: the template folders and templates as a tree. A double click on a
 * template creates an event from it; the context menu adds folders, edits and deletes entries;
 * entries are reordered by drag and drop.
 */
class TemplatesTreeViewController(context: ViewContext, settings: BaseSettings?) : ModuleBasePane(context, settings) {

    /**
     * Passing refresh makes the tree reorderable; moves call it to redraw.
     */
    private val tree: TreeView<TemplateOrder?> = TemplatesTree.tree { refresh() }
    /**
     * Kept in a field so that leaveView() can remove the same listener instance.
     */
    private val templatesListener = ListChangeListener<TemplateEvent> { refresh() }

    init {
        AnchorPane.setTopAnchor(tree, 0.0)
        AnchorPane.setBottomAnchor(tree, 0.0)
        AnchorPane.setLeftAnchor(tree, 0.0)
        AnchorPane.setRightAnchor(tree, 0.0)
        children.add(tree)
        tree.setOnMouseClicked {
            // Folders and empty selections give null here and are ignored.
            val template = tree.selectionModel.selectedItem?.value as? TemplateEvent
            if (it.clickCount == 2 && template != null) {
                createEvent(template)
            }
        }
        val bundle = context.bundle
        val newFolder = MenuItem(bundle.getString("newfolder"))
        newFolder.setOnAction { addFolder() }
        val edit = MenuItem(bundle.getString("edit"))
        // Only templates can be edited; with a folder selected the item does nothing.
        edit.setOnAction { (tree.selectionModel.selectedItem?.value as? TemplateEvent)?.let { editTemplate(it) } }
        val delete = MenuItem(bundle.getString("delete"))
        delete.setOnAction { tree.selectionModel.selectedItem?.value?.let { TemplatesTree.delete(it) } }
        tree.contextMenu = ContextMenu(newFolder, edit, delete)
        TemplatesManager.getInstance().templates.addListener(templatesListener)
    }

    override fun getXMLFilename(): String? = null

    override fun getSettingsString(): String? = null

    override fun getNodeName(context: ViewContext): String = context.bundle.getString("templates")

    fun refresh() {
        // Rebuilds every item from the top level, and folders come back expanded.
        TemplatesTree.fill(tree.root, null)
    }

    /**
     * Opens the editor with a new event made from the template, starting at the next full hour of
     * the selected day.
     */
    fun createEvent(template: TemplateEvent) {
        val calendarData = programSettings.settings
        // Falls back to today when no day is selected.
        val day = programSettings.actionsManager.selectedDayProperty().get() ?: calendarData.getToday()
        val event = Event()
        event.startTime = calendarData.toDefaultTime(calendarData.getDayStart(day))
        // One hour later: 60 * 60 * 1000 = 3,600,000 ms, computed as a long.
        event.endTime = Date(event.startTime!!.time + 60 * 60 * 1000L)
        event.setFkCalendar(calendarData.getDefaultCalendar().pk)
        // The start, end and calendar are set first, and the template's data is written into the
        // event afterwards.
        template.writeDataIntoEvent(event, false, calendarData)
        programSettings.actionsManager.createEvent(event, null)
    }

    private fun addFolder() {
        val dialog = TextInputDialog()
        dialog.headerText = programSettings.bundle.getString("newfolder")
        // The dialog is owned by this pane's window, or has no owner while the pane is not in a
        // scene.
        dialog.initOwner(scene?.window)
        val name = dialog.showAndWait().orElse(null)
        // Cancel yields null and, like a blank name, adds nothing.
        if (name.isNullOrBlank()) {
            return
        }
        val folder = TemplateFolder()
        folder.name = name
        val selected = tree.selectionModel.selectedItem?.value
        // A selected template, or no selection, passes null as the parent.
        val parent = selected as? TemplateFolder
        TemplatesManager.getInstance().saveFolder(parent, folder)
        refresh()
    }

    private fun editTemplate(template: TemplateEvent) {
        DialogUtils.openDialog(programSettings.bundle.getString("edit"), "/com/prilelia/desktop/controller/edittemplateevent.fxml",
                programSettings, { controller: EditTemplateEventController -> controller.setTemplateEvent(template) }, false)
    }

    fun leaveView() {
        // The templates list belongs to the shared TemplatesManager; without this removal, the
        // list keeps calling refresh() on this pane after the pane is left.
        TemplatesManager.getInstance().templates.removeListener(templatesListener)
    }
}
