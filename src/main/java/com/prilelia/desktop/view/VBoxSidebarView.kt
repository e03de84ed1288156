/*
 * Vertical sidebar that forwards leaveView to each ClosableView child, answers close checks with
 * true when empty or else through its first child alone, and ignores pop-up state.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.ClosableView
import com.prilelia.desktop.foundation.FutureResult
import javafx.scene.layout.VBox

class VBoxSidebarView: VBox(), ClosableView {

    override fun leaveView() {
        children.forEach { (it as? ClosableView)?.leaveView() }
    }

    override fun canBeClosed(callback: FutureResult<Boolean>?) {
        if (children.size == 0) {
            callback?.finished(true)
            return
        }
        (children[0] as? ClosableView)?.canBeClosed(callback)
    }

    override fun setIsInPopUpWindow(inPopUpWindow: Boolean) {
    }

}
