package com.prilelia.desktop.model

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.view.modularlayout.ViewContext

class ProgramSettingsHolder : ProgramSettingsAware2 {

    private var context: ViewContext? = defaultSettings

    override fun setProgramSettings(programSettings: ViewContext) {
        this.context = programSettings
    }

    /**
     * Throws NullPointerException if called before setProgramSettings or initialize.
     */
    fun getProgramSettings(): ViewContext {
        return context!!
    }

    /**
     * The property form of getProgramSettings and setProgramSettings.
     */
    var programSettings: ViewContext
        @JvmName("programSettingsValue") get() = getProgramSettings()
        @JvmName("programSettingsValue") set(value) = setProgramSettings(value)

    companion object {
        private var defaultSettings: ViewContext? = null

        /**
         * Sets the context that holders created from now on start with.
         */
        @JvmStatic
        fun initialize(programSettings: ViewContext) {
            defaultSettings = programSettings
        }
    }
}
