/*
 * Keeps a nosplash marker file in the data directory in line with the splashscreen property each
 * time that setting changes.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeCallback;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class SplashScreenToggleListener implements ChangeCallback {
    private final SettingsListViewDisplayAndUseGeneral settings;

    @Override
    public final void changed() {
        // The "nosplash" marker file mirrors the splash screen setting
        File markerFile = new File(Utils.getDataDirectory(), "nosplash");
        // The property counts as true when unset, so the marker is created only once splashscreen
        // is explicitly off; switching it back on deletes the file.
        if (!PropertyUtils.getBooleanProperty("splashscreen", true)) {
            // An existing marker is left as it is rather than rewritten.
            if (!markerFile.exists()) {
                try {
                    FileWriter writer = new FileWriter(markerFile);
                    // Only the file's existence matters, so a single space is all it holds.
                    writer.write(" ");
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (markerFile.exists()) {
                markerFile.delete();
            }

        }
    }

    SplashScreenToggleListener(SettingsListViewDisplayAndUseGeneral settings) {
        this.settings = settings;
    }
}
