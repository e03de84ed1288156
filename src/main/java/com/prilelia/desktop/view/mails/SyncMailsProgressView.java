/*
 * Shows the progress of a mail sync as a titled pane holding a growing list of rows. addMessage,
 * syncAccount and syncFinished each post their work with Platform.runLater. As a result, rows and
 * the finish callback are handled on the FX thread, in the order the calls were made.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.view.SyncFinishListener;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class SyncMailsProgressView extends BasePaneRowsVBox {

    private final FormBuilder messageList;
    private ViewContext modularLayout;
    private SyncFinishListener finishListener;

    public SyncMailsProgressView(ViewContext modularLayout, SyncFinishListener finishListener) {
        super(modularLayout.bundle);
        this.modularLayout = modularLayout;
        this.finishListener = finishListener;
        getStyleClass().add("sync-view-single");
        paneRows.addTitle(modularLayout.bundle.getString("emails"));
        VBox vBox = new VBox(paneRows.container.getSpacing());
        paneRows.addRow(vBox);
        messageList = new FormBuilder(vBox);
        // Each time the message box grows, the scroll pane moves to the bottom so the newest row
        // stays visible.
        vBox.heightProperty().addListener((observableValue, number, t1) -> vboxScrollpane.setVvalue(1.0));
    }

    public void addMessage(String message) {
        Platform.runLater(() -> messageList.addNode(new Label(message)));
    }

    public void syncFinished() {
        // The listener receives this view, so it can tell which progress pane has finished.
        Platform.runLater(() -> finishListener.finished(this));
    }

    public void syncAccount(MailAccount account) {
        // Each account gets a bold heading made from the bundle's account text and the account
        // name.
        Platform.runLater(() -> messageList.createBoldLabel(modularLayout.bundle.getString("account") + ": " + account.getName()));
    }

}
