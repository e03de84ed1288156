/*
 * Keyed by service name; the LinkedHashMap initializer gives an ordered, empty map when no items
 * are read.
 */
package com.prilelia.desktop.model.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The location search services the program's server offers, by name (JSON).
 */
public class AvailableLocationServices {
    public Map<String, AvailableLocationServicesItem> items = new LinkedHashMap<>();
}
