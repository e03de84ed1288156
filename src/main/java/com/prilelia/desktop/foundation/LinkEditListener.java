/*
 * The TimerTask that a ThrottledRunner schedules for one submission. It runs only if its token is
 * still in pendingMarkers and runner.lastRun still equals the value seen at submit time. The check
 * and the later removal of the token hold the runner's lock, but runnable and fallback run outside
 * it, so they can take time without blocking new submissions.
 */
package com.prilelia.desktop.foundation;

import java.util.Date;
import java.util.TimerTask;

/**
 * The delayed run of a {@link ThrottledRunner}: runs its runnable, then its fallback, unless a
 * newer submission has replaced this one.
 */
final class LinkEditListener extends TimerTask {
    private final ThrottledRunner runner;
    private final Date lastRunAtSubmit;
    private final Date token;

    LinkEditListener(ThrottledRunner runner, Date lastRunAtSubmit, Date token) {
        this.runner = runner;
        this.lastRunAtSubmit = lastRunAtSubmit;
        this.token = token;
    }

    @Override
    public void run() {
        Runnable runnable;
        Runnable fallback;
        synchronized (runner) {
            if (!runner.pendingMarkers.contains(token) || !runner.lastRun.equals(lastRunAtSubmit)) {
                return;
            }
            // Both are read under the lock, so the code that runs is what was current at the time
            // of the check.
            runnable = runner.runnable;
            fallback = runner.fallback;
        }
        try {
            runnable.run();
            if (fallback != null) {
                fallback.run();
            }
        } finally {
            synchronized (runner) {
                runner.pendingMarkers.remove(token);
            }
        }
    }
}
