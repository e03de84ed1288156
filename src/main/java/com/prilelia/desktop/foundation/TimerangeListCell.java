/*
 * List cell that labels a Utils.Timerange with the string its resource key names in the factory's
 * bundle.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.control.ListCell;

final class TimerangeListCell extends ListCell<Utils.Timerange> {
  private TimerangeCellFactory factory;

  TimerangeListCell(TimerangeCellFactory factory) {
    super();
    this.factory = factory;
  }

  @Override
  protected final void updateItem(Utils.Timerange item, boolean empty) {
    super.updateItem(item, empty);
    if (!empty) {
      // ResourceBundle.getString throws MissingResourceException when the key is absent.
      setText(factory.bundle.getString(item.getResourceBundleKey()));
    }
  }
}
