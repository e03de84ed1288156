/*
 * Runs a small HTTP server on the loopback address so another process on the same machine can pass
 * work to the running window. Requests to the root context do one of three things: set
 * Controller.openURL and openFile and bring the primary stage forward, turn a mail-view path into
 * an openURL, or fetch a license for an account and open an import dialog. A second context
 * returns a dump of all threads. Handlers run on the server's threads, so all UI changes are
 * queued with Platform.runLater, and the reply is sent without waiting for them. If binding fails,
 * the error is logged and server stays null.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.network.calengooserver.LicenseInfo;
import com.prilelia.desktop.network.calengooserver.LicenseServerManager;
import com.prilelia.desktop.view.modularlayout.ViewContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.apache.commons.lang.StringUtils;

public final class ActivationServer {
    private static final int PORT = 53921;
    private final CalendarActionsManager actionsManager;
    private final ViewContext layout;
    /**
     * Stays null when HttpServer.create throws in the constructor.
     */
    HttpServer server;

    public ActivationServer(CalendarActionsManager actionsManager, ViewContext layout) {
        this.actionsManager = actionsManager;
        this.layout = layout;

        try {
            // Binding to loopback only means the port cannot be reached from other hosts.
            InetAddress addr = InetAddress.getLoopbackAddress();
            Logger.getGlobal().info("Starting activation HTTP server on " + addr.getHostAddress() + ":" + PORT);
            // A backlog of 0 makes the server use the system default queue length.
            server = HttpServer.create(new InetSocketAddress(addr, PORT), 0);

            server.createContext("/", exchange -> {
                // Parameters come from the raw, still percent-encoded query, while the log line
                // below prints the decoded query.
                Map<String, String> n = StringFormatter.parseQuery(exchange.getRequestURI().getRawQuery());
                String command = n.get("command");
                String path = exchange.getRequestURI().getPath();
                Logger.getGlobal().info("Activation HTTP request path=" + path + " command=" + command + " query=" + exchange.getRequestURI().getQuery());
                // The command is tested before the path. A request to the mail path that also
                // carries command=open therefore takes this branch. StringUtils.equals is
                // null-tolerant, so a missing command simply matches nothing.
                if (StringUtils.equals(command, "open")) {
                    Platform.runLater(() -> {
                        // Both fields are assigned inside the FX task, so they are in place before
                        // checkCommandLineArguments runs later in the same task.
                        Controller.openURL = n.get("openurl");
                        Controller.openFile = n.get("openfile");
                        Logger.getGlobal().info("Activation openURL=" + Controller.openURL + " openFile=" + Controller.openFile);

                        actionsManager.activateWindow();

                        // Bring window to front
                        Controller.primaryStage.setIconified(false);
                        Controller.primaryStage.toFront();

                        // If the controller window does not exist yet, the check is skipped, but
                        // openURL and openFile stay set.
                        if (Controller.controllerWindow != null) {
                            Controller.controllerWindow.checkCommandLineArguments();
                        }
                    });

                    // OK is sent as soon as the task is queued, so the caller never learns whether
                    // the window actually came up.
                    sendOkResponse(exchange);
                } else if (StringUtils.equals(path, "/mail/view")) {
                    String rawQuery = exchange.getRequestURI().getRawQuery();
                    Platform.runLater(() -> {
                        // An app-scheme URL is rebuilt from the raw query so the mail view goes
                        // through the same openURL handling as the open command. Without a query,
                        // only the bare path is used.
                        Controller.openURL = "prilelia://mail/view" + (rawQuery != null ? "?" + rawQuery : "");
                        Logger.getGlobal().info("Activation mail view openURL=" + Controller.openURL);
                        actionsManager.activateWindow();
                        Controller.primaryStage.setIconified(false);
                        Controller.primaryStage.toFront();
                        if (Controller.controllerWindow != null) {
                            Controller.controllerWindow.checkCommandLineArguments();
                        }
                    });
                    sendOkResponse(exchange);
                } else if (StringUtils.equals(command, "setaccount")) {
                    String accountId = n.get("account");
                    // The license is requested on the server thread before anything is queued. The
                    // HTTP reply therefore waits for it, and the dialog receives a finished
                    // result.
                    LicenseInfo license = LicenseServerManager.INSTANCE.requestLicense(accountId, 5);
                    Platform.runLater(() -> {
                        // The callback receives the dialog's LicenseImportController and fills it
                        // with the fetched license and the account id.
                        DialogUtils.openDialog(layout.bundle.getString("importlicense"),
                                "/com/prilelia/desktop/controller/licenseimport.fxml", layout,
                                (LicenseImportController c) -> {
                                    c.setName(license.getDisplayName());
                                    c.setAccountID(accountId);
                                    c.setLicense(license);
                                }, true);
                    });

                    sendOkResponse(exchange);
                }
            });

            // Returns a plain-text dump of every thread, including locked monitors and
            // synchronizers, with one line per stack frame.
            server.createContext("/stacktrace", exchange -> {
                ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                ThreadInfo[] threadInfos = bean.dumpAllThreads(true, true);

                StringBuilder sb = new StringBuilder();
                for (ThreadInfo info : threadInfos) {
                    // ThreadInfo.toString already lists a limited number of frames; the full stack
                    // is appended after it.
                    sb.append("Thread ").append(info.toString()).append("\n");
                    for (StackTraceElement element : info.getStackTrace()) {
                        sb.append(element.toString()).append("\n");
                    }
                }

                // Let pages served from http://localhost read the response
                exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "http://localhost");
                exchange.sendResponseHeaders(200, sb.length());
                OutputStream os = exchange.getResponseBody();
                os.write(sb.toString().getBytes());
                os.close();
            });

            // All contexts are registered before start, so no request can arrive before its
            // handler exists.
            server.start();
            Logger.getGlobal().info("Activation HTTP server started on port " + PORT);
        } catch (IOException e) {
            Logger.getGlobal().severe("Activation HTTP server start failed: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shared reply for the root context: the two-byte body length is declared before writing, and
     * closing the stream ends the exchange.
     */
    private static void sendOkResponse(HttpExchange exchange) throws IOException {
        String text = "OK";

        // Let pages served from http://localhost read the response
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "http://localhost");
        exchange.sendResponseHeaders(200, text.length());
        OutputStream os = exchange.getResponseBody();
        os.write(text.getBytes());
        os.close();
    }
}
