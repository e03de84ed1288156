/*
 * Lets the code that builds a day cell learn each created view together with its event, as
 * EventLayoutCallback does to map pks to views.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.TextEventView;

/**
 * Told about each event view a day cell has shown.
 */
public interface EventViewListener {

    void viewForEventCreated(TextEventView view, SimpleEvent event);
}
