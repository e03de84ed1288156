/*
 * Feeds text held in memory through IcsImporter's import by overriding readText.
 */
package com.prilelia.desktop.persistency.icsimport;

import app.color.ColorUtils;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarData;

/**
 * Imports calendar text given directly (pasted into the import dialog) rather than read from a
 * file.
 */
public class IcsFileImporter extends IcsImporter {

    private final String text;

    public IcsFileImporter(String text, Calendar calendar, CalendarData calendarData, ColorUtils key, boolean syncRemote) {
        // No file name is needed because readText is overridden, and default reminders are never
        // added.
        super(null, calendar, calendarData, key, syncRemote, false);
        this.text = text;
    }

    @Override
    protected String readText() {
        return text;
    }
}
