/*
 * One styling step that a caller applies to a JavaFX Text node.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

interface TextStyle2 {

   fun applyStyle(text: Text)

}
