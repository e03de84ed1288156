/*
 * A closable rows view whose close check always asks the user in a warning dialog and reports the
 * choice through the FutureResult.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.foundation.ClosableView;
import com.prilelia.desktop.foundation.FutureResult;

import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Sidebar rows view with unsaved changes: closing it asks whether the changes are discarded.
 */
public abstract class BasePaneRowsConfirmCancelSidebarView extends BasePaneRowsVBox implements ClosableView {

    /**
     * Only stored here; it is set through setIsInPopUpWindow.
     */
    protected boolean inPopUpWindow;

    public BasePaneRowsConfirmCancelSidebarView(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * Leaving the view needs no work here.
     */
    @Override
    public void leaveView() {
    }

    @Override
    public void setIsInPopUpWindow(boolean popUpWindow) {
        inPopUpWindow = popUpWindow;
    }

    /**
     * Asks whether the changes are discarded; the answer is true when they are.
     */
    @Override
    public void canBeClosed(FutureResult<Boolean> result) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // The dialog gets an owner only when the view is attached to a scene.
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
        }
        alert.setTitle(resourceBundle.getString("warning"));
        alert.setHeaderText(resourceBundle.getString("discardchanges"));
        ButtonType discard = new ButtonType(resourceBundle.getString("discard"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancel = new ButtonType(resourceBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(discard, cancel);
        // showAndWait blocks until the dialog closes. Closing it without a button yields cancel,
        // so only the discard button gives true.
        result.finished(alert.showAndWait().orElse(cancel) == discard);
    }
}
