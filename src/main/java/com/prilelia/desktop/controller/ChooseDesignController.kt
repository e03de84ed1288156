/*
 * Offers the setup's layout choices as radio buttons inside clickable cards. When one is chosen,
 * it replaces the main module's panes with that layout's modules. initialize builds one card per
 * entry of designs and stores each button's list index as its userData, which the selection
 * listener hands to applyDesign. setController must be called before a choice takes effect,
 * because applyDesign returns at once while no controller is set.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.view.modularlayout.ModuleLeaf
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.Initializable
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.FlowPane
import javafx.scene.layout.VBox

/**
 * The layout step of the setup: one card per layout in flowPaneLayouts; choosing one rebuilds the
 * main window's layout from the listed modules (the setup saves it when going on).
 */
class ChooseDesignController : Initializable {

    lateinit var flowPaneLayouts: FlowPane

    private var controller: Controller? = null

    /** The modules of each layout from left to right, with the share of the width (0 = the rest). */
    private val designs = listOf(
        listOf("contactList" to 0f, "calendarList" to 0.25f, "mainCalendarView" to 0f, "detailPane" to 0.35f),
        listOf("calendarList" to 0.25f, "mainCalendarView" to 0f, "detailPane" to 0.35f),
        listOf("calendarList" to 0.25f, "mainCalendarView" to 0f))

    /**
     * Maps module types to resource-bundle keys for the button captions. getValue throws if a
     * design names a type that is not listed here.
     */
    private val titleKeys = mapOf("contactList" to "contacts", "calendarList" to "calendars",
            "mainCalendarView" to "calendarview", "detailPane" to "detailview")

    fun setController(controller: Controller?) {
        this.controller = controller
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        val group = ToggleGroup()
        designs.forEachIndexed { index, modules ->
            val radioButton = RadioButton(modules.joinToString(" | ") { resources!!.getString(titleKeys.getValue(it.first)) })
            radioButton.toggleGroup = group
            radioButton.userData = index
            radioButton.isSelected = index == 0
            flowPaneLayouts.children.add(VBox(10.0, radioButton).apply {
                styleClass.add("theme-card")
                onMouseClicked = RadioButtonSelector(radioButton)
            })
        }
        // The listener is added after the loop, so selecting the first button while building does
        // not call applyDesign. A null new value, meaning no selection, is ignored.
        group.selectedToggleProperty().addListener { _, _, newValue ->
            if (newValue != null) applyDesign(newValue.userData as Int)
        }
    }

    fun applyDesign(index: Int) {
        val modularLayout = controller?.modularLayout ?: return
        // Clearing first makes the chosen layout replace the current panes instead of adding to
        // them.
        modularLayout.mainModule.clear()
        for ((type, weight) in designs[index]) {
            val group = modularLayout.mainModule.addPane(ModuleLeaf<Nothing>(modularLayout, type,
                    modularLayout.viewsRegistry.createView(type, null, ModuleProperties())))
            // A weight of zero keeps the pane's default weight. In the second design, calendarList
            // gets 0.25, detailPane gets 0.35, and mainCalendarView keeps its default.
            if (weight > 0f) group.weight = weight
        }
        modularLayout.showHierarchy(false)
    }
}
