/*
 * DialogUtils passes one of the buttons that were given to the dialog.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.control.ButtonType;

/**
 * Receives the button with which a confirmation was closed (null when it was dismissed).
 */
public interface ChoiceListener {
    void buttonSelected(ButtonType buttonType);
}
