/*
 * Turns hovering at either edge of a paged view during a drag into page turns through the back and
 * forward callbacks, and uses its own timestamp as a throttle.
 */
package com.prilelia.desktop.view.dragdrop

import com.prilelia.desktop.persistency.PropertyUtils
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.Region

/**
 * Accepts drags over a paged view; dragging near its left or right border pages back or forward,
 * at most once every 750 ms.
 */
class DragOverHandler(
    private val region: Region,
    private val back: () -> Unit,
    private val forward: () -> Unit
) : EventHandler<DragEvent> {

    private var lastPageChange = 0L

    override fun handle(event: DragEvent) {
        event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
        val now = System.currentTimeMillis()
        // Paging needs the setting "daydragscrollborder" (on by default) and more than 750 ms
        // since the last turn. lastPageChange starts at 0, so the first edge hover turns at once.
        if (PropertyUtils.getBooleanProperty("daydragscrollborder", true) && now - lastPageChange > 750) {
            if (event.x < BORDER) {
                lastPageChange = now
                back()
            } else if (event.x > region.width - BORDER) {
                lastPageChange = now
                forward()
            }
        }
        event.consume()
    }

    companion object {
        private const val BORDER = 30.0
    }
}
