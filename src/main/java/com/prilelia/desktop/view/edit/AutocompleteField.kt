/*
 * Adds history-based suggestions to a text field and can move the field into a row that holds
 * extra controls. wrapInPlace builds that row, puts it where the node was, and reuses a row it
 * made earlier.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.persistency.PropertyUtils
import java.util.ResourceBundle
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import org.controlsfx.control.textfield.TextFields

/**
 * Suggests entries of the history list "history" + historyKind (PropertyUtils.addToHistory fills
 * it when events are saved) while text is typed into the field. container is the row that holds
 * the field; it takes the field's place in its parent when it is first asked for.
 */
class AutocompleteField(val textField: TextField, private val historyKind: Int, private val bundle: ResourceBundle) {

    val container: HBox by lazy { wrapInPlace(textField) }

    init {
        TextFields.bindAutoCompletion(textField) { request ->
            val typed = request.userText?.trim() ?: ""
            // Blank input gives no suggestions. Otherwise the result is up to ten history entries
            // that contain the text, ignoring case, leaving out an entry exactly equal to it.
            if (typed.isEmpty()) {
                emptyList()
            } else {
                PropertyUtils.getStringListProperty("history$historyKind", "")
                        .filter { it.contains(typed, ignoreCase = true) && it != typed }
                        .take(10)
            }
        }
    }
}

typealias TextFieldAutoComplete = AutocompleteField

/**
 * Puts the node into a new row together with the other nodes; the row takes the node's place in
 * its parent.
 */
internal fun wrapInPlace(node: Node, vararg others: Node): HBox {
    (node.parent as? HBox)?.let { row ->
        if (row.properties["wrapInPlace"] == true) {
            // A node already sitting in a row made here just gets the extra nodes appended, so
            // calling this again for the same node does not nest rows.
            row.children.addAll(others)
            return row
        }
    }
    val parent = node.parent as? Pane
    val index = parent?.children?.indexOf(node) ?: -1
    val row = HBox(5.0)
    row.alignment = Pos.CENTER_LEFT
    row.properties["wrapInPlace"] = true
    // Without a Pane parent the row is placed nowhere, and the caller must add it.
    if (parent != null && index >= 0) {
        // The row replaces the node before the node moves in; the other way round, moving the node
        // would first remove it from the parent and the stored index would be off.
        parent.children[index] = row
    }
    HBox.setHgrow(node, Priority.ALWAYS)
    row.children.add(node)
    row.children.addAll(others)
    return row
}
