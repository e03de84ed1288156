/*
 * A single-method callback, usable as a lambda, that receives the toggle button that was clicked.
 */
package com.prilelia.desktop.controller

import javafx.scene.control.ToggleButton

/**
 * What a view button of the main window's toolbar switches to.
 */
fun interface CalendarViewButtonHandler {
    fun onButtonClicked(button: ToggleButton)
}
