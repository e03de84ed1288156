/*
 * Callbacks fired when a day view is shown and hidden.
 */
package com.prilelia.desktop.view.day;

/**
 * Callback pair for day view visibility changes.
 */
public interface DayViewListener {

    void onShow();

    void onHide();
}
