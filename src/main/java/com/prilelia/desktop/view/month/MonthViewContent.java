/*
 * The row receives a property rather than a value, so it follows later month changes. MonthView
 * passes its displayedMonth, a zero-based Calendar month or -1.
 */
package com.prilelia.desktop.view.month;

import javafx.beans.property.SimpleIntegerProperty;

/**
 * A week row of the month view, told which month is shown so it can leave out the other days.
 */
public interface MonthViewContent {

    void setDisplayedMonth(SimpleIntegerProperty displayedMonth);
}
