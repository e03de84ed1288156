/*
 * Holds the path to query for one search service and, in Provider, the provider's name, home page
 * and privacy page.
 */
package com.prilelia.desktop.model.json;

/**
 * One location search service: the server path to query and who provides the results (JSON).
 */
public class AvailableLocationServicesItem {
    public String link;
    public Provider provider;

    public static class Provider {
        public String name;
        public String url;
        public String privacyUrl;
    }
}
