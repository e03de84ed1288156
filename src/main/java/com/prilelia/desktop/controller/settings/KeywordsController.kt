/*
 * Manages the keyword list held in KeywordRegistry. The delete button is bound to the selection,
 * so it is disabled unless a keyword is selected. Deleting removes the keyword from the registry
 * list, its action map, the database and its KeywordAction rows, then refreshes the actions
 * manager. Adding opens the edit-keyword dialog seeded with a new, empty Keyword;
 * setProgramSettings must have been called before either action uses programSettings.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListView

class KeywordsController : ProgramSettingsAware2, Initializable {

    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var listViewKeywords: ListView<Keyword>

    @FXML
    lateinit var buttonDeleteKeyword: Button

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.programSettings = programSettings
    }

    val programSettings: ViewContext
        get() {
            return programSettingsHolder.programSettings
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        this.listViewKeywords.items = KeywordRegistry.keywords
        this.listViewKeywords.cellFactory = KeywordCellFactory()
        // The handler receives this controller so a double click can act on the keyword list.
        this.listViewKeywords.onMouseClicked = KeywordDoubleClickHandler(this)

        // Because the button is disabled on an empty selection, onDeleteKeyword can treat
        // selectedItem as non-null.
        this.buttonDeleteKeyword.disableProperty()
                .bind(Bindings.isEmpty(this.listViewKeywords.selectionModel.selectedItems))
    }

    fun onDeleteKeyword() {
        val keyword: Keyword = this.listViewKeywords.selectionModel.selectedItem
        // In-memory state is cleared before the database rows, so the list updates even though the
        // deletes follow.
        KeywordRegistry.keywords.remove(keyword)
        KeywordRegistry.getKeywordActionMap().removeForKeyword(keyword.pk)
        DatabaseAccess.getInstance().delete(keyword)
        // Removes every KeywordAction whose fkKeyword matches the deleted keyword's pk.
        DatabaseAccess.getInstance().deleteWhere("fkKeyword=?", KeywordAction::class.java, listOf(keyword.pk))
        this.programSettings.actionsManager.refresh()
    }

    fun onAddKeyword() {
        // The title comes from the "keyword" bundle entry, and the callback hands the dialog's
        // controller a fresh Keyword before the dialog is shown, owned by this window.
        DialogUtils.openDialog(
                this.programSettings.bundle.getString("keyword"),
                "/com/prilelia/desktop/controller/editkeyword.fxml",
                this.programSettings,
                { controller: EditKeywordController -> controller.keyword = Keyword() },
                false,
                this.listViewKeywords.scene.window
        )
    }
}
