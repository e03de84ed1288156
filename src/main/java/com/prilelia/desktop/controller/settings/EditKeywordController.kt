/*
 * Builds and saves the settings form for one keyword. Assigning keyword fills vBoxParameters with
 * a name field, a calendar check row and three search-scope check boxes. It also adds one
 * removable row per stored color, icon or hide action, plus a button that adds more action rows
 * through a choice dialog. Each action row is tracked as a RowStyle in actionRows, and the row's
 * callbacks update that RowStyle's color, iconUrl or hideEvents. onSave copies the form back into
 * the keyword, stores it, deletes all its old actions and recreates one action per remaining row.
 * setProgramSettings must run before keyword is assigned, because the setter reads the bundle and
 * calendarsManager through programSettings.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.RowStyle
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.IconsView
import com.prilelia.desktop.view.RemoveableRow
import com.prilelia.desktop.view.SelectableImageView
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class EditKeywordController : ProgramSettingsAware2, Initializable {
    private val programSettingsHolder = ProgramSettingsHolder()

    private val nameTextField = TextField()
    /**
     * Parsed from keyword.fkCalendars when a keyword is assigned and passed on through
     * EditKeywordSelection(this); onSave writes it back joined with ";", so ids 3 and 7 become a
     * string such as "3;7".
     */
    internal var selectedCalendarIds: MutableSet<Int> = HashSet()

    @FXML
    lateinit var vBoxParameters: VBox

    @FXML
    var keyword: Keyword? = null
        set(keyword) {
            field = keyword

            selectedCalendarIds = PropertyUtils.parseIntegerSet(keyword!!.fkCalendars)

            vBoxParameters.children.clear()

            val sb = FormBuilder(vBoxParameters)

            sb.addLabel(programSettings.bundle.getString("name"))
            nameTextField.text = keyword.name
            sb.addNode(nameTextField, null, 0)

            sb.addNode(Utils.createCalendarCheckRow(
                    programSettings.bundle.getString("calendars"),
                    programSettings.calendarsManager.getVisibleCalendars(false),
                    EditKeywordSelection(this),
                    true), null, 0)


            // The check boxes are created here, so onSave only works after a keyword has been
            // assigned, because it reads these lateinit fields.
            checkBoxTitle = CheckBox(programSettings.bundle.getString("edit_title"))
            checkBoxLocation = CheckBox(programSettings.bundle.getString("edit_location"))
            checkBoxDescription = CheckBox(programSettings.bundle.getString("edit_description"))

            checkBoxTitle.isSelected = keyword.isSearchTitle
            sb.addNode(checkBoxTitle, null, 0)
            checkBoxLocation.isSelected = keyword.isSearchLocation
            sb.addNode(checkBoxLocation, null, 0)
            checkBoxDescription.isSelected = keyword.isSearchDescription
            sb.addNode(checkBoxDescription, null, 0)

            sb.addLabel(programSettings.bundle.getString("actions"))

            // Action rows go into actionsBox through their own FormBuilder, so the add-action
            // button below still sits after the whole action list.
            val hBox = FormBuilder(actionsBox)

            sb.addNode(actionsBox, null, 0)

            val keywordActions = KeywordRegistry.getActionsForKeyword(keyword)
            if (keywordActions != null) {
                for (keywordAction in keywordActions) {
                    // The stored type is used as an ordinal index into the enum values; types
                    // other than these three get no row and are dropped by the next onSave.
                    when (KeywordAction.KEYWORD_ACTION_TYPE.values()[keywordAction.type]) {
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR -> addColorRow(hBox, DialogUtils.toColor(keywordAction.parameteri))
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON -> addIconRow(hBox, keywordAction.parameters)
                        KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE -> addHideEventsRow(hBox)
                        else -> {}
                    }
                }
            }

            // The handler closes over hBox, so rows added later also land inside actionsBox.
            sb.addButton(programSettings.bundle.getString("addaction"), { actionEvent ->
                showAddActionMenu(this, hBox, actionEvent)
            })
        }

    private lateinit var checkBoxTitle: CheckBox
    private lateinit var checkBoxLocation: CheckBox
    private lateinit var checkBoxDescription: CheckBox

    private val actionsBox = VBox()

    /**
     * Rows the user removes stay in this list; onSave skips them by checking isDeleted on the
     * stored row.
     */
    private val actionRows: MutableList<RowStyle> = ArrayList()

    private fun addHideEventsRow(formBuilder: FormBuilder) {
        val row = RemoveableRow<Node>(Label(programSettings.bundle.getString("hideevents")))
        formBuilder.addNode(row, null, 0)
        actionRows.add(RowStyle(row = row, hideEvents = true))
    }

    private fun addIconRow(formBuilder: FormBuilder, iconUrl: String?) {
        val rowStyle = RowStyle()
        rowStyle.iconUrl = iconUrl
        // The callback captures this rowStyle, so picking an image changes only this row's
        // iconUrl.
        val row = RemoveableRow<Node>(IconsView({ imageViewIcon: SelectableImageView, image: CachedWeblinkImage?, iconImageViews: List<SelectableImageView> ->
            selectIconImage(rowStyle, imageViewIcon, image, iconImageViews)
        }, iconUrl))

        formBuilder.addNode(row, null, 0)
        rowStyle.row = row
        actionRows.add(rowStyle)
    }

    /**
     * Deselects every icon in the row, then selects the clicked one. A null image clears iconUrl,
     * which leaves the row with no value, so onSave stores no action for it.
     */
    private fun selectIconImage(rowStyle: RowStyle, imageViewIcon: SelectableImageView, image: CachedWeblinkImage?, iconImageViews: List<SelectableImageView>) {
        for (iconImageView in iconImageViews) {
            iconImageView.isSelected = false
        }

        imageViewIcon.isSelected = true

        if (image == null) {
            rowStyle.iconUrl = null
        } else {
            rowStyle.iconUrl = image.url
        }

    }

    private fun addColorRow(formBuilder: FormBuilder, color: Color) {
        val rowStyle = RowStyle(color = color)
        // The chooser callback overwrites rowStyle.color each time a new color is picked.
        val row = RemoveableRow(Utils.createColorChooserRow(programSettings.bundle.getString("setcolor"), rowStyle.color) { color1: Color ->
            rowStyle.color = color1
        })
        formBuilder.addNode(row, null, 0)
        rowStyle.row = row
        actionRows.add(rowStyle)
    }


    override fun initialize(location: URL?, resources: ResourceBundle?) {

    }

    companion object {

        /**
         * The indexes follow the order of labels passed to the choice dialog: 0 adds a red color
         * row, 1 an icon row with no icon, 2 a hide row, and any other index adds nothing.
         */
        private fun onActionTypeSelected(editKeywordController: EditKeywordController, sb: FormBuilder, type: Int) {
            when (type) {
                0 -> editKeywordController.addColorRow(sb, Color.RED)
                1 -> editKeywordController.addIconRow(sb, null)
                2 -> editKeywordController.addHideEventsRow(sb)
            }
        }

        private fun showAddActionMenu(editKeywordController: EditKeywordController, sb: FormBuilder, actionEvent: ActionEvent) {
            DialogUtils.showChoiceDialog({ whichButton: Int -> onActionTypeSelected(editKeywordController, sb, whichButton) }, editKeywordController.programSettings.bundle.getString("setcolor"), editKeywordController.programSettings.bundle.getString("seticon"), editKeywordController.programSettings.bundle.getString("hideevents"))
        }
    }

    /**
     * A pk of 0 marks a keyword not yet stored, so it is added instead of updated.
     */
    fun onSave() {
        val keyword = this.keyword!!
        keyword.name = nameTextField.text
        keyword.fkCalendars = selectedCalendarIds.joinToString(";")

        keyword.isSearchTitle = checkBoxTitle.isSelected
        keyword.isSearchLocation = checkBoxLocation.isSelected
        keyword.isSearchDescription = checkBoxDescription.isSelected
        if (keyword.pk != 0) {
            KeywordRegistry.saveKeyword(keyword)
        } else {
            KeywordRegistry.addKeyword(keyword)
        }

        // Delete old actions. We simply delete them and re-create them all, even if there are only slight changes to them.
        val oldKeywordActions = KeywordRegistry.getActionsForKeyword(keyword)
        if (oldKeywordActions != null) {
            // Iterate over a copy, as the registry's action lists are modified in the loop.
            val copyList = ArrayList(oldKeywordActions)
            for (oldKeywordAction in copyList) {
                // Each old action is removed from the registry's map under its fkKeyword and then
                // deleted from the database, so the cache and the stored rows stay in step.
                KeywordRegistry.getKeywordActionMap().get(oldKeywordAction.fkKeyword)?.remove(oldKeywordAction)
                DatabaseAccess.getInstance().delete(oldKeywordAction)
            }
        }

        // Save new actions.
        for (rowStyle in actionRows) {
            val row = rowStyle.row
            // A RowStyle with no row yet, or a row the user removed, produces no action.
            val deleted = (row == null || row.isDeleted)
            if (!deleted) {
                val keywordAction = KeywordAction()
                keywordAction.type = -1
                // The pk is read after the keyword was saved or added above.
                keywordAction.fkKeyword = keyword.pk
                // Color wins over icon, and icon wins over hide. For example, a color row saves
                // type KA_COLOR with parameteri set to colorToInt of its color.
                if (rowStyle.color != null) {
                    keywordAction.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal
                    keywordAction.parameteri = DialogUtils.colorToInt(rowStyle.color)
                } else if (rowStyle.iconUrl != null) {
                    keywordAction.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON.ordinal
                    keywordAction.parameters = rowStyle.iconUrl
                } else if (rowStyle.hideEvents != null) {
                    keywordAction.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_HIDE.ordinal
                }
                // A type still at -1 means the row carried no value, such as an icon row with
                // nothing selected, so nothing is saved for it.
                if (keywordAction.type != -1) {
                    DatabaseAccess.getInstance().save(keywordAction)
                    // Add the new action to the keyword action map:
                    KeywordRegistry.getKeywordActionMap().put(keywordAction.fkKeyword, keywordAction)
                }
            }

        }

        // Closes the window that holds the form, then refreshAll runs on the actions manager.
        vBoxParameters.scene.window.hide()
        programSettings.actionsManager.refreshAll()
    }

    val programSettings: ViewContext
        get() { return programSettingsHolder.programSettings }

    override fun setProgramSettings(programSettings: ViewContext) { this.programSettingsHolder.programSettings = programSettings }
}
