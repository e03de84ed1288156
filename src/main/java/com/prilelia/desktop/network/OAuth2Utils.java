/*
 * Builds the form posts that trade an OAuth 2.0 authorization code or refresh token for tokens,
 * and reads the JSON answer into a TokenResponse. All three public token calls lead to
 * requestToken, which chooses the grant by whether a code is given. The Google variant takes its
 * client id and secret from a KeyVersion and uses the fixed token URL. getFirstClaim reads claims
 * from the payload part of an id token without checking its signature.
 */
package com.prilelia.desktop.network;

import com.prilelia.common.http.HttpClientFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Calls of the OAuth 2.0 token endpoints: an authorization code or a refresh token is traded for
 * tokens. A failed call gives null.
 */
public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    /**
     * Trades the code (with the PKCE code verifier, if any) or the refresh token for tokens.
     */
    public static TokenResponse requestToken(String code, String refreshToken, String redirectUri, String clientId,
                                             String clientSecret, String tokenUrl, String codeVerifier) {
        FormBody.Builder form = new FormBody.Builder();
        // A code selects the authorization_code grant, and the refresh token is then ignored.
        // Without a code, the refresh_token grant is used.
        if (code != null) {
            form.add("grant_type", "authorization_code").add("code", code);
            if (redirectUri != null) {
                form.add("redirect_uri", redirectUri);
            }
            if (codeVerifier != null) {
                form.add("code_verifier", codeVerifier);
            }
        } else {
            form.add("grant_type", "refresh_token").add("refresh_token", refreshToken != null ? refreshToken : "");
        }
        // Client credentials go into the form body only when they are given.
        if (clientId != null) {
            form.add("client_id", clientId);
        }
        if (clientSecret != null) {
            form.add("client_secret", clientSecret);
        }
        Request request = new Request.Builder().url(tokenUrl).post(form.build()).build();
        // try-with-resources closes the response on every path.
        try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
            // A non-2xx status or an empty body gives null, as does an IOException below.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JsonNode node = new ObjectMapper().readTree(response.body().string());
            TokenResponse tokens = new TokenResponse();
            tokens.accessToken = node.path("access_token").getTextValue();
            tokens.refreshToken = node.path("refresh_token").getTextValue();
            tokens.tokenType = node.path("token_type").getTextValue();
            tokens.idToken = node.path("id_token").getTextValue();
            tokens.scope = node.path("scope").getTextValue();
            // A missing expires_in reads as 0.
            tokens.expiresIn = node.path("expires_in").getIntValue();
            // An answer without access_token counts as a failure.
            return tokens.accessToken != null ? tokens : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static TokenResponse getOAuth2AccessTokens(String code, String refreshToken, String redirectUri, String clientId,
                                                      String clientSecret, String tokenUrl) {
        // None of the wrappers sends a code verifier; only a direct call to requestToken can.
        return requestToken(code, refreshToken, redirectUri, clientId, clientSecret, tokenUrl, null);
    }

    public static TokenResponse refreshMicrosoftToken(String code, String refreshToken, String redirectUri, String clientId,
                                                      String clientSecret, String tokenUrl) {
        return requestToken(code, refreshToken, redirectUri, clientId, clientSecret, tokenUrl, null);
    }

    public static TokenResponse refreshGoogleToken(String code, String refreshToken, String redirectUri,
                                                   GoogleCredentials.KeyVersion keyVersion) {
        return requestToken(code, refreshToken, redirectUri, keyVersion.clientId, keyVersion.clientSecret,
                GoogleCredentials.TOKEN_URL, null);
    }

    /**
     * The first of the claims that the (unverified) id token holds, or null.
     */
    public static String getFirstClaim(String idToken, String... claims) throws IOException {
        // A token needs at least a header part and a payload part.
        if (idToken == null || idToken.split("\\.").length < 2) {
            return null;
        }
        // The payload is the second dot-separated part, base64url-decoded and read as UTF-8 JSON.
        String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
        JsonNode node = new ObjectMapper().readTree(payload);
        for (String claim : claims) {
            // Claims are tried in the order given, and a claim that is present but null is passed
            // over. So getFirstClaim(t, "email", "sub") returns sub when email is null or missing.
            if (node.has(claim) && !node.get(claim).isNull()) {
                // Non-text values such as numbers come back as their text.
                return node.get(claim).getValueAsText();
            }
        }
        return null;
    }
}
