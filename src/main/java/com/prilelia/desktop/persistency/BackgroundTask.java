/*
 * Runnable that, when run, only writes its kind number and text to the global java.util.logging
 * logger; both values are fixed in the constructor.
 */
package com.prilelia.desktop.persistency;

import java.util.logging.Logger;

/**
 * Work started by PropertyUtils.startBackgroundTask on its own thread: it records the task kind
 * and its text in the log.
 */
public class BackgroundTask implements Runnable {

    private final int kind;
    private final String text;

    public BackgroundTask(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        Logger.getGlobal().info("Background task " + kind + ": " + text);
    }
}
