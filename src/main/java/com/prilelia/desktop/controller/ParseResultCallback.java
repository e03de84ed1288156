/*
 * Receives the query pairs that LoginRedirectListener parses from a redirect URL.
 */
package com.prilelia.desktop.controller;

import java.util.List;

import org.apache.http.NameValuePair;

public interface ParseResultCallback {
    void parseResult(List<NameValuePair> result);
}
