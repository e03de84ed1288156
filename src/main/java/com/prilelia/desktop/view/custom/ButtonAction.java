/*
 * Callback for button-triggered work, handed the clicked button and its progress indicator.
 */
package com.prilelia.desktop.view.custom;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;

/**
 * Work started by a button with a progress indicator; runs on a background thread.
 */
public interface ButtonAction {

    void onButtonClicked(Button button, ProgressIndicator indicator);
}
