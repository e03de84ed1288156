/*
 * Builds a vertical, pannable paging list of week rows whose shared startDate moves by 7 days per
 * step. Each row gets its own copy of the current start date. The reorder layout made in
 * createHBox changes startDate before it shifts rows, and it resets a moved row's week from its
 * position. Construction sets up the views, then two chained runLater calls apply the start date
 * and recenter once the constructor has returned.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.PagingViewsView
import com.prilelia.desktop.view.ReorderIndividualSizesLayout
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.Region

class WeekBoxesVerticalViewsView(val programSettings: ViewContext, viewCount: Int, additionalViews: Int, weekViewStartDate: ObjectProperty<Date>)
    : PagingViewsView(programSettings.settings, viewCount, additionalViews, programSettings.bundle){

    init {
        // Filled before initViews because createView copies startDate.value for every row it
        // builds.
        startDate = SimpleObjectProperty(weekViewStartDate.value)

        DialogUtils.setupRegion(this)

        this.initViews(viewCount, additionalViews)

        setStartDate(weekViewStartDate)
        setPannable(true)

        // Runs later on the JavaFX application thread, after the constructor and the view setup
        // have finished.
        Platform.runLater {
            initializeStartDate(this, weekViewStartDate)
        }
    }

    private fun initializeStartDate(view: WeekBoxesVerticalViewsView, property: ObjectProperty<Date>) {
        // In the layout from createHBox, shiftRight first moves startDate forward 7 days and then
        // pushes in a blank Label. The caller's property is applied straight after.
        view.hBox.shiftRight(Label() as Node)
        view.setStartDate(property)

        // Queued again so the recentering runs after the events caused by the date change.
        Platform.runLater {
            recenterAfterDateSet(view)
        }
    }

    private fun recenterAfterDateSet(view: WeekBoxesVerticalViewsView) {
        view.recenterAfterDateWasSet(null)
    }

    override fun getOrientation(): Orientation {
        return Orientation.VERTICAL
    }

    /**
     * Returns a fixed minimum of 100 whatever the arguments are.
     */
    override fun getMinSize(width: Double, height: Double, horizontal: Boolean): Double {
        return 100.0
    }

    override fun setSelectedDayProperty(startDate: ObjectProperty<Date>?) {
        // Do nothing.
    }

    override fun moveByDays(): Int {
        return 7
    }

    /**
     * Row size is the current height divided by viewcount, truncated, so a height of 700 with 7
     * views gives 100. A height of 0 before layout gives 0.
     */
    override fun createHBox(viewcount: Int): ReorderLayout {
        return object : ReorderIndividualSizesLayout((height / viewcount).toInt(), Orientation.VERTICAL, additionalViewsPerSide, this) {
            override fun shiftRight(node: Node) {
                startDate.value = calendarData.addDays(7, startDate.value)
                super.shiftRight(node)
            }

            override fun shiftLeft(node: Node) {
                startDate.value = calendarData.addDays(-7, startDate.value)
                super.shiftLeft(node)
            }

            /**
             * The cast relies on every moved item being a row made by createView. The row's new
             * week is computed from startDate and its new position.
             */
            override fun itemHasBeenMovedToPosition(item: Node, pos: Int) {
                // Datum muss wohl aktualisiert werden.
                (item as WeekBoxesVerticalRow).setStartDate(SimpleObjectProperty(getStartDateForRow(startDate.value, pos)))
            }
        }
    }

    override fun createViewsArray(i: Int): Array<Region?> {
        return kotlin.arrayOfNulls<WeekBoxesVerticalRow>(i) as Array<Region?>
    }

    override fun isSupportsPartialScrolling(): Boolean {
        return true
    }

    /**
     * Each row gets a new property holding a copy of the value, so rows do not share or change
     * this view's startDate.
     */
    override fun createView(i: Int): Region? {
        return WeekBoxesVerticalRow(programSettings, SimpleObjectProperty(startDate.value))
    }
}
