/*
 * Creates TimerangeListCells that share this factory's ResourceBundle, through which each cell
 * turns a Utils.Timerange into localized text.
 */
package com.prilelia.desktop.foundation;

import java.util.ResourceBundle;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class TimerangeCellFactory implements Callback<ListView<Utils.Timerange>, ListCell<Utils.Timerange>> {
  /**
   * Package-visible so that cells can read it directly.
   */
  final ResourceBundle bundle;

  TimerangeCellFactory(ResourceBundle bundle) {
    this.bundle = bundle;
  }

  @Override
  public final ListCell<Utils.Timerange> call(ListView<Utils.Timerange> o) {
    return new TimerangeListCell(this);
  }
}
