/*
 * Opens the edit-keyword dialog for the keyword currently selected in a KeywordsController's list
 * when that list is double-clicked.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * A double click handler for a keyword.
 */
class KeywordDoubleClickHandler(private var controller: KeywordsController) : EventHandler<MouseEvent> {

    override fun handle(mouseEvent: MouseEvent?) {
        // Single clicks, a null event and clicks with nothing selected do nothing.
        if (mouseEvent?.clickCount == 2 && controller.listViewKeywords.selectionModel.selectedItem != null) {
            // The init lambda hands the selected keyword to the dialog's EditKeywordController,
            // and the dialog is owned by the list's window.
            DialogUtils.openDialog(controller.programSettings.resourceBundle.getString("keyword")
                    , "/com/prilelia/desktop/controller/editkeyword.fxml"
                    , controller.programSettings
                    , { editController: EditKeywordController ->
                        editController.keyword = controller.listViewKeywords.selectionModel.selectedItem
                      }
                    , false
                    , controller.listViewKeywords.scene.window
            )
        }
    }
}
