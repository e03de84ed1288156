/*
 * A logging Handler that keeps formatted records in a bounded in-memory queue so they can be read
 * back later. One instance is shared process-wide through setInstance and getInstance. Instance
 * methods synchronize on the handler, so publishing and reading from different threads don't
 * interleave.
 */
package com.prilelia.desktop.foundation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the latest log messages in memory, when no log file can be written.
 */
public class ErrorLogHandler extends Handler {
    /**
     * Beyond this size the oldest messages are dropped, so the 1001st record evicts the first one.
     */
    private static final int CAPACITY = 1000;
    private static ErrorLogHandler instance;
    private final Deque<String> messages = new ArrayDeque<>();

    public static synchronized void setInstance(ErrorLogHandler handler) {
        instance = handler;
    }

    /**
     * Returns null until setInstance has been called. Static synchronization locks the class, not
     * the handler.
     */
    public static synchronized ErrorLogHandler getInstance() {
        return instance;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // Uses the formatter when one is set; otherwise it stores the raw message, whose {0}
        // placeholders stay unfilled.
        messages.addLast(getFormatter() != null ? getFormatter().format(record) : record.getMessage());
        while (messages.size() > CAPACITY) {
            messages.removeFirst();
        }
    }

    public synchronized List<String> getMessages() {
        // Returns a copy, so callers can iterate it while new records arrive.
        return new ArrayList<>(messages);
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        messages.clear();
    }
}
