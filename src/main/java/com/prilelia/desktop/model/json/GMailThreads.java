/*
 * Reads one page of Gmail threads and turns each thread into a MailThread row for an account.
 */
package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailThread;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Gmail API users.threads.list (JSON), a page at a time.
 */
public class GMailThreads {
    public List<GMailThread> threads;
    public String nextPageToken;

    public static class GMailThread {
        public String id;
        public String snippet;
        public BigInteger historyId;
        public List<GMailUserMessage> messages;

        /**
         * Builds an unsaved row whose pk stays 0. Message ids are joined with single spaces, so
         * ids a1 and b2 give "a1 b2". An empty list gives an empty string, and a null list leaves
         * messageIds null.
         */
        public MailThread asMailThread(MailAccount account) {
            MailThread thread = new MailThread();
            thread.fkMailAccount = account.getPk();
            thread.threadId = id;
            thread.historyId = historyId;
            thread.snippet = snippet;
            if (messages != null) {
                thread.messageIds = messages.stream().map(m -> m.id).collect(Collectors.joining(" "));
            }
            return thread;
        }
    }
}
