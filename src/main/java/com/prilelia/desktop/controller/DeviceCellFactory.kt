/*
 * Creates list cells with no text whose graphic is the node that the dialog controller builds for
 * each connected device.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.json.ConnectedDevice
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Cells of the connected devices list, drawn by the dialog's createDeviceNode.
 */
class DeviceCellFactory(private val controller: ConnectedDevicesViewController) : Callback<ListView<ConnectedDevice>, ListCell<ConnectedDevice>> {
    override fun call(listView: ListView<ConnectedDevice>): ListCell<ConnectedDevice> =
            object : ListCell<ConnectedDevice>() {
                override fun updateItem(item: ConnectedDevice?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Cells are reused, so text and graphic are reset on every update. An empty or
                    // null item gets no graphic, which keeps a recycled cell from showing a stale
                    // device.
                    text = null
                    graphic = if (item == null || empty) null else controller.createDeviceNode(item)
                }
            }
}
