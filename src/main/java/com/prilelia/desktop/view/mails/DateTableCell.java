/*
 * Shows a mail message's internal date in a table cell, formatted with the date-time format from
 * the view context settings. Read messages get a light font and unread ones a regular font, both
 * at the cell's current size. Messages with any trash-folder label are shown through a struck-out
 * Label graphic instead of plain text.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.model.db.mails.MailLabel;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.control.Label;
import javafx.scene.text.Font;

final class DateTableCell extends MailMessageBaseTableCellWithListener {

    private final ViewContext modularLayout;

    public DateTableCell(ViewContext modularLayout) {
        this.modularLayout = modularLayout;
    }

    @Override
    protected final void renderMessage(MailMessage date, boolean b) {
        // When b is true, both text and graphic are cleared so a reused cell shows nothing from an
        // earlier row.
        if (!b) {
            Font font = date.seen ? MailUtils.createLightFont(getFont().getSize()) :
                    MailUtils.createRegularFont(getFont().getSize());
            String formattedDate = modularLayout.settings.getDateTimeFormat().format(date.internalDate);
            MailManager mailManager1 = MailManager.INSTANCE;
            MailStore mailStore = MailManager.getStore();
            // The mail store's label links are queried on every render, and a single trash label
            // among the message's labels is enough to strike the date out.
            boolean trash = mailStore.getLabelLinks().getLabels(date).stream().anyMatch(MailLabel::isTrashFolder);
            if (trash) {
                // The text is nulled so only the graphic shows, and the font is set on the Label
                // itself rather than on the cell.
                setText(null);
                Label strikedOut = new Label(formattedDate);
                strikedOut.setFont(font);
                strikedOut.getStyleClass().add("strikethrough");
                setGraphic(strikedOut);
            } else {
                setFont(font);
                setText(formattedDate);
                setGraphic(null);
            }
        } else {
            setText("");
            setGraphic(null);
        }
    }

}
