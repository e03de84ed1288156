/*
 * A ResourceBundle.Control that reads properties bundles through a UTF-8 reader. Class-format
 * bundles keep the default loading.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the .properties bundles (bundles/lang*.properties) as UTF-8.
 */
public class BundleControl extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        // Only the "java.properties" format is handled here.
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For example, base name "bundles/lang" with a German locale gives
        // "bundles/lang_de.properties".
        String resource = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = loader.getResourceAsStream(resource);
        if (stream == null) {
            // Returning null tells ResourceBundle.getBundle that this locale has no bundle, so it
            // goes on to the next candidate locale.
            return null;
        }
        // PropertyResourceBundle reads everything in its constructor, so closing the reader, and
        // with it the stream, afterwards is fine.
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
