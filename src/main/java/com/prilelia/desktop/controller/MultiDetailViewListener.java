/*
 * Reapplies colors to the view's selected items whenever the observed boolean changes, passing on
 * the new value.
 */
package com.prilelia.desktop.controller;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class MultiDetailViewListener implements ChangeListener<Boolean> {
    private final MultiDetailView view;

    MultiDetailViewListener(MultiDetailView view) {
        this.view = view;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Boolean newValue1 = newValue;
        // Only the new value is used; the old value is ignored.
        view.applyColorToEvents(newValue1, view.selectedItems, view.layoutContext);
    }
}
