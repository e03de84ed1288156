/*
 * Adapts the setting-change callback to the controller, which does all the window work.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.SettingChangeListener

/**
 * Shows the floating agenda window again when its setting changes.
 */
class AgendaFloatWindowListener(private val controller: Controller) : SettingChangeListener {
    override fun redraw() {
        controller.showFloatingAgendaWindow()
    }
}
