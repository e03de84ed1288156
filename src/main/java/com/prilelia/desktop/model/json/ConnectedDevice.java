/*
 * One device as the server lists it: display name, registration date, the id that push messages
 * are addressed to, and its platform.
 */
package com.prilelia.desktop.model.json;

import java.util.Date;

/**
 * A mobile device connected to the user's account on the program's server (JSON).
 */
public class ConnectedDevice {
    public enum DeviceType {
        ANDROID, IOS
    }

    public String name;
    public Date creationDate;
    public String notificationID;
    public DeviceType deviceType;
}
