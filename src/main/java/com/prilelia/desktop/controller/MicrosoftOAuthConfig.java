/*
 * Holds fixed settings for an OAuth login against the Microsoft identity platform's common
 * endpoint: the client id, the authorization and token URLs, and the requested scopes.
 */
package com.prilelia.desktop.controller;

public final class MicrosoftOAuthConfig {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String AUTHORIZATION_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";

    // Scopes: user profile, IMAP and SMTP.
    private static final String[] SCOPES = new String[]{
            "openid",
            "profile",
            "offline_access",
            "https://outlook.office.com/IMAP.AccessAsUser.All",
            "https://outlook.office.com/SMTP.Send"
    };

    public static String clientId() {
        return CLIENT_ID;
    }

    public static String authorizationUrl() {
        return AUTHORIZATION_URL;
    }

    public static String tokenUrl() {
        return TOKEN_URL;
    }

    /**
     * Joins the scopes with single spaces, the form OAuth expects in a scope parameter.
     * offline_access is the scope that asks for a refresh token.
     */
    public static String scopeString() {
        return String.join(" ", SCOPES);
    }
}
