/*
 * Reacts to a boolean toggle by starting AppInitializer with the stored Settings when it turns
 * true and stopping it when it turns false. Exceptions from either call are printed and swallowed,
 * so nothing is thrown back to the property that notified the listener.
 */
package com.prilelia.desktop.controller;

import com.prilelia.push.AppInitializer;
import com.prilelia.push.Settings;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class ToggleChangeListener implements ChangeListener<Boolean> {
    private Settings settings;
    private Controller controller;

    ToggleChangeListener(Controller controller, Settings settings) {
        this.controller = controller;
        this.settings = settings;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean value) {
        boolean isSelected = value;
        try {
            if (isSelected) {
                AppInitializer.start(this.settings);
                return;
            }

            AppInitializer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
