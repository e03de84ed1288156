package com.prilelia.desktop.controller.settings

/**
 * Listener for window appearing.
 */
interface ViewAppearListener {

    /**
     * View will appear.
     */
    fun viewWillAppear()
}
