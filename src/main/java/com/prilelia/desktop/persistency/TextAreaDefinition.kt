/*
 * Stores and restores a text area's size through the Locatable interface, so the point's x is the
 * width and y the height. Without the setting, the location is null.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.view.Locatable
import javafx.geometry.Point2D

/**
 * The size a user gave a text area, kept in the setting propertyName as "width;height".
 */
class TextAreaDefinition(private val propertyName: String) : Locatable {

    override val location: Point2D?
        get() {
            if (!PropertyUtils.hasProperty(propertyName)) {
                return null
            }
            val size = PropertyUtils.getIntArrayProperty(propertyName, "", 2)
            return Point2D(size[0].toDouble(), size[1].toDouble())
        }

    override fun setLocation(width: Double, height: Double) {
        // Both values are truncated to whole numbers, so a size of 250.9 by 120.2 is stored as 250
        // and 120.
        PropertyUtils.setIntArrayProperty(propertyName, intArrayOf(width.toInt(), height.toInt()))
    }
}
