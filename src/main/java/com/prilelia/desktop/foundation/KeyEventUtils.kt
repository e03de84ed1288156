/*
 * Detects the paste key combinations; isShortcutDown follows JavaFX's platform shortcut key, and a
 * dedicated Paste key also counts.
 */
package com.prilelia.desktop.foundation

import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

object KeyEventUtils {

    /** Ctrl+V (Cmd+V on the Mac) or Shift+Insert. */
    @JvmStatic
    fun isPasteShortcut(e: KeyEvent): Boolean =
        (e.code == KeyCode.V && e.isShortcutDown) || (e.code == KeyCode.INSERT && e.isShiftDown) || e.code == KeyCode.PASTE
}
