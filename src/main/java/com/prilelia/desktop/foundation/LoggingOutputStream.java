/*
 * Buffers the bytes written to it and, on each flush, decodes them as UTF-8 and logs the text at
 * the fixed level. Nothing is logged until flush is called, for example by a PrintStream with
 * autoflush on println.
 */
package com.prilelia.desktop.foundation;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An output stream (e.g. for System.err) that writes each line to a logger.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
    private final Logger logger;
    private final Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /** Logs what was written since the last flush, without the trailing line break. */
    @Override
    public synchronized void flush() {
        String text = new String(toByteArray(), StandardCharsets.UTF_8);
        // The buffer is reset before logging, so the next flush starts empty even if logger.log
        // throws.
        reset();
        // Strips every trailing CR and LF, so "oops\r\n\n" logs "oops" and a flush of only line
        // breaks logs nothing. Line breaks inside the text stay in one record.
        while (text.endsWith("\n") || text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (!text.isEmpty()) {
            logger.log(level, text);
        }
    }
}
