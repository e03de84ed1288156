/*
 * Shows a message's sender addresses, formatted by MailUtils.formatAddresses, in a table cell.
 * Read messages get a light font and unread ones a regular font at the cell's current size. A
 * message whose labels include any trash folder is shown as a struck-out Label graphic instead of
 * plain text.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

final class SenderTableCell extends MailMessageBaseTableCellWithListener {

    @Override
    protected final void renderMessage(MailMessage senderEmail, boolean b) {
        // When b is true, both text and graphic are cleared so a reused cell keeps nothing from
        // its earlier row.
        if (!b) {
            Font font = senderEmail.seen ? MailUtils.createLightFont(getFont().getSize()) :
                    MailUtils.createRegularFont(getFont().getSize());
            MailUtils mailUtils = MailUtils.INSTANCE;
            String senderList = MailUtils.formatAddresses(senderEmail.getMailFrom());
            MailManager mailManager1 = MailManager.INSTANCE;
            MailStore mailStore = MailManager.getStore();
            // The label links are looked up in the mail store on every render, and a single trash
            // label is enough to strike the sender out.
            boolean trash = mailStore.getLabelLinks().getLabels(senderEmail).stream().anyMatch(MailLabel::isTrashFolder);
            if (trash) {
                // The text is nulled so only the struck-out graphic shows, and the font is set on
                // that Label rather than on the cell.
                setText(null);
                Label strikedOut = new Label(senderList);
                strikedOut.setFont(font);
                strikedOut.getStyleClass().add("strikethrough");
                setGraphic(strikedOut);
            } else {
                setFont(font);
                setText(senderList);
                setGraphic(null);
            }
        } else {
            setText("");
            setGraphic(null);
        }
    }

}
