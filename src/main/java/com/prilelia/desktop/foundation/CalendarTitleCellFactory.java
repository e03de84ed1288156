/*
 * Gives each list view that asks for one a new CalendarTitleListCell, which shows a calendar's
 * title in the calendar's colour.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class CalendarTitleCellFactory implements Callback<ListView<Calendar>, ListCell<Calendar>> {
  @Override
  public final ListCell<Calendar> call(ListView<Calendar> o) {
    return new CalendarTitleListCell(this);
  }
}
