/*
 * Reads a Gmail message with its MIME part tree and converts its ids, date, headers and labels
 * into a MailMessage row for an account.
 */
package com.prilelia.desktop.model.json;

import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailMessage;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;

/**
 * Gmail API users.messages resource (JSON): the message's ids, labels, headers and, with
 * format=raw, the whole message base64url-encoded in raw.
 */
public class GMailUserMessage {
    public String id;
    public String threadId;
    public List<String> labelIds;
    public String snippet;
    public BigInteger historyId;
    public Long internalDate;
    public Integer sizeEstimate;
    public String raw;
    public Part payload;

    /**
     * A MIME part. parts nests further Part objects, so a message forms a tree whose parts carry
     * their content in body.
     */
    public static class Part {
        public String partId;
        public String mimeType;
        public String filename;
        public List<Header> headers;
        public Body body;
        public List<Part> parts;
    }

    public static class Header {
        public String name;
        public String value;
    }

    /**
     * Holds the part's inline data or the attachmentId to fetch it by, together with its size.
     */
    public static class Body {
        public String attachmentId;
        public Integer size;
        public String data;
    }

    /**
     * The message of the account with its headers and flags; the content is loaded later.
     */
    public MailMessage asMailMessage(MailAccount account) {
        MailMessage message = new MailMessage();
        message.fkMailAccount = account.getPk();
        message.mailId = id;
        message.threadId = threadId;
        message.historyId = historyId;
        message.snippet = snippet;
        if (internalDate != null) {
            // internalDate is in milliseconds since the epoch, which the Date constructor takes
            // directly; without it, mailDateAsDate keeps its default.
            message.mailDateAsDate = new Date(internalDate);
        }
        if (payload != null && payload.headers != null) {
            // Headers are passed to parseHeader one at a time, in the order the server listed
            // them.
            for (Header header : payload.headers) {
                message.parseHeader(header.name, header.value);
            }
        }
        if (labelIds != null) {
            // A message counts as seen unless it carries UNREAD. With no label list at all, the
            // three flags keep their defaults.
            message.seen = !labelIds.contains("UNREAD");
            message.flagged = labelIds.contains("STARRED");
            message.draft = labelIds.contains("DRAFT");
        }
        return message;
    }
}
