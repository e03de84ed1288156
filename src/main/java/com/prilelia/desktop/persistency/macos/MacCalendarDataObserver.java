/*
 * A callback for change notices that carries no detail about what changed.
 */
package com.prilelia.desktop.persistency.macos;

/**
 * Told when the macOS calendar store changed.
 */
public interface MacCalendarDataObserver {
    void calendarDataChanged();
}
