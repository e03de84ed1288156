package com.prilelia.desktop.foundation;

import java.util.Properties;

/**
 * Callback that modifies a Properties object in place.
 */
public interface PropertiesUpdater {

    /**
     * Updates the given properties.
     */
    void updateProperties(Properties properties);

}
