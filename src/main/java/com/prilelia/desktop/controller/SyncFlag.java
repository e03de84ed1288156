package com.prilelia.desktop.controller;

/**
 * Extra flags a sync reports when it finishes.
 */
public enum SyncFlag {
}
