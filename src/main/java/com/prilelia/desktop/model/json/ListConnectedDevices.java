/*
 * Wraps the device list under a devices key, as the server sends it.
 */
package com.prilelia.desktop.model.json;

import java.util.List;

/**
 * The server's answer to the device list request (JSON).
 */
public class ListConnectedDevices {
    public List<ConnectedDevice> devices;
}
