/*
 * Maps calendars to their display titles and back for a JavaFX control, matching a typed title
 * against the calendar list given at construction.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import java.util.Iterator;
import java.util.List;

import javafx.util.StringConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Converts calendars to and from their display titles.
 */
final class CalendarStringConverter extends StringConverter<Calendar> {
  private List items;

  CalendarStringConverter(List items) {
    super();
    this.items = items;
  }

  @Override
  public final Calendar fromString(String s) {
    // Returns the first calendar whose title equals s, or null if none matches, so with duplicate
    // titles the later ones are never returned.
    List<Calendar> calendars = this.items;
    Iterator<Calendar> i = calendars.iterator();

    while(i.hasNext()) {
      Calendar c = i.next();
      if (StringUtils.equals(c.getDisplayTitle(), s)) {
        return c;
      }
    }

    return null;
  }

  @Override
  public final String toString(Calendar object) {
    Calendar c = object;
    return c.getDisplayTitle();
  }
}
