/*
 * Implements ConnectionCallback so that running it inside a transaction stacks the "emailslist"
 * view above the "detailPane" view through the static ModularLayoutView helper, keeping a
 * reference to the DetailPaneLayoutTask that created it.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.ConnectionCallback;
import com.prilelia.desktop.view.modularlayout.ModularLayoutView;

import java.sql.Connection;

/**
 * Places the e-mails list on top of the detail pane.
 *
 */
final class DetailPaneLayoutTransaction implements ConnectionCallback {

    private DetailPaneLayoutTask owner;

    DetailPaneLayoutTransaction(DetailPaneLayoutTask owner) {
        this.owner = owner;
    }

    @Override
    public final void runInTransaction(Connection connection) {
        ModularLayoutView.addViewOnTopOfOtherView("emailslist", "detailPane");
    }

}
