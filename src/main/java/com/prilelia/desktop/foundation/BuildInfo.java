/*
 * Reads the integer under the build key of the /settings.ini classpath resource, returning 1 when
 * the value cannot be parsed or the resource cannot be read.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.util.Properties;

public class BuildInfo {
        public static int getBuildNumber() {
            try {
                Properties properties = new Properties();
                properties.load(BuildInfo.class.getResourceAsStream("/settings.ini"));
                return Integer.parseInt(properties.getProperty("build"));
            } catch (NumberFormatException e) {
                // Integer.parseInt(null) also throws this exception, so an absent build key gives
                // 1 as well.
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            }
        }
}
