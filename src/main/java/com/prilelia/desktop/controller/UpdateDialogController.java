/*
 * Controller for an update dialog loaded from FXML. It shows a version's news page in a web view
 * and starts or stops a download through a DownloadListener supplied by the caller. One Download
 * button alternates between starting and stopping, tracked by buttonDownloadStatus, and the
 * progress bar and label are shown only while a download runs. The listener must be set before
 * either button is pressed.
 */
package com.prilelia.desktop.controller;

import com.prilelia.common.http.HttpClientFactory;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.json.PrileLiaVersion;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

public class UpdateDialogController implements Initializable {

    /**
     * The public fields are filled by the FXML loader, matched by fx:id.
     */
    public WebView webview;
    public ProgressBar progressDownload;
    public Label labelDownloading;
    public Button buttonClose;
    public Button buttonDownload;
    public Pane paneDownloadProgress;

    private PrileLiaVersion version;
    private DownloadListener downloadListener;

    private ResourceBundle bundle;

    /**
     * Action the next press of the download button performs; it starts at DOWNLOAD.
     */
    private ButtonDownloadStatus buttonDownloadStatus = ButtonDownloadStatus.DOWNLOAD;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Kept for the texts of the stop and download button states.
        this.bundle = resources;

        showProgressViews(false);
    }

    public void showProgressViews(boolean show) {
        DialogUtils.setVisibleManaged(progressDownload, show);
        DialogUtils.setVisibleManaged(labelDownloading, show);
    }

    public void onDownload(ActionEvent actionEvent) {
        // Each press runs the current state's action, swaps the button text and flips the state,
        // so every start is followed by a stop on the next press.
        switch (buttonDownloadStatus) {
            case DOWNLOAD:
                downloadListener.startDownload(this);
                buttonDownload.setText(bundle.getString("stop"));
                buttonDownloadStatus = ButtonDownloadStatus.STOP;

                showProgressViews(true);
                break;

            case STOP:
                downloadListener.stopDownload();
                buttonDownload.setText(bundle.getString("download"));
                buttonDownloadStatus = ButtonDownloadStatus.DOWNLOAD;

                showProgressViews(false);
                break;

        }
    }

    public void onClose(ActionEvent actionEvent) {
        // Calls stopDownload even when no download was started, then hides the dialog's window.
        downloadListener.stopDownload();
        webview.getScene().getWindow().hide();
    }

    public void hide() {
        progressDownload.getScene().getWindow().hide();
    }

    public void setProgress(double value) {
        // ProgressBar expects values from 0 to 1; a negative value shows an indeterminate bar.
        progressDownload.setProgress(value);
    }

    public void setPrileLiaVersion(PrileLiaVersion prileLiaVersion) {
        // The version must be non-null, since its newsurl is read right away; the URL goes through
        // HttpClientFactory.routedUrl before the web view loads it.
        this.version = prileLiaVersion;

        // Load news page
        webview.getEngine().load(HttpClientFactory.routedUrl(version.newsurl));
    }

    public void setDownloadSelectedListener(DownloadListener downloadSelectedListener) {
        this.downloadListener = downloadSelectedListener;
    }

    public PrileLiaVersion getPrileLiaVersion() {
        return version;
    }
}
