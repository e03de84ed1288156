/*
 * Change callback that converts a day-view event's minimum height into minutes and rounds them to
 * a half hour. It writes that duration into the event's editor data only when an editor is open.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.ChangeCallback;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarChangeEvent;

final class DurationSnapCallback implements ChangeCallback {

    private DayViewLayout layout;
    private DayViewSingleEvent event;
    private SimpleEvent simpleEvent;

    DurationSnapCallback(DayViewLayout layout, DayViewSingleEvent event, SimpleEvent simpleEvent) {
        this.layout = layout;
        this.event = event;
        this.simpleEvent = simpleEvent;
    }

    @Override
    public final void changed() {
        float hourHeightSnapFloat = (float) (layout.hourHeight.get() / 60.0);
        // Despite the name, this is minutes: height divided by pixels per minute. With hourHeight
        // 60 (1 px/min) and minHeight 100 it gives 100.
        long halfHourPixels = Math.round(event.getMinHeight() / hourHeightSnapFloat);
        // Round the duration in minutes to the nearest half hour.
        int halfHourSnapped = (int) (((halfHourPixels + 15) / 30) * 30);
        // The cast throws ClassCastException unless simpleEvent is an EditingEvent.
        CalendarChangeEvent editable = ((EditingEvent) simpleEvent).editableEvent;
        // Only an event that is open in an editor can be resized.
        if (editable != null && editable.eventData != null) {
            editable.eventData.setEventDuration(halfHourSnapped);
        }
    }
}
