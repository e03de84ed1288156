/*
 * Watches a WebView's location. Whenever it moves to a plain-http localhost address, it parses
 * that URL's query into name-value pairs and hands them to the callback. The callback runs while
 * the lock is held, and notifyAll then wakes any thread waiting on that lock.
 */
package com.prilelia.desktop.controller;

import java.net.URI;
import java.util.List;

import javafx.scene.web.WebView;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public final class LoginRedirectListener {
    private final Object lock = new Object();

    public LoginRedirectListener(WebView webView, final ParseResultCallback callback) {
        webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) -> {
            // Only the prefix is checked, so any localhost port or path counts.
            if (newValue.startsWith("http://localhost")) {
                synchronized (lock) {
                    List<NameValuePair> result = URLEncodedUtils.parse(URI.create(newValue), "utf-8");
                    callback.parseResult(result);
                    lock.notifyAll();
                }
            }
        });
    }
}
