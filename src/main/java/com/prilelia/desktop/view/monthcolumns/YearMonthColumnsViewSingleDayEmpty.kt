/*
 * A styled blank region with no content; a minimum height of zero lets the surrounding layout
 * shrink it fully.
 */
package com.prilelia.desktop.view.monthcolumns

import javafx.scene.layout.Region

/**
 * Empty row standing for a day the month does not have, so all month columns line up.
 */
class YearMonthColumnsViewSingleDayEmpty : Region() {
    init {
        styleClass.add("year-month-columns-empty-day")
        minHeight = 0.0
    }
}
