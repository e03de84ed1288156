/*
 * Callback contract for code that needs to hear about a newly chosen colour.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.paint.Color;

public interface ColorChangeListener {
  void colorChanged(Color newValue);
}
