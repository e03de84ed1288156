package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.DurationProvider;

final class DragDurationSupplier implements DurationProvider {

    private DayViewLayout layout;

    DragDurationSupplier(DayViewLayout layout) {
        this.layout = layout;
    }

    @Override
    public final int getDuration() {
        // Pixels per minute; an hour height of 60 gives 1.0.
        double minuteHeight = layout.hourHeight.get() / 60.0;
        // Without a dragged view (a drag from another window) the event's own length is used.
        if (DragDropContainer.draggedView == null) {
            return DragDropContainer.draggedEvent != null
                    ? (int) ((DragDropContainer.draggedEvent.getEndTime().getTime() - DragDropContainer.draggedEvent.getStartTime().getTime()) / 60000)
                    : 60;
        }
        // The dragged view's minimum height converted to whole minutes; 45 px at 1 px per minute
        // gives 45.
        int minDurationInMinutes = (int) Math.round(DragDropContainer.draggedView.getMinHeight() / minuteHeight);
        // Use the dragged event's own duration if it is within five minutes.
        if (DragDropContainer.draggedEvent != null) {
            // Integer division truncates to whole minutes.
            int extractedDuration = (int) ((DragDropContainer.draggedEvent.getEndTime().getTime() - DragDropContainer.draggedEvent.getStartTime().getTime()) / 60000);
            // A 47-minute event against 45 differs by 2 and keeps 47; a difference of exactly 5
            // uses the height.
            if (Math.abs(minDurationInMinutes - extractedDuration) < 5) {
                return extractedDuration;
            }
        }
        return minDurationInMinutes;
    }
}
