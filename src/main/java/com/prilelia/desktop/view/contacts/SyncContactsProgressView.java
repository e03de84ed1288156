/*
 * Shows a contact sync as a scrolling list of message labels and collects the state the sync hands
 * back. The sync calls syncAccount or addMessage as it works and addDeletedContact for each
 * removal. At the end it calls syncFinished, which passes this view to the callback so the
 * callback can read getDeletedContacts and getOwner.
 */
package com.prilelia.desktop.view.contacts;

import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.Contact;
import com.prilelia.desktop.view.SyncFinishedCallback;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Progress pane of a contact sync: one line per message, the contacts deleted by the sync, and the
 * callback told when the sync has finished.
 */
public class SyncContactsProgressView extends BasePaneRowsVBox {

    public final ViewContext programSettings;

    private final SyncFinishedCallback finishedCallback;

    private final Window owner;

    private final FormBuilder labelContainer;

    /**
     * Filled by the sync and handed out as is through getDeletedContacts.
     */
    private final List<Contact> deletedContacts = new ArrayList<>();

    public SyncContactsProgressView(ViewContext programSettings, SyncFinishedCallback finishedCallback, Window owner) {
        super(programSettings.bundle);
        this.programSettings = programSettings;
        this.finishedCallback = finishedCallback;
        this.owner = owner;
        getStyleClass().add("sync-view-single");

        paneRows.addTitle(programSettings.bundle.getString("contacts"));

        // The inner box takes the row container's spacing, so messages are spaced like the rows
        // around them.
        VBox vBox = new VBox(paneRows.container.getSpacing());
        paneRows.addRow(vBox);
        labelContainer = new FormBuilder(vBox);
        // Keeps the newest message in view.
        vBox.heightProperty().addListener((observable, oldValue, newValue) -> vboxScrollpane.setVvalue(1.0));
    }

    public void addMessage(String message) {
        Logger.getGlobal().info(message);
        // Logging happens on the calling thread, while the label is added later on the JavaFX
        // application thread, so the sync may call this from a background thread.
        Platform.runLater(() -> labelContainer.addNode(new Label(message)));
    }

    public void syncAccount(Account account) {
        addMessage(programSettings.bundle.getString("sync") + ": " + account.getName());
    }

    public void addDeletedContact(Contact contact) {
        deletedContacts.add(contact);
    }

    public List<Contact> getDeletedContacts() {
        return deletedContacts;
    }

    public Window getOwner() {
        return owner;
    }

    /**
     * Without a callback, the end of the sync is not reported.
     */
    public void syncFinished() {
        if (finishedCallback != null) {
            finishedCallback.finished(this);
        }
    }
}
