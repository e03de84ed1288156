/*
 * An IOException subtype that declares no members of its own.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;

public final class FoundationIoException extends IOException {
}
