/*
 * Builds a window with a ProgressIndicator above label1, which callers update through getLabel1.
 * show creates and displays it in one step, and dismiss closes it through
 * DialogUtils.runOnFxThread, so dismiss may be called from a worker thread.
 */
package com.prilelia.desktop.foundation;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A small modal window with a busy indicator and a line of progress text.
 */
public final class ProgressDialog {
    private final Stage stage = new Stage();
    private final Label label1 = new Label();

    private ProgressDialog(Window owner) {
        VBox box = new VBox(10, new ProgressIndicator(), label1);
        box.setPadding(new Insets(20));
        stage.setScene(new Scene(box));
        DialogUtils.styleScene(stage.getScene());
        // Without an owner the stage is neither owned nor modal.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        // Consuming every close request keeps the user from closing the window, so only dismiss
        // closes it.
        stage.setOnCloseRequest(e -> e.consume());
    }

    public static ProgressDialog show(Window owner) {
        ProgressDialog dialog = new ProgressDialog(owner);
        dialog.stage.show();
        return dialog;
    }

    public Label getLabel1() {
        return label1;
    }

    public void dismiss() {
        DialogUtils.runOnFxThread(stage::close);
    }
}
