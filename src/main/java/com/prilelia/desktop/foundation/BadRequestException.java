/*
 * An IOException for a rejected request that passes its message, prefixed with the class name, to
 * StageWindow.printAndLog on construction.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;

import unnamed.StageWindow;

public final class BadRequestException extends IOException {

    public BadRequestException(String message) {
        super(message);

        StageWindow.printAndLog("BadRequestException: " + message);
    }
}
