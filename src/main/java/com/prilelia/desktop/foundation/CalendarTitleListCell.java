/*
 * List cell that writes a calendar's display title in text coloured by the calendar's own colour.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;

final class CalendarTitleListCell extends ListCell<Calendar> {
  private CalendarTitleCellFactory factory;

  CalendarTitleListCell(CalendarTitleCellFactory factory) {
    super();
    this.factory = factory;
  }

  @Override
  protected final void updateItem(Calendar item, boolean empty) {
    super.updateItem(item, empty);
    if (empty) {
      setText("");
    } else {
      setText(item.getDisplayTitle());
      // The int colour goes through DialogUtils.toColor, the same conversion the swatch cell uses.
      setTextFill(DialogUtils.toColor(item.getColorInt()));
    }
  }
}
