/*
 * Shows one stored link as a row with a leading icon, the clickable link text and a delete button,
 * and for links that StageWindow.isGoogleDocsUrl accepts it replaces the placeholder icon with a
 * Drive thumbnail. The thumbnail is looked up in three stages: ThumbnailCache's in-memory image,
 * then its disk copy on the ThumbnailCache executor, then a Google Drive API v3 metadata call
 * followed by a download of the returned thumbnailLink or iconLink. A downloaded image is put into
 * memory and saved to disk, so later rows for the same file id stop at an earlier stage. Every
 * image is set on the view through Platform.runLater, and any failure only prints to System.err
 * and leaves the placeholder in place.
 */
package com.prilelia.desktop.view.tasks;

import app.color.ColorUtils;
import com.prilelia.common.http.HttpClientFactory;
import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.ThumbnailCache;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.persistency.CalendarData;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.StageWindow;

/**
 * UI component for displaying a link row with delete button.
 * Shows a link icon or Google Drive thumbnail as the first element.
 */
public class GoogleDriveLinkRow extends HBox {

    /**
     * The link text as passed in; it is shown in the label and opened on click.
     */
    private String link;
    /**
     * Drive file id taken from the link; it stays null for non-Drive links or when extraction
     * yields nothing, and then no thumbnail load starts.
     */
    private String fileId;
    private boolean isDriveLink;
    /**
     * Used only to find the Google Drive account for the thumbnail download; it may be null, in
     * which case the download stage is skipped.
     */
    private CalendarData dataStore;
    /**
     * Run by the delete button; stays null until setOnDeleteListener is called, so clicking delete
     * before that does nothing.
     */
    private Runnable deleteListener;
    /**
     * Only created for Drive links; for other links it remains null and the icon is a text label
     * instead.
     */
    private ImageView thumbnailView;

