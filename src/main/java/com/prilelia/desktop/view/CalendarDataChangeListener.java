/*
 * Forwards calendar data events to a DefaultCalendarView. Each reload is scheduled through
 * DialogUtils.runOnFxThread, so the view reloads on the FX thread whichever thread fires the
 * event.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataListener2;
import com.prilelia.desktop.persistency.DaysChangedEvent;

/**
 * Class listening to changes in calendar data.
 *
 */
final class CalendarDataChangeListener implements CalendarDataListener2 {
    private DefaultCalendarView view;

    /**
     * @param calendarView calendar view
     */
    CalendarDataChangeListener(DefaultCalendarView calendarView) {
        this.view = calendarView;
    }

    @Override
    public final void changedDays(EventDay... days) {
    	// Only day changes pass the changed days on; the other two events reload everything.
    	DialogUtils.runOnFxThread(() -> view.reloadData(new DaysChangedEvent(days)));
    }

    @Override
    public final void calendarDataChanged() {
    	DialogUtils.runOnFxThread((Runnable) () -> view.reloadData());
    }

    @Override
    public final void calendarDataFilterChanged() {
    	DialogUtils.runOnFxThread((Runnable) () -> view.reloadData());
    }
}
