package com.prilelia.desktop.controller

import com.prilelia.desktop.view.modularlayout.ViewContext

/**
 * Interface for classes requiring programSettings.
 */
interface ProgramSettingsAware2 {

    /**
     * Inject the ViewContext into this object.
     *
     * @param context ViewContext to inject.
     */
    fun setProgramSettings(context: ViewContext)
}
