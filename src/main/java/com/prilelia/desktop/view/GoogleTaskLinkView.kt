package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Label

/**
 * A label styled as a hyperlink that shows the description of a linked task.
 */
class GoogleTaskLinkView(programSettings: ViewContext, val gTasksLink: GTasksTaskLink): Label(
        "${programSettings.bundle.getString("tasks")}: ${gTasksLink.description}") {

    /**
     * Only the style class makes it look like a link; this label has no click handler of its own.
     */
    init {
        styleClass.add("hyperlink")
    }
}
