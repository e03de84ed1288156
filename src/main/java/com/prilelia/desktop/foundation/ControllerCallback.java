/*
 * DialogUtils calls it after the FXML is loaded and before the stage is shown.
 */
package com.prilelia.desktop.foundation;

/**
 * Configures the controller of a loaded FXML dialog before the dialog is shown.
 */
public interface ControllerCallback<T> {
    void configureController(T controller);
}