    public GoogleDriveLinkRow(String link, CalendarData dataStore) {
        super(10);
        this.link = link;
        this.dataStore = dataStore;
        // The Drive decision is made once here and controls both which icon node is built and
        // whether the thumbnail load starts.
        this.isDriveLink = StageWindow.isGoogleDocsUrl(link);
        if (isDriveLink) {
            this.fileId = StageWindow.extractDriveFileId(link);
        }

        setPadding(new Insets(5, 0, 5, 0));
        setStyle("-fx-alignment: center-left;");

        // Create icon or thumbnail
        Node iconNode;
        if (isDriveLink) {
            // Google Drive thumbnail
            thumbnailView = new ImageView();
            thumbnailView.setFitWidth(32);
            thumbnailView.setFitHeight(32);
            thumbnailView.setPreserveRatio(true);
            
            // Try to load link icon from resources as placeholder
            try {
                // A missing or unreadable placeholder resource only leaves the view empty until a
                // thumbnail arrives; the exception is swallowed so the row is still built.
                javafx.scene.image.Image iconImage = EventFormatter.loadIcon("icons_link_24dp.png");
                if (iconImage != null) {
                    thumbnailView.setImage(iconImage);
                }
            } catch (Exception e) {
                // Ignore, will try to load thumbnail below
            }
            iconNode = thumbnailView;
        } else {
            // Regular link - small icon
            Label linkIcon = new Label("🔗");
            linkIcon.setStyle("-fx-font-size: 18; -fx-text-alignment: center;");
            iconNode = linkIcon;
        }

        // Link label (clickable)
        Label linkLabel = new Label(link);
        linkLabel.setWrapText(true);
        linkLabel.setStyle("-fx-text-fill: #0066cc; -fx-underline: true; -fx-cursor: hand;");
        // Failures from Browser.openURL are printed and not rethrown, so a bad link cannot break
        // the event handler.
        linkLabel.setOnMouseClicked(a -> {
            try {
                Browser.openURL(link, link);
            } catch (Exception e) {
                System.err.println("Error opening link: " + link);
            }
        });

        // Delete button
        Button deleteButton = new Button("✕");
        deleteButton.setStyle("-fx-padding: 2 6 2 6; -fx-font-size: 12;");
        // The row does not remove itself or touch dataStore; deleting is left entirely to the
        // registered listener.
        deleteButton.setOnAction(a -> {
            if (deleteListener != null) {
                deleteListener.run();
            }
        });

        getChildren().addAll(iconNode, linkLabel, deleteButton);
        // Giving the label all spare width pushes the delete button to the right edge and lets
        // long links wrap.
        HBox.setHgrow(linkLabel, Priority.ALWAYS);

        // Load Google Drive thumbnail asynchronously if it's a drive link
        if (isDriveLink && fileId != null) {
            GoogleDriveLinkRow row = this;
            
            // Check in-memory cache first
            Image cachedImage = ThumbnailCache.getImage(fileId);
            // A memory hit ends the constructor early, so no executor task is submitted for that
            // row.
            if (cachedImage != null) {
                javafx.application.Platform.runLater(() -> {
                    row.thumbnailView.setImage(cachedImage);
                });
                return;
            }
            
            // Load asynchronously from cache or download
            ThumbnailCache.getExecutor().execute(() -> {
                try {
                    // Try disk cache first
                    Image diskCached = ThumbnailCache.loadFromDisk(row.fileId);
                    if (diskCached != null) {
                        // A disk hit is also put into the memory cache, so the next row for the
                        // same file id stops at the memory check.
                        ThumbnailCache.putImage(row.fileId, diskCached);
                        javafx.application.Platform.runLater(() -> {
                            row.thumbnailView.setImage(diskCached);
                        });
                        return;
                    }
                    
                    // Download from API if not in cache
                    try {
                        Account account = row.dataStore != null ? row.dataStore.getGoogleDriveAccount() : null;
                        if (account == null) {
                            return; // No account configured
                        }
                        
                        // Authentication runs before the token is read for the Authorization
                        // header; an exception here falls into the inner catch and the placeholder
                        // stays.
                        account.authenticateOAuth2(new ColorUtils(), false);
                        
                        OkHttpClient client = HttpClientFactory.getClient();
                        
                        // Get file metadata to find thumbnail URL
                        Request metadataRequest = new Request.Builder()
                                .url("https://www.googleapis.com/drive/v3/files/" + row.fileId + 
                                     "?fields=thumbnailLink,iconLink,webContentLink")
                                .addHeader("Authorization", 
                                          account.getOauth2tokentype() + " " + 
                                          account.getOauth2accesstoken(new ColorUtils()))
                                .build();
                        
                        // Try-with-resources closes the response body whether or not the JSON
                        // parse succeeds.
                        try (Response metadataResponse = client.newCall(metadataRequest).execute()) {
                        if (metadataResponse.isSuccessful() && metadataResponse.body() != null) {
                            String json = metadataResponse.body().string();
                            com.fasterxml.jackson.databind.JsonNode root = 
                                    new com.fasterxml.jackson.databind.ObjectMapper().readTree(json);
                            
                            // Try to get thumbnailLink first, then iconLink
                            String thumbnailUrl = null;
                            com.fasterxml.jackson.databind.JsonNode thumbnailLinkNode = root.get("thumbnailLink");
                            com.fasterxml.jackson.databind.JsonNode iconLinkNode = root.get("iconLink");
                            
                            // thumbnailLink is preferred; iconLink is used only when thumbnailLink
                            // is absent or JSON null, and with neither nothing is downloaded.
                            if (thumbnailLinkNode != null && !thumbnailLinkNode.isNull()) {
                                thumbnailUrl = thumbnailLinkNode.asText();
                            } else if (iconLinkNode != null && !iconLinkNode.isNull()) {
                                thumbnailUrl = iconLinkNode.asText();
                            }
                            
                            if (thumbnailUrl != null) {
                                // Download thumbnail
                                Request thumbnailRequest = new Request.Builder()
                                        .url(thumbnailUrl)
                                        .build();
                                
                                // The thumbnail URL is fetched without the Authorization header,
                                // using the same shared client.
                                try (Response thumbnailResponse = client.newCall(thumbnailRequest).execute()) {
                                if (thumbnailResponse.isSuccessful() && thumbnailResponse.body() != null) {
                                    Image thumbnail = new Image(thumbnailResponse.body().byteStream());
                                    // A failed decode is neither cached nor shown, so a later row
                                    // can retry the download.
                                    if (!thumbnail.isError()) {
                                        // Cache it
                                        ThumbnailCache.putImage(row.fileId, thumbnail);
                                        // saveToDisk receives only the id, so putImage runs first
                                        // to place the image it is given.
                                        ThumbnailCache.saveToDisk(row.fileId);
                                        
                                        javafx.application.Platform.runLater(() -> {
                                            row.thumbnailView.setImage(thumbnail);
                                        });
                                    }
                                }
                                }
                            }
                        }
                        }
                    } catch (Exception e) {
                        // API call failed - just use default icon
                        System.err.println("Error downloading Google Drive thumbnail for fileId: " + row.fileId + " - " + e.getMessage());
                    }
                } catch (Exception e) {
                    // Reached by failures in the disk-cache stage; failures in the download stage
                    // are reported by the inner catch with the file id.
                    System.err.println("Error loading Google Drive thumbnail: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnDeleteListener(Runnable listener) {
        this.deleteListener = listener;
    }
}
