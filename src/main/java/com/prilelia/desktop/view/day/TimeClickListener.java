/*
 * Callback given the int time where a click landed.
 */
package com.prilelia.desktop.view.day;

public interface TimeClickListener {
    void clickedOnTime(int time);
}
