package com.prilelia.desktop.model

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.view.modularlayout.ViewContext

class ProgramSettingsHolder : ProgramSettingsAware2 {

    private var programSettings: ViewContext? = null

    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettings = programSettings
    }

    /**
     * Throws NullPointerException if called before setProgramSettings.
     */
    fun getProgramSettings(): ViewContext {
        return programSettings!!
    }

}
