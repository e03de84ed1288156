package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDay

/**
 * DTO to store x, y coordinates together with the corresponding
 * single day view
 */
data class SingleDayWithCoordinates(val x: Int, val y: Int, val monthViewsSubViewSingleDay: MonthViewsSubViewSingleDay) {


}
