/*
 * A plain holder with package-private fields and no logic: it pairs an event and its key with the
 * numbers placing its banner, and with the drawn banner view and the hidden anchor that sizes it.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

/**
 * A multi-day event drawn as one banner over the days of a week row.
 */
final class OverlayEvent {

    int eventPk;

    /**
     * The first day of the row the banner covers.
     */
    int startDay;

    /**
     * The row in the day cells.
     */
    int index;

    int spanDays;

    SimpleEvent event;

    TextEventView overlayView;

    /**
     * The hidden event view in the day cells that gives the banner its height.
     */
    TextEventView anchorView;
}
