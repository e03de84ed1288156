/*
 * All work happens on construction: the context's bundle, actions manager and settings go to
 * DialogUtils together with the event, and the object keeps no reference afterwards.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.Node

/**
 * Gives an event row the event's context menu when it is built.
 */
class EventContextMenuInstaller(view: Node, context: ViewContext, event: SimpleEvent) {
    init {
        DialogUtils.installContextMenu(view, context.bundle, context.actionsManager, context.settings, event)
    }
}
