/*
 * Builds the day view's node tree in code and stores each key node in a property declared outside
 * this class. Control runs from loadFXML through nested builder extensions. A header row holds the
 * date. Below it, a vertical split pane puts the all-day pane on top and the timed section
 * underneath. The timed section keeps a fixed-columns header above a vertical-only scroll pane,
 * which layers the timed background and event layout over each other.
 */
package com.prilelia.desktop.view.day

import com.prilelia.desktop.model.CallbackCounter
import com.prilelia.desktop.view.NonWeightedSplitPane
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.ResourceBundle
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.ScrollPane
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import tornadofx.anchorpane
import tornadofx.anchorpaneConstraints
import tornadofx.hbox
import tornadofx.hgrow
import tornadofx.plusAssign
import tornadofx.scrollpane
import tornadofx.vbox
import tornadofx.vgrow

/**
 * Day view whose layout is built in code instead of being loaded from FXML.
 */
class EmbeddedDayView(
        bundle: ResourceBundle?,
        layout: ReorderLayout?,
        dayActions: DayActions?,
        schedulerMode: Boolean,
        viewContext: ViewContext?,
        reloadRunningManager: CallbackCounter
) : DayView(
        true,
        bundle,
        layout,
        dayActions,
        schedulerMode,
        viewContext,
        reloadRunningManager) {

    /**
     * Uses setAll rather than add, so a repeated call leaves exactly one root VBox instead of
     * stacking copies.
     */
    override fun loadFXML(bundle: ResourceBundle?) {
        children.setAll(
                vbox {
                    buildHeaderSection()
                } as Node)
    }

    /**
     * The inner VBox becomes listViewAllday, and the scroll pane anchored on all four edges fills
     * this pane. The 10px minimum height keeps the all-day area from shrinking to nothing when the
     * split divider is dragged.
     */
    private fun AnchorPane.buildAllDayPane() {
        anchorPaneAllday = this
        minHeight = 10.0
        style = "-fx-padding: 0px;"
        styleClass += "day-view-allday"
        scrollpane {
            scrollPaneAllday = this
            isFitToWidth = true
            anchorpaneConstraints {
                topAnchor = 0
                rightAnchor = 0
                bottomAnchor = 0
                leftAnchor = 0
            }
            vbox {
                listViewAllday = this
            }
        }
    }

    private fun AnchorPane.buildFixedColsHeader() {
        anchorPaneFixedColsHeader = this
        styleClass += "fixed-cols-header"
    }

    private fun HBox.buildDayHeaderDate() {
        DayHeaderDate().apply {
            dayHeaderDate = this
            hgrow = Priority.ALWAYS
            this@buildDayHeaderDate += this
        }
    }

    /**
     * Both children are anchored to every edge, so they cover the same area. The layout is added
     * after the background, so it paints on top of it.
     */
    private fun AnchorPane.buildTimedArea() {
        hgrow = Priority.ALWAYS
        DayViewTimedBackground().apply {
            dayViewTimedBackground = this
            styleClass += "calendarview"
            styleClass += "day-view-timed-background"
            anchorpaneConstraints {
                topAnchor = 0
                rightAnchor = 0
                bottomAnchor = 0
                leftAnchor = 0
            }
            this@buildTimedArea += this
        }
        DayViewLayout().apply {
            dayViewLayout = this
            anchorpaneConstraints {
                topAnchor = 0
                rightAnchor = 0
                bottomAnchor = 0
                leftAnchor = 0
            }
            this@buildTimedArea += this
        }
    }

    /**
     * fitToWidth together with a disabled horizontal bar makes the content track the viewport
     * width, so this pane only scrolls vertically.
     */
    private fun ScrollPane.buildTimedScroll() {
        scrollPaneTimedEvents = this
        isFitToWidth = true
        hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        style = "-fx-border-width: 0px; -fx-padding: 0px;"
        vgrow = Priority.ALWAYS
        anchorpane {
            buildTimedArea()
        }
    }

    /**
     * The fixed-columns header is a sibling placed before the scroll pane, so it stays in place
     * while the timed events scroll.
     */
    private fun VBox.buildTimedSection() {
        vgrow = Priority.ALWAYS
        anchorpane {
            buildFixedColsHeader()
        }
        scrollpane {
            buildTimedScroll()
        }
    }

    private fun VBox.buildHeaderSection() {
        prefHeight = 400.0
        styleClass += "calendarview"
        styleClass += "dayview"
        // The stylesheet is added only when the resource resolves. A missing file is skipped
        // without error.
        EmbeddedDayView::class.java.getResource("/com/prilelia/desktop/controller/main.css")?.let { stylesheets += it.toExternalForm() }
        anchorpaneConstraints {
            topAnchor = 0
            rightAnchor = 0
            bottomAnchor = 0
            leftAnchor = 0
        }
        hbox {
            buildDayHeaderDate()
        }
        // With a zero preferred height and ALWAYS vertical grow, the split pane takes whatever
        // height is left under the date row. Because the orientation is vertical, the first item
        // (all-day) sits above the second (timed).
        NonWeightedSplitPane().let {
            headerSplitPane = it
            it.orientation = Orientation.VERTICAL
            it.prefHeight = 0.0
            it.style = "-fx-border-width: 0px; -fx-padding: 0px;"
            it.vgrow = Priority.ALWAYS
            it.anchorpane {
                buildAllDayPane()
            }
            it.vbox {
                buildTimedSection()
            }
            this += it
        }
    }
}
