/*
 * A day cell fills this as it creates event views; the maps and the list come from the caller.
 * Each call records the view by event pk. For every banner of the day with the same pk, it also
 * records that view as the banner's anchor.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

import java.util.List;
import java.util.Map;

/**
 * Collects the event views of one day of a week row: by event pk, and as anchors of the banners
 * that start on that day.
 */
final class EventLayoutCallback implements EventViewListener {

    private final MonthViewSubView view;

    private final Map<Integer, TextEventView> dayEventViews;

    private final List<OverlayEvent> overlayEventsToday;

    private final Map<OverlayEvent, TextEventView> overlayEventAnchors;

    EventLayoutCallback(MonthViewSubView view, Map<Integer, TextEventView> dayEventViews,
                        List<OverlayEvent> overlayEventsToday, Map<OverlayEvent, TextEventView> overlayEventAnchors) {
        this.view = view;
        this.dayEventViews = dayEventViews;
        this.overlayEventsToday = overlayEventsToday;
        this.overlayEventAnchors = overlayEventAnchors;
    }

    @Override
    public void viewForEventCreated(TextEventView textView, SimpleEvent event) {
        // A later view for the same pk replaces the earlier one.
        dayEventViews.put(event.getPk(), textView);
        for (OverlayEvent overlayEvent : overlayEventsToday) {
            // Several banners may share one pk, and each of them gets this view as its anchor.
            if (overlayEvent.eventPk == event.getPk()) {
                overlayEventAnchors.put(overlayEvent, textView);
            }
        }
    }
}
