/*
 * Holds the main window's view context. Instances come only from create, because the constructor
 * is private.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.view.modularlayout.ViewContext

/**
 * Made for the main window once its context exists; the window builds its calendar views itself.
 */
class CalendarViewFactory private constructor(val context: ViewContext) {
    companion object {
        @JvmStatic
        fun create(context: ViewContext) = CalendarViewFactory(context)
    }
}
