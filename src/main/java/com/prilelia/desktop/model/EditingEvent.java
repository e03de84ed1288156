/*
 * Event used while it is being edited. It holds a change record, a start-time field and a listener
 * manager, and it overrides the drag, selection and drop-container behaviour of Event.
 * updateAttributesFrom copies the editable attributes of another editing event into this one.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.foundation.DragDropContainer2;
import com.prilelia.desktop.foundation.DragDropContainerImpl;
import com.prilelia.desktop.foundation.ChangeListenerManager;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.CalendarChangeEvent;

import java.util.Date;

/**
 * Subclass of Event that can be edited.
 */
public class EditingEvent extends Event {
    public CalendarChangeEvent editableEvent;
    public Date originalEventStartTime;

    // Simple change manager for the objects
    public ChangeListenerManager simpleChangeListenerManager = new ChangeListenerManager();

    @Override
    public boolean isDraggable() {
        // Recurring events report false, so only single events can be dragged.
        return !isRecurring();
    }

    @Override
    public boolean isSelectable() {
        // Editing events are never selectable, whatever their other state.
        return false;
    }

    @Override
    public DragDropContainer2 createDragDropContainer() {
        // Each call returns a new container, so no drag state is shared between calls.
        return new DragDropContainerImpl();
    }

    /**
     * Updates all attributes from another event
     * @param editingEvent
     */
    public void updateAttributesFrom(EditingEvent editingEvent) {
        // Eleven attributes are copied one by one. Fields not set here, such as editableEvent,
        // originalEventStartTime and the listener manager, keep this instance's values, and
        // nothing in this method notifies listeners.
        setTitle(editingEvent.getTitle());
        setStartTime(editingEvent.getStartTime());
        setEndTime(editingEvent.getEndTime());
        setAllday(editingEvent.isAllday());
        setLocation(editingEvent.getLocation());
        setComment(editingEvent.getComment());
        setRecurrence(editingEvent.getRecurrence());
        setEventColorIndex(editingEvent.getEventColorIndex());
        setEventLabelId(editingEvent.getEventLabelId());
        setIndividualColor(editingEvent.individualColor());
        setFkCalendar(editingEvent.getFkCalendar());
    }
}
