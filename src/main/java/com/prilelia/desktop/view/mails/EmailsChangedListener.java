/*
 * Adds changed messages to the email table when they are addressed to the sender of the message
 * currently displayed. Nothing happens when no message is displayed, and null entries and messages
 * already in the table are skipped.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.Callback3;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.mails.MailMessage;

import org.apache.commons.lang.StringUtils;

final class EmailsChangedListener implements Callback3<MailMessage> {

    private EmailView view;

    EmailsChangedListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void changed(MailMessage[] messages) {
        // add messages addressed to the sender of the displayed message
        if (view.displayedMessage != null) {
            for (MailMessage change : messages) {
                // StringUtils.equals treats two nulls as equal, so a change with no recipient
                // matches a displayed message with no sender.
                if (change != null && StringUtils.equals(change.mailTo, view.displayedMessage.mailFrom)) {
                    if (!view.tableViewEmails.getItems().contains(change)) {
                        DialogUtils.runLater(() -> view.tableViewEmails.getItems().add(change));
                    }
                }
            }
        }
    }

}
