/*
 * Action handler that copies the detail view's event display comment to the clipboard. view.event
 * is read on each click, so a reloaded event's comment is used.
 */
package com.prilelia.desktop.view.detail;

import com.prilelia.desktop.foundation.DialogUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class CopyCommentHandler implements EventHandler<ActionEvent> {

    private DetailView view;

    CopyCommentHandler(DetailView view) {
        this.view = view;
    }

    @Override
    public final void handle(ActionEvent event) {
        DialogUtils.copyToClipboard(view.event.getDisplayComment());
    }
}
