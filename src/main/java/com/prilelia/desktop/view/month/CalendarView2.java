/*
 * Lets callers ask any such view for its day without knowing its class.
 */
package com.prilelia.desktop.view.month;

import java.util.Date;

/**
 * A view part that shows the day starting at getStartDate.
 */
public interface CalendarView2 {

    Date getStartDate();
}
