/*
 * Turns every settings redraw callback into a call to the controller's showFloatingMonthWindow and
 * keeps no state of its own.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.SettingChangeListener

/**
 * Shows the floating month window again when its settings change.
 */
class MonthFloatWindowListener(private val controller: Controller) : SettingChangeListener {
    override fun redraw() {
        controller.showFloatingMonthWindow()
    }
}
