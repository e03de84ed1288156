/*
 * Adds to CalendarLayoutBase the first shown day and a check whether a date lies in the shown
 * range.
 */
package com.prilelia.desktop.view;

import java.util.Date;

/**
 * A part of a paged view that shows a range of days starting at getStartDate.
 */
public interface CalendarDataReceiver extends CalendarLayoutBase {

    boolean showsDate(Date date);

    Date getStartDate();
}
