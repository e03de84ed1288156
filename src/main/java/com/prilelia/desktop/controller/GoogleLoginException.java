/*
 * Checked exception with no message or fields of its own; callers must declare or catch it.
 */
package com.prilelia.desktop.controller;

public final class GoogleLoginException extends Exception {
}
