/*
 * Holds the fields of an OAuth 2.0 token answer as public, mutable fields with no logic of their
 * own.
 */
package com.prilelia.desktop.network;

/**
 * The answer of an OAuth 2.0 token endpoint.
 */
public final class TokenResponse {
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public String idToken;
    public String scope;
    public int expiresIn;
}
