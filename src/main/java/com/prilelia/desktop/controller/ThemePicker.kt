/*
 * Builds a one-time theme chooser in a flow pane: two cards, each a radio button above a preview
 * image, share a toggle group whose user data is the theme index, 0 classic and 1 modern. The
 * toggle matching the current theme mode is selected before the change listener is attached, so
 * setup never reports a choice; later selections pass the index to the callback. Each preview is a
 * small mock settings screen styled for its theme, laid out off-screen and snapshotted at the
 * screen's scale.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.SceneStyler
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import java.util.ResourceBundle
import javafx.css.PseudoClass
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.SnapshotParameters
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Control
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioButton
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.transform.Transform
import javafx.stage.Screen

class ThemePicker(private val resources: ResourceBundle,
                  private val flowPane: FlowPane,
                  private val onThemeChosen: (Int) -> Unit) {

    /**
     * Set on the first createThemeOptions call, so later calls add no duplicate cards.
     */
    private var initialized = false

    companion object {
        /**
         * Set on a card while its radio button is selected, letting CSS style the chosen card.
         */
        private val chosenPseudoClass: PseudoClass = PseudoClass.getPseudoClass("chosen")
    }

    fun createThemeOptions() {
        if (initialized) {
            return
        }
        initialized = true


        val radioButtonGroup = ToggleGroup()
        val themeOptions = arrayOf(
            createThemeCard(
                radioButtonGroup,
                0,
                resources.getString("themeclassic"),
                false
            ),
            createThemeCard(
                radioButtonGroup,
                1,
                resources.getString("thememodern"),
                true
            ),
        )

        flowPane.children.addAll(themeOptions.toList())

        // Nothing starts selected unless getThemeMode returns a value equal to one card's Int user
        // data.
        radioButtonGroup.toggles.firstOrNull { it.userData == SceneStyler.getThemeMode() }?.isSelected = true
        radioButtonGroup.selectedToggleProperty().addListener { _, _, newValue -> onThemeToggled(newValue) }
    }

    private fun createThemeCard(
        radioButtonGroup: ToggleGroup,
        userData: Int,
        title: String,
        modern: Boolean
    ): VBox {
        val radioButton = RadioButton(title).apply {
            toggleGroup = radioButtonGroup
            this.userData = userData
        }
        return VBox(10.0, radioButton, StackPane(createPreviewImage(modern))).apply {
            styleClass.add("theme-card")
            // Clicking anywhere on the card selects its radio button.
            onMouseClicked = RadioButtonSelector(radioButton)

            // Mirrors selection onto the pseudo class, so it is also cleared when the other card
            // is picked.
            radioButton.selectedProperty().addListener { _, _, newValue ->
                this.pseudoClassStateChanged(chosenPseudoClass, newValue)
            }
        }
    }


    private fun createPreviewImage(modern: Boolean): ImageView {
        // Logical preview size; the snapshot is taken at a multiple of it and shown back at this
        // size.
        val logicalWidth = 360.0
        val logicalHeight = 270.0

        val syncButton = SplitMenuButton(MenuItem(resources.getString("sync"))).apply {
            text = resources.getString("sync")
        }

        val previewViewButtons = HBox().apply {
            id = "hBoxCalendarViewButtons"
            styleClass.add("segmented-button-bar")
        }

        val previewToggleGroup = ToggleGroup()
        val toggles = arrayOf("day", "week", "month").map {
            ToggleButton(resources.getString(it)).apply {
                toggleGroup = previewToggleGroup
            }
        }
        toggles.first().styleClass.add("first")
        toggles.last().styleClass.add("last")
        // Index 1 is the week toggle, shown as selected in the preview.
        toggles[1].isSelected = true

        previewViewButtons.children.addAll(toggles)

        val previewToolBar = HBox(6.0, syncButton, previewViewButtons).apply {
            styleClass.addAll("tool-bar", "toolbar-main")
            alignment = Pos.CENTER_LEFT
        }

        // Falls back to the default locale for the weekday names when the bundle reports none.
        val locale = resources.locale ?: Locale.getDefault()
        val listCellWidth = 140.0
        val defaultstringWeekstart = listOf(
            resources.getString("defaultstring"),
            DayOfWeek.MONDAY.getDisplayName(TextStyle.FULL, locale),
            DayOfWeek.SUNDAY.getDisplayName(TextStyle.FULL, locale)
        )
        val comboBoxWeekstart = ComboBox<String>().apply {
            items.addAll(defaultstringWeekstart)
            value = defaultstringWeekstart[1]
            prefWidth = listCellWidth
        }

        val listViewWeekstart = ListView<String>().apply {
            items.addAll(defaultstringWeekstart)
            selectionModel.select(1)
            // Modern rows of 30 give 30*3+12 = 102 high; classic rows of 24 give 24*3+2 = 74,
            // fitting the three entries.
            fixedCellSize = if (modern) 30.0 else 24.0
            prefWidth = listCellWidth
            prefHeight = fixedCellSize * 3 + (if (modern) 12.0 else 2.0)
        }

        // Shows the list as an always-open copy of the combo popup, padded right and bottom.
        val listCellBox = StackPane(listViewWeekstart).apply {
            styleClass.add("combo-box-popup")
            padding = Insets(0.0, 14.0, 14.0, 0.0)
            maxWidth = 160.0
        }

        val firstDayWeekUI = Label(resources.getString("firstdayweek"))
        val firstDayWeekBox = HBox(
            8.0,
            firstDayWeekUI,
            VBox(2.0, comboBoxWeekstart, listCellBox)
        ).apply {
            alignment = Pos.TOP_LEFT
        }

        firstDayWeekUI.padding = Insets(5.0, 0.0, 0.0, 0.0)

        val checkBoxIsoWeek = CheckBox(resources.getString("isoweek")).apply {
            isSelected = true
        }

        val previewFocusableControls: List<Control> = listOf(
            syncButton,
            comboBoxWeekstart,
            listViewWeekstart,
            checkBoxIsoWeek,
            *toggles.toTypedArray()
        )

        // The preview is display only, so none of these controls joins focus traversal.
        previewFocusableControls.forEach { it.isFocusTraversable = false }

        val previewOptions = VBox(14.0, firstDayWeekBox, checkBoxIsoWeek).apply {
            padding = Insets(14.0, 16.0, 16.0, 16.0)
        }

        val previewRoot = VBox(previewToolBar, previewOptions)

        // applyCss and layout below then resolve styles and sizes before the snapshot is taken.
        SceneStyler.createScene(previewRoot, modern, logicalWidth, logicalHeight)

        previewRoot.applyCss()
        previewRoot.layout()

        val screenDpi = Screen.getPrimary().dpi
        // Screen DPI over 96, clamped to 1–2: 144 DPI gives 1.5, so the 360x270 preview renders at
        // 540x405 pixels; 72 DPI is raised to 1.0.
        val snapshotScale = (screenDpi / 96.0).coerceIn(1.0, 2.0)
        val snapshotParameters = SnapshotParameters().apply {
            transform = Transform.scale(snapshotScale, snapshotScale)
        }
        val snapshotImage = previewRoot.snapshot(
            snapshotParameters,
            WritableImage(
                (logicalWidth * snapshotScale).toInt(),
                (logicalHeight * snapshotScale).toInt()
            )
        )

        return ImageView(snapshotImage).apply {
            // Fitting back to the logical size keeps the card's layout size fixed whatever the
            // scale.
            fitWidth = logicalWidth
            fitHeight = logicalHeight
        }
    }

    private fun onThemeToggled(newValue: Toggle?) {
        // A null toggle arrives when the group's selection is cleared and is ignored.
        if (newValue == null) {
            return
        }
        // The cast holds because createThemeCard stores an Int as each toggle's user data.
        val index = newValue.userData as Int
        onThemeChosen(index)
    }
}
