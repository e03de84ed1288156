package com.prilelia.desktop.persistency.toodledo;

/**
 * Exception of the Toodledo persistency.
 *
 */
public final class ToodledoException extends Exception {
}
