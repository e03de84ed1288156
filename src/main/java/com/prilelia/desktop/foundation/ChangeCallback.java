/*
 * Has the same shape as CalendarFilterListener. ChangeHandler adapts one to the other.
 */
package com.prilelia.desktop.foundation;

/**
 * Called after a setting bound to a control has changed.
 */
public interface ChangeCallback {
    void changed();
}
