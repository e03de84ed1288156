package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.List;

/**
 * Task that replaces the stored events of the weather calendar
 */
final class WeatherEventSaveTask implements Runnable {
    private Calendar calendar;
    private List events;

    WeatherEventSaveTask(Calendar calendar, List events) {
        this.calendar = calendar;
        this.events = events;
    }

    @Override
    public final void run() {
        // delete all events of the calendar
        DatabaseAccess.getInstance().deleteWhere("fkCalendar=?", Event.class, String.valueOf(calendar.getPk()));
        // save the new weather events
        for (Event e : (List<Event>)events) {
            DatabaseAccess.getInstance().save(e);
        }
    }
}
