/*
 * Adds a readable kept size to SizePersist; the point holds lengths, not a position.
 */
package com.prilelia.desktop.view

import javafx.geometry.Point2D

/**
 * A kept size of a resizable text area, as width (x) and height (y); null when none is kept.
 */
interface Locatable : SizePersist {
    val location: Point2D?
}
