/*
 * Presents a template tree with no drag and drop, in a fixed preferred size; a mouse click or
 * Enter calls choose(), which ignores folders and empty selections.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.TemplateOrder
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.Node
import javafx.scene.control.TreeView
import javafx.scene.input.KeyCode
import javafx.scene.layout.VBox

/**
 * The template chooser of the event editor: a click on a template hands it to the callback and
 * closes the popup it is shown in.
 */
class TemplatesTreeViewSelectController(private val context: ViewContext, private val callback: (TemplateEvent) -> Unit,
                                        private val owner: Node) : VBox() {

    val tree: TreeView<TemplateOrder?> = TemplatesTree.tree(null)

    init {
        prefWidth = 300.0
        prefHeight = 350.0
        children.add(tree)
        setVgrow(tree, javafx.scene.layout.Priority.ALWAYS)
        // Any click counts, including a single click or one on empty space.
        tree.setOnMouseClicked { choose() }
        tree.setOnKeyPressed { if (it.code == KeyCode.ENTER) choose() }
    }

    fun choose() {
        val template = tree.selectionModel.selectedItem?.value as? TemplateEvent ?: return
        // The window is hidden before the callback runs, so the callback works with the popup
        // already closed.
        scene?.window?.hide()
        callback(template)
    }
}
