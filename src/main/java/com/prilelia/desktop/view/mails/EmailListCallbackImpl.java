/*
 * Handles the two actions of a MailActionListener on the email view. The first action removes the
 * emails given at construction from the table's items, and the second only clears the table's
 * selection.
 */
package com.prilelia.desktop.view.mails;

import javafx.collections.ObservableList;

final class EmailListCallbackImpl implements MailActionListener {

    private EmailView view;
    private ObservableList emails;

    EmailListCallbackImpl(EmailView view, ObservableList emails) {
        this.view = view;
        this.emails = emails;
    }

    @Override
    public final void onFirstAction() {
        view.tableViewEmails.getItems().removeAll(emails);
    }

    @Override
    public final void onSecondAction() {
        //Removes the current selection
        view.tableViewEmails.getSelectionModel().clearSelection();
    }

}
