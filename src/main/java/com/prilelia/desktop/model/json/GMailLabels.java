/*
 * Lists an account's labels with their visibility settings and their message and thread counts.
 * The counts are Integer and stay null when the server leaves them out.
 */
package com.prilelia.desktop.model.json;

import java.util.List;

/**
 * Gmail API users.labels.list (JSON).
 */
public class GMailLabels {
    public List<GMailLabel> labels;

    public static class GMailLabel {
        public String id;
        public String name;
        public String type;
        public String messageListVisibility;
        public String labelListVisibility;
        public Integer messagesTotal;
        public Integer messagesUnread;
        public Integer threadsTotal;
        public Integer threadsUnread;
    }
}
