/*
 * JavaFX controller for the proxy dialog. initialize ties whether each text field can be edited to
 * the use-proxy checkbox and fills the fields from PropertyUtils. If the checkbox is off, onSave
 * turns the proxy off at once. Otherwise it validates host and port, sends a test request through
 * an HTTP proxy, writes all properties, calls ProxySettings.apply and hides the window. onCancel
 * only hides it.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.network.ProxySettings;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Controller for the proxy dialog. Settings with the proxy enabled are stored only after a test
 * request through the given proxy succeeds.
 */
public class ProxySetupController  implements Initializable {
    public TextField tfDomain;
    public TextField tfHost;
    public TextField tfPort;
    public TextField tfUsername;
    public PasswordField tfPassword;
    public CheckBox checkUseProxy;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // While the box is unchecked the fields stay visible but read-only; because the property
        // is bound, calling setEditable on these fields would fail.
        tfHost.editableProperty().bind(checkUseProxy.selectedProperty());
        tfPort.editableProperty().bind(checkUseProxy.selectedProperty());
        tfUsername.editableProperty().bind(checkUseProxy.selectedProperty());
        tfPassword.editableProperty().bind(checkUseProxy.selectedProperty());
        tfDomain.editableProperty().bind(checkUseProxy.selectedProperty());

        // A missing useproxy entry defaults to false, and setting the box here also updates the
        // bound fields.
        checkUseProxy.setSelected(PropertyUtils.getBooleanProperty("useproxy", false));
        tfHost.setText(PropertyUtils.getProperty("proxyhost"));
        tfPort.setText(PropertyUtils.getProperty("proxyport"));
        tfUsername.setText(PropertyUtils.getProperty("proxyuser"));
        tfPassword.setText(PropertyUtils.getProperty("proxypassword"));
        tfDomain.setText(PropertyUtils.getProperty("proxydomain"));

    }

    public void onCancel(ActionEvent actionEvent) {
        hideWindow();
    }

    private void hideWindow() {
        // The window is found through tfHost, so the field must be in a scene that has a window.
        Window window = tfHost.getScene().getWindow();
        window.hide();
    }

    public void onSave(ActionEvent actionEvent) {
        // Turning the proxy off skips validation and the test, and leaves the stored host, port
        // and credentials as they were.
        if (!checkUseProxy.isSelected()) {
            PropertyUtils.setBooleanValue("useproxy", false);
            ProxySettings.apply();
            hideWindow();
            return;
        }
        String host = tfHost.getText().trim();
        String portStr = tfPort.getText().trim();
        if (host.isEmpty() || portStr.isEmpty()) {
            DialogUtils.showError("Host and port must not be empty");
            return;
        }
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            DialogUtils.showError("Port must be a valid number");
            return;
        }

        // Check that a request through the proxy succeeds before saving the settings
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host, port)))
                .build();

        // Any response counts as success, whatever its status code; only an exception, such as a
        // connect that fails within the 5-second timeout, stops the save. The test uses the host
        // and port only.
        Request request = new Request.Builder()
                .url("https://www.google.com")
                .build();

        try {
            // execute is synchronous, so the handler waits here; the response is closed to release
            // its connection.
            Response r = client.newCall(request).execute();
            r.close();
        } catch (Exception e) {
            DialogUtils.showError("Cannot connect to proxy at \"" + host + "\" on port " + port);
            return;
        }
        // The box is always selected at this point; the host is stored trimmed, while the port is
        // stored as typed.
        PropertyUtils.setBooleanValue("useproxy", checkUseProxy.isSelected());
        PropertyUtils.setProperty("proxyhost", host);
        PropertyUtils.setProperty("proxyport", tfPort.getText());
        PropertyUtils.setProperty("proxyuser", tfUsername.getText());
        PropertyUtils.setProperty("proxypassword", tfPassword.getText());
        PropertyUtils.setProperty("proxydomain", tfDomain.getText());

        ProxySettings.apply();
        hideWindow();
    }
}
