/*
 * Orders connected devices by name for the device choice dialog; compareValues puts null names
 * first.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.ConnectedDevice
import java.util.Comparator

class ConnectedDeviceNameComparator : Comparator<ConnectedDevice> {
	override fun compare(o1: ConnectedDevice, o2: ConnectedDevice) = compareValues(o1.name, o2.name)
}
