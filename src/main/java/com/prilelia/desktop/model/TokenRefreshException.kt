package com.prilelia.desktop.model

/**
 * The OAuth2 token server gave no new access token.
 */
class TokenRefreshException : Exception("The access token could not be refreshed")
