/*
 * Redraws the single-message display by passing the view's current message back to
 * showSelectedEmail whenever redraw is called.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.persistency.Redrawable;

final class SelectedMailRedrawListener implements Redrawable {

    private EmailView view;

    SelectedMailRedrawListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void redraw() {
        view.showSelectedEmail(view.currentMessage);
    }

}
