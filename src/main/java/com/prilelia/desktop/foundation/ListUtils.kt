/*
 * Serves two separate roles. It is an FXML controller whose Save and Cancel handlers close the
 * dialog that holds textArea, with Save first passing the text to onSave. It also provides the
 * static updateList helper.
 */
package com.prilelia.desktop.foundation

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.TextArea
import java.util.function.Consumer

/**
 * The controller of the text editor dialog (icstexteditor.fxml): Save hands the text to onSave.
 * Also the list helpers.
 */
class ListUtils {

    @FXML
    lateinit var textArea: TextArea

    /**
     * When this is null, Save just closes the dialog.
     */
    @JvmField
    var onSave: Consumer<String>? = null

    @FXML
    fun onSave(event: ActionEvent?) {
        onSave?.accept(textArea.text)
        DialogUtils.closeDialog(textArea)
    }

    @FXML
    fun onCancel(event: ActionEvent?) = DialogUtils.closeDialog(textArea)

    companion object {
        /** Makes the list hold the items in their order, changing it only when they differ. */
        @JvmStatic
        fun <T> updateList(list: MutableList<T>, items: List<T>) {
            // If the contents are equal by List.equals, the list is left untouched, so an
            // ObservableList fires no change.
            if (list == items) return
            // setAll fires a single replace change, where clear followed by addAll would fire two.
            if (list is javafx.collections.ObservableList<T>) list.setAll(items) else {
                list.clear()
                list.addAll(items)
            }
        }
    }
}
