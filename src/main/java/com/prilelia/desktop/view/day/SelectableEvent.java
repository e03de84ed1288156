/*
 * Contract for nodes that show one event: they expose that event and accept being marked as
 * dragged.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.model.db.SimpleEvent;

/**
 * A node showing an event that can be dragged.
 */
public interface SelectableEvent {

    SimpleEvent getSimpleEvent();

    void setDragging(boolean dragging);
}
