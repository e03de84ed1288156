/*
 * Reports "Not authorized." from getLocalizedMessage; getMessage stays null, since no constructor
 * sets a message.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;

public final class UnauthorizedException extends IOException {

    @Override
    public String getLocalizedMessage() {
        return "Not authorized.";
    }
}
