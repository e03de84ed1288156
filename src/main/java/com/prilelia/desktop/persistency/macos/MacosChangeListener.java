package com.prilelia.desktop.persistency.macos;

/**
 * Listens for changes of the macOS accounts.
 */
public interface MacosChangeListener {
}
