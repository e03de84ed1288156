/*
 * Every decision is made in submit under the runner's lock. pendingMarkers holds one Date token
 * for each run that is waiting or executing, and lastRun holds the time of the last accepted
 * submit. pendingTask and pendingToken track the delayed task that may still be replaced.
 */
package com.prilelia.desktop.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread-safe class that ensures a certain minimal amount of time between subsequent executions of a
 * {@link java.lang.Runnable}.
 *
 * If immediate run is true, the runnable is executed immediately by a new temporary thread unless
 * another run is currently pending or running.
 */
public final class ThrottledRunner {
  /**
   * Starts at the epoch so that the first submit always passes the interval check.
   */
  Date lastRun = new Date(0);
  private long intervalMillis;
  private boolean force;
  private boolean immediate;
  private TimerTask pendingTask;
  private Object pendingToken;
  Runnable runnable;
  @Nullable Runnable fallback;
  List<Object> pendingMarkers = Collections.synchronizedList(new ArrayList<>());

  public ThrottledRunner(long intervalMillis, boolean force) {
    this.intervalMillis = intervalMillis;
    this.force = force;
  }

  public ThrottledRunner(long intervalMillis, boolean force, boolean immediate) {
    this.intervalMillis = intervalMillis;
    this.force = force;
    this.immediate = immediate;
  }

  public synchronized final void submit(@NotNull Runnable r, @Nullable Runnable fallback) {
    this.runnable = r;
    this.fallback = fallback;
    Date now = new Date();
    // A thread starts only while no token is pending; otherwise the call falls through to the
    // interval checks, and runnable and fallback are overwritten either way.
    if(immediate && pendingMarkers.size() == 0) {
      Runnable currentFallback = this.fallback;
      pendingMarkers.add(now);
      lastRun = now;
      new Thread(
              () -> {
                try {
                  r.run();
                  if(currentFallback != null) {
                    currentFallback.run();
                  }
                } finally{
                  synchronized(this) {
                    pendingMarkers.remove(now);
                  }
                }
      }).start();
    } else if((now.getTime() - lastRun.getTime() > intervalMillis) || force) {
      // either the scheduling interval since the last run elapsed or previous runs are discarded due to 'force' mode
      lastRun = now;
      Date lastRunAtSubmit = lastRun;
      pendingMarkers.add(now);
      TimerTask task =
              new LinkEditListener(this, lastRunAtSubmit, now);
      // Example with intervalMillis 1000 and force false: submits at 0, 300 and 1200 ms schedule a
      // task at 0, drop the call at 300, and schedule again at 1200, replacing the task from 0.
      // With force set, every submit replaces the pending task.
      TimerManager.scheduleDelayed(task, intervalMillis);
      // Cancelling a task that has already run has no effect, but its token is still removed and
      // both timers are purged.
      if(pendingTask != null) {
        pendingTask.cancel();
        synchronized(this) {
          pendingMarkers.remove(pendingToken);
        }
        TimerManager.purgeAll();
      }
      pendingTask = task;
      pendingToken =now;
    } else if(lastRun.after(now)) {
      // the last run time lies in the future, so it is reset to now
      lastRun = now;
    }
  }

  public final void schedule(@NotNull Runnable r, @Nullable Runnable fallback) { submit(r, fallback); }
}
