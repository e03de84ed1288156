/*
 * One page of message stubs; nextPageToken asks for the page after it.
 */
package com.prilelia.desktop.model.json;

import java.util.List;

/**
 * Gmail API users.messages.list (JSON): message ids, a page at a time.
 */
public class GMailUserMessages {
    public List<GMailUserMessage> messages;
    public String nextPageToken;
}
