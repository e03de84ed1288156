/*
 * Calendar view that can extend its event selection up to a given event.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.SimpleEvent;

public interface MultiselectView extends CalendarView {
    void multiselect(SimpleEvent event);
}
