package com.prilelia.desktop.view;

import com.prilelia.desktop.model.CalendarItem2;

/**
 * A calendar view or part of one that reloads its items on data changes.
 */
public interface CalendarLayoutBase extends CalendarDataView {

    /**
     * Reloads the shown items; the changed items may be given, an empty array means all.
     */
    void reloadData(CalendarItem2... changedItems);
}
