/*
 * Answers every request with a 302 redirect to a fixed location.
 */
package com.prilelia.desktop.controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class RedirectHandler implements HttpHandler {
    private final GoogleBrowserLoginController controller;
    private final String location;

    public RedirectHandler(GoogleBrowserLoginController controller, String location) {
        this.controller = controller;
        this.location = location;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        // A length of -1 declares that there is no body, so only the status and headers are sent.
        exchange.sendResponseHeaders(302, -1);
    }
}
