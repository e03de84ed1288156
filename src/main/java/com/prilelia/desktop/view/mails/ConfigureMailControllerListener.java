/*
 * Passes the view's current message to a controller. configureController casts the object it
 * receives to MailStructureController and hands it EmailView.currentMessage.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.MailStructureController;
import com.prilelia.desktop.foundation.ControllerCallback;

final class ConfigureMailControllerListener implements ControllerCallback {

    private EmailView view;

    ConfigureMailControllerListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void configureController(Object stage) {
        ((MailStructureController) stage).setMailMessage(view.currentMessage);
    }

}
