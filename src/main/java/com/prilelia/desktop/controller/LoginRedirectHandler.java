/*
 * Handles the browser's redirect back to a local HTTP server at the end of an OAuth login. An
 * error parameter gets an error page and an alert, and then the login window closes. A code whose
 * state does not match is handled the same way. A valid code gets a success page and switches the
 * controller's panes. It then starts two threads: one stops the server and one passes the code to
 * onCodeReceived. All UI work goes through DialogUtils.runOnFxThread, because the handler runs on
 * a server thread.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.apache.commons.lang.StringUtils;

final class LoginRedirectHandler implements HttpHandler {
    private final GoogleBrowserLoginController controller;
    private final HttpServer server;

    public LoginRedirectHandler(GoogleBrowserLoginController controller, HttpServer server) {
        this.controller = controller;
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A request carrying neither error nor code falls through both branches.
        Map<String, String> params = StringFormatter.parseQuery(exchange.getRequestURI().getQuery());
        String error = params.get("error");
        if (error != null) {
            // The browser is answered first, before any dialog is queued.
            sendPage(exchange, "loginerror.html");

            // Handle on the FX thread
            DialogUtils.runOnFxThread(() -> {
                ((Stage)controller.vBoxCodeReceived.getScene().getWindow()).toFront();

                // access_denied is shown as a cancellation warning. Any other error value is shown
                // verbatim in an error alert.
                if (StringUtils.equals(error, "access_denied")) {
                    Alert a = new Alert(Alert.AlertType.WARNING);
                    a.setTitle(controller.resources.getString("login"));
                    a.setContentText(controller.resources.getString("logincancelledmsg"));
                    a.initOwner(controller.labelExplanation.getScene().getWindow());
                    a.showAndWait();
                } else {
                    Alert a = new Alert(Alert.AlertType.ERROR);
                    a.setTitle(controller.resources.getString("anerrorhasoccurred"));
                    a.setContentText(error);
                    a.initOwner(controller.labelExplanation.getScene().getWindow());
                    a.showAndWait();
                }

                // This runs after showAndWait returns, so the login window closes only once the
                // alert is dismissed.
                controller.closeWindow();
            });

            return;
        }

        String code = params.get("code");
        String state = params.get("state");
        if (code != null) {
            // Reject the response if the OAuth state is in use and does not match
            if (controller.useState() && !StringUtils.equals(controller.state, state)) {
                sendPage(exchange, "loginerror.html");
                DialogUtils.runOnFxThread(() -> {
                    ((Stage)controller.vBoxCodeReceived.getScene().getWindow()).toFront();
                    Alert a = new Alert(Alert.AlertType.ERROR);
                    a.setTitle(controller.resources.getString("anerrorhasoccurred"));
                    a.setContentText("The login response could not be verified. Please try again.");
                    a.initOwner(controller.labelExplanation.getScene().getWindow());
                    a.showAndWait();
                    controller.closeWindow();
                });
                return;
            }

            sendPage(exchange, "loginfinished.html");

            // Handle on the FX thread
            DialogUtils.runOnFxThread(() -> {
                controller.vBoxSignIn.setVisible(false);
                controller.vBoxCodeReceived.setVisible(true);

                ((Stage)controller.vBoxCodeReceived.getScene().getWindow()).toFront();
                ((Stage)controller.vBoxCodeReceived.getScene().getWindow()).setAlwaysOnTop(true);
                Platform.runLater(() -> ((Stage)controller.vBoxCodeReceived.getScene().getWindow()).setAlwaysOnTop(false));
            });

            // Stop the server and process the code without blocking this handler
            new Thread(() -> server.stop(10)).start();
            // onCodeReceived runs on a plain thread, off the FX thread, and is given
            // labelProgress.
            new Thread(() -> controller.onCodeReceived(code, controller.labelProgress)).start();
        }
    }

    /** Answers the browser with a page of html/; the content type lets the program's own web window show it. */
    private void sendPage(HttpExchange exchange, String page) throws IOException {
        byte[] html = MailUtils.readStreamAsString(getClass().getResourceAsStream("/com/prilelia/desktop/controller/html/" + page)).getBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        // try-with-resources closes the body stream, which completes the exchange.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(html);
        }
    }
}
