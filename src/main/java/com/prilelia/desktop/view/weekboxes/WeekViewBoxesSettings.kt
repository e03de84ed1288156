/*
 * Supplies display settings for the week box views by reading stored properties, each with a fixed
 * default, on every call. Nothing is cached here, so a changed property is picked up on the next
 * read. The two font colours come from observable properties on the actions manager, reached
 * through the owning WeekViewBoxes. Everything else comes from PropertyUtils keys beginning with
 * "week". Most of these keys are also among the ones WeekViewVerticalScrolling registers for
 * redraws.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.CellStyle
import com.prilelia.desktop.view.LocationLabelStyle
import com.prilelia.desktop.view.month.DayDisplaySettings

import javafx.beans.property.SimpleObjectProperty
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.scene.text.Font

class WeekViewBoxesSettings(private var weekViewBoxes: WeekViewBoxes) : DayDisplaySettings {
    override fun getTodayFontColor(): SimpleObjectProperty<Color> {
        return weekViewBoxes.programSettings.actionsManager.weekTodayColorProperty()
    }

    override fun getDateFontColor(): SimpleObjectProperty<Color> {
        return weekViewBoxes.programSettings.actionsManager.weekHeadlineColorProperty()
    }

    override fun getTextColor(): Int {
        return PropertyUtils.getIntColorProperty("weekcoltext", -1)
    }

    override fun getHours(): Int {
        return PropertyUtils.getIntegerProperty(null, "weekhours", 0)
    }

    override fun getFont2(): Font {
        return PropertyUtils.getFontProperty("weekfont", "13:0")
    }

    override fun isAllDayBackgroundEnabled(): Boolean {
        return PropertyUtils.getBooleanProperty("weekbackgroundalldayeventsswitch", true)
    }

    override fun isTimedBackgroundEnabled(): Boolean {
        return PropertyUtils.getBooleanProperty("weekbackgroundtimedeventsswitch", false)
    }

    override fun isDivisionLinesEnabled(): Boolean {
        return PropertyUtils.getBooleanProperty("weeksdivlines", false)
    }

    /**
     * The allDay argument is ignored, so one key controls wrapping for both all-day and timed
     * entries.
     */
    override fun isWrapLines(allDay: Boolean): Boolean {
        return PropertyUtils.getBooleanProperty("weekwraplines", false)
    }

    override fun isPopDescription(): Boolean {
        return PropertyUtils.getBooleanProperty("weekswpopdesc", false)
    }

    /**
     * A null allDay is treated like false, so it reads the timed-event key weekswcalcoltxt.
     */
    override fun isCalendarColumnText(allDay: Boolean?): Boolean {
        return if(allDay == true) {
            PropertyUtils.getBooleanProperty("weekswcalcoltxtallday", true)
        } else {
            PropertyUtils.getBooleanProperty("weekswcalcoltxt", true)
        }

    }

    override fun isAllDayBelowTimed(): Boolean {
        return PropertyUtils.getBooleanProperty("weekalldaybelowtimed", false)
    }

    override fun getDescriptionStyle(): CellStyle {
        // When descriptions are switched off, the shared CellStyle.showNone is returned. Otherwise
        // the description font falls back to the raw weekfont string (default "13:0"), so an unset
        // description font follows the main week font.
        return if(PropertyUtils.getBooleanProperty("weekshowdescription", false)) {
            CellStyle(
                    -1,
                    PropertyUtils.getFontProperty("weekdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0")),
                    PropertyUtils.getIntColorProperty("weekdesccol", 0)
            )
        } else {
            CellStyle.showNone
        }
    }

    override fun getLocationFormat(): LocationLabelStyle {
        // A visible location style needs both switches: appending the location and putting it on a
        // separate line. With appending alone, the result is LocationLabelStyle(false).
        return if(
                PropertyUtils.getBooleanProperty("weekappendlocation", false) &&
                PropertyUtils.getBooleanProperty("weekappendlocationsepline", false)
        ) {
            LocationLabelStyle(
                    true,
                    PropertyUtils.getFontProperty("weeklocfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0")),
                    PropertyUtils.getIntColorProperty("weekloccol", 0)
            )
        } else {
            LocationLabelStyle(false)
        }
    }

    override fun getAllDayDividerPaint(): Paint {
        // The stored colour is read as an int and converted to a Paint through
        // DialogUtils.toColor.
        return DialogUtils.toColor(
                PropertyUtils.getIntColorProperty("weekcolalldaydivcolor", -12303292))
    }

    /**
     * Week views always report the day header as shown.
     */
    override fun isHeaderHidden(): Boolean {
        return false
    }

}
