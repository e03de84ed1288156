/*
 * List cell showing a calendar's display title next to a small swatch in the calendar's colour.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.Calendar;

import javafx.scene.control.ListCell;
import javafx.scene.shape.Rectangle;

final class CalendarSwatchListCell extends ListCell<Calendar> {
  private CalendarSwatchCellFactory factory;

  CalendarSwatchListCell(CalendarSwatchCellFactory factory) {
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
      // A new 10 by 10 Rectangle is built on every update, filled with the colour that
      // DialogUtils.toColor derives from the calendar's int value.
      setGraphic(new Rectangle(10, 10, DialogUtils.toColor(item.getColorInt())));
    }
  }
}
