/*
 * Brings the read flag of the messages in the email table in line with the mail store whenever a
 * change is signalled. Through the view's refresh throttle, it copies the table items on the FX
 * thread. It then compares each item's seen flag with the stored message of the same key on the
 * mail manager's executor. Finally it writes only the differing flags back on the FX thread and
 * refreshes the table.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.model.db.mails.MailMessage;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

final class SeenStatusSyncListener implements CalendarFilterListener {

    private EmailView view;

    SeenStatusSyncListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void changed() {
        view.refreshThrottle.schedule(() -> {
            MailManager mailManager = MailManager.INSTANCE;
            Platform.runLater(() -> {
            // The snapshot lets the executor read the items without touching the live list off the
            // FX thread.
            List<MailMessage> items = new ArrayList<>(view.tableViewEmails.getItems());
            MailManager.getExecutor().submit(() -> {
                // IdentityHashMap keys by the item object itself, so the exact table row objects
                // are updated even if equals treats distinct objects as equal.
                Map<MailMessage, Boolean> updates = new IdentityHashMap<>();
                for (MailMessage message : items) {
                    MailManager mailManager1 = MailManager.INSTANCE;
                    MailStore mailStore = MailManager.getStore();
                    MailMessage mailStored = mailStore.getMessages().findByPk(message.pk);
                    if (mailStored != null) {
                        if (message.seen != mailStored.seen) {
                            updates.put(message, mailStored.seen);
                        }
                    }
                }
                if (!updates.isEmpty()) {
                    Platform.runLater(() -> {
                        updates.forEach((m, s) -> m.seen = s);
                        view.tableViewEmails.refresh();
                    });
                }
            });
            });
        }, null);
    }

}
