/*
 * A Swing action that disposes the given frame each time it is performed.
 */
package com.prilelia.desktop.view.mails

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JFrame

class CloseWindowAction internal constructor(
    private val frame: JFrame
) : AbstractAction() {

    override fun actionPerformed(e: ActionEvent) {
        frame.dispose()
    }
}
