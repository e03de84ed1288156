/*
 * Plays a Media inside an FXML-defined control. configure sizes the view and starts loading: a
 * blocking HEAD request through the shared OkHttp client checks the source, and only on success a
 * MediaPlayer is created and started. If the player reports an error, the same source is tried
 * once more with an flv extension, and flv sources are shown flipped vertically. A single primary
 * click toggles pause, the play image appears on pause and at the end, and failures replace the
 * progress indicator with a localized message. The FXML fields must be filled before configure is
 * called.
 */
package com.prilelia.desktop.view;

import com.prilelia.common.http.HttpClientFactory;
import com.prilelia.desktop.view.custom.BaseControl;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;

public class VideoView extends BaseControl {

    @FXML
    public MediaView mediaView;

    @FXML
    public ImageView imageViewPlayButton;

    @FXML
    public ProgressIndicator progressIndicatorVideo;

    @FXML
    public Label labelErrorVideo;

    @FXML
    public StackPane videoStackPane;

    private MediaPlayer player;
    private Media media;
    private ResourceBundle bundle;

    public VideoView() {
        super();
    }

    public VideoView(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * The stack pane is 32 pixels wider than the video, e.g. a width of 640 gives a fit width of
     * 640 and a pane width of 672.
     */
    public void configure(Media media, int width, ResourceBundle bundle) {
        this.media = media;
        this.bundle = bundle;

        videoStackPane.setPrefWidth(width + 32);
        mediaView.setFitWidth(width);
        loadVideo();
    }

    private void loadVideo() {
        try {
            // A HEAD request checks the source before any player is created. If it fails, the
            // stack trace is printed and an error text is shown.
            Response response = HttpClientFactory.getClient().newCall(new Request.Builder().head().url(media.getSource()).build()).execute();
            // A non-success status is turned into an exception so it reaches the same error
            // display as a network failure.
            if (!response.isSuccessful()) {
                throw new HttpException(response.message());
            } else {
                response.close();
            }
            startPlayback(media);
        } catch (Exception error) {
            error.printStackTrace();
            // The message joins the bundle's text with the exception's toString, so the cause
            // shows up in the UI.
            showError(bundle.getString("pleasecheckyourinternetconnection") + " (" + error.toString() + ")");
        }
    }

    private void showError(String string) {
        // Hiding the indicator ends the loading state so only the error label remains.
        progressIndicatorVideo.setVisible(false);
        labelErrorVideo.setText(string);
    }

    private void startPlayback(Media media) {
        player = new MediaPlayer(media);
        mediaView.setMediaPlayer(player);
        player.setOnReady(() -> progressIndicatorVideo.setVisible(false));
        player.setOnError(() -> {
            // Only a non-flv source is retried: the text after the last dot becomes flv, e.g.
            // clip.mp4 turns into clip.flv, and a source with no dot gets .flv appended. When the
            // flv source fails too, the player's own error message is shown, so there is at most
            // one retry.
            if (!this.media.getSource().endsWith(".flv")) {
                try {
                    this.media = new Media(StringUtils.substringBeforeLast(this.media.getSource(), ".") + ".flv");
                    startPlayback(this.media);
                } catch (Exception error) {
                    error.printStackTrace();
                    showError(bundle.getString("pleasecheckyourinternetconnection") + " (" + error.toString() + ")");
                }
                return;
            }
            showError(player.getError().getLocalizedMessage());
        });
        player.setOnEndOfMedia(() -> imageViewPlayButton.setVisible(true));
        // Resetting to 1 for other sources keeps an earlier flip from carrying over when playback
        // restarts.
        if (media.getSource().endsWith(".flv")) setScaleY(-1.0);
        else setScaleY(1.0);
        player.play();
        mediaView.setOnMouseClicked(mouseEvent -> {
            // Only single primary clicks count; any status other than PAUSED, such as playing or
            // stopped, leads to a pause.
            if (mouseEvent.getClickCount() != 1 || mouseEvent.getButton() != MouseButton.PRIMARY) return;
            if (player.getStatus() == MediaPlayer.Status.PAUSED) {
                player.play();
                imageViewPlayButton.setVisible(false);
            } else {
                player.pause();
                imageViewPlayButton.setVisible(true);
            }
        });
    }

    /**
     * Needs a player, so startPlayback must have run. At the end of the media the whole load is
     * repeated, including the HEAD check and a new player; otherwise playback just resumes.
     */
    public void onPlay(MouseEvent mouseEvent) {
        imageViewPlayButton.setVisible(false);
        //Video is finished? reload video stream
        if (player.getCurrentTime().equals(player.getTotalDuration())) loadVideo();
        else player.play();
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/video.fxml";
    }
}
