/*
 * Reads one page of change records, each listing messages added, deleted or relabelled. historyId
 * is the server's current id, and nextPageToken leads to the next page.
 */
package com.prilelia.desktop.model.json;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Gmail API users.history.list (JSON): the changes since a history id.
 */
public class GMailHistory {
    /**
     * Starts as an empty list, so a response without a history key yields no records instead of
     * null.
     */
    public List<History> history = new ArrayList<>();
    public BigInteger historyId;
    public String nextPageToken;

    public static class History {
        public BigInteger id;
        public List<Message> messages;
        public List<Message> messagesAdded;
        public List<Message> messagesDeleted;
        public List<Message> labelsAdded;
        public List<Message> labelsRemoved;

        /**
         * One changed message; labelIds are the labels added or removed.
         */
        public static class Message {
            public GMailUserMessage message;
            public List<String> labelIds;
        }
    }
}
