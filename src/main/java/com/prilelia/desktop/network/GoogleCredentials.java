/*
 * Holds the Google token endpoint and the client id and secret of each key version. Each instance
 * holds a holiday calendar's label, address and group flag.
 */
package com.prilelia.desktop.network;

/**
 * The OAuth client of the program at Google. Accounts keep the ordinal of the key version they
 * signed in with, so the order of the versions stays. An instance is a Google holiday calendar of
 * the holiday index: a country (group) or one of its calendars, with the calendar's address.
 */
public final class GoogleCredentials {

    /**
     * The endpoint that refreshGoogleToken in OAuth2Utils posts to.
     */
    public static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

    public enum KeyVersion {
        V0("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"),
        V1("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

        public final String clientId;
        public final String clientSecret;

        KeyVersion(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }
    }

    public final String label;
    public final String url;
    public final boolean isGroup;

    public GoogleCredentials(String label, String url, boolean isGroup) {
        this.label = label;
        this.url = url;
        this.isGroup = isGroup;
    }

    /**
     * Creates a calendar that is not a group.
     */
    public GoogleCredentials(String label, String url) {
        this(label, url, false);
    }
}
