/*
 * Refreshes the email view's body by calling refreshBody whenever the Redrawable callback fires.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.persistency.Redrawable;

final class EmailViewRedrawListener implements Redrawable {

    private EmailView view;

    EmailViewRedrawListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void redraw() {
        view.refreshBody();
    }

}
