/*
 * Tracks the progress views of running syncs in a set alongside the column that shows them; both
 * change only inside Platform.runLater, so they change on the FX thread in call order. finished
 * drops a view and, when none is left, schedules the close.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.HashSet;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The sync window: one progress view per running sync, one below the other. When every sync has
 * finished, the window closes after two seconds.
 */
public class SyncMultiWindow extends StackPane implements SyncFinishedCallback {

    private final ViewContext context;

    private final VBox views = new VBox(10);

    /**
     * Membership rather than a count: a view reported twice, or one never added, cannot push the
     * tally wrong.
     */
    private final Set<Node> running = new HashSet<>();

    public SyncMultiWindow(ViewContext context) {
        this.context = context;
        getStyleClass().add("sync-window");
        ScrollPane scrollPane = new ScrollPane(views);
        scrollPane.setFitToWidth(true);
        // Built at once, not when the window is first shown: the skin puts the views into this
        // window's scene, where a progress view of a sync whose window is not shown opens dialogs.
        scrollPane.setSkin(new ScrollPaneSkin(scrollPane));
        getChildren().add(scrollPane);
    }

    public void addSyncProgressView(Node progressView) {
        Platform.runLater(() -> {
            running.add(progressView);
            views.getChildren().add(progressView);
        });
    }

    /**
     * Whether a sync shown in this window has not finished yet.
     */
    public boolean isSyncRunning() {
        // Reads the set directly, so views whose addition is still queued in runLater are not
        // counted yet.
        return !running.isEmpty();
    }

    @Override
    public void finished(Node progressView) {
        Platform.runLater(() -> {
            running.remove(progressView);
            // No close is scheduled while this pane has no scene or the scene has no window.
            if (running.isEmpty() && getScene() != null && getScene().getWindow() != null) {
                PauseTransition pause = new PauseTransition(Duration.seconds(2));
                pause.setOnFinished(event -> {
                    // Checked again after the pause: a sync added during those two seconds keeps
                    // the window open.
                    if (running.isEmpty() && getScene() != null && getScene().getWindow() != null) {
                        getScene().getWindow().hide();
                    }
                });
                pause.play();
            }
        });
    }
}
