/*
 * The listener receives the clicked day's date; what follows is up to the implementor.
 */
package com.prilelia.desktop.view.month;

import java.util.Date;

/**
 * Called on a double click on a day.
 */
public interface DayClickListener {

    void onClickedDay(Date date);
}
