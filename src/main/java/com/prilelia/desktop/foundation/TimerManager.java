/*
 * Scheduling over two daemon timers: a shared Timer for one-shot, repeating and weakly keyed
 * tasks, and keyedTimer for tasks replaced by key. The schedule methods lock the timer they use
 * and return the shared Timer. purgeAll and cancelAll act on both timers, and after cancelAll any
 * further scheduling on them throws IllegalStateException.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public final class TimerManager {
  private static final Timer timer = new Timer("TimerManager", true);

  public static Timer scheduleAt(TimerTask task, Date at) {
    synchronized(timer) {
      timer.schedule(task, at);
    }
    return timer;
  }

  public static Timer scheduleDelayed(TimerTask task, long delay) {
    synchronized(timer) {
      timer.schedule(task, delay);
    }
    return timer;
  }

  public static Timer scheduleRepeating(TimerTask task, long delay, long period) {
    synchronized(timer) {
      timer.schedule(task, delay, period);
    }
    return timer;
  }

  public static Timer scheduleRepeatingPerMinute(TimerTask task, long delay, long period) {
    synchronized(timer) {
      // Runs at a fixed rate, every 60 000 ms, after the given delay.
      timer.scheduleAtFixedRate(task, delay, 60 * 1000L);
    }
    return timer;
  }

  /**
   * WeakReference does not override equals or hashCode, so an entry can only be found by scanning
   * for a referent identical to the key.
   */
  private static final Map<WeakReference<?>, TimerTask> weakTasks = Collections.synchronizedMap(new HashMap<>());

  /**
   * Cancels the task previously scheduled for the given key and schedules the runnable for the given date.
   * Keys and runnables are only weakly referenced; tasks whose key has been garbage collected
   * are cancelled and removed.
   */
  public static Timer replaceScheduled(Object key, Runnable task, Date at) {
    TimerTask oldTimerTask = null;
    // Iterating a synchronized map requires holding the map's own lock.
    synchronized(weakTasks) {
      for(WeakReference<?> weakKey: weakTasks.keySet()) {
        if(weakKey.get() == key) {
          oldTimerTask = weakTasks.get(weakKey);
          weakTasks.remove(weakKey);
          break;
        }
      }
    }
    if(oldTimerTask != null) {
      oldTimerTask.cancel();
      timer.purge();
    }

    // Only a weak reference to the runnable is kept, so the caller must hold it strongly, or the
    // task may find it collected and do nothing.
    TimerTask timerTask = new WeakRunnableTask(new WeakReference<Runnable>(task));
    TimerManager.scheduleAt(timerTask, at);
    weakTasks.put(new WeakReference<>(key), timerTask);

    // Removes entries whose key has been collected and cancels their tasks.
    synchronized(weakTasks) {
      for(Iterator<WeakReference<?>> iterator = weakTasks.keySet().iterator(); iterator.hasNext();) {
        WeakReference<?> next = iterator.next();
        if(next.get() == null) {
          weakTasks.get(next).cancel();
          iterator.remove();
        }
      }
    }

    timer.purge();

    return timer;
  }

  public static void purgeAll() {
    timer.purge();
    keyedTimer.purge();
  }

  public static void cancelAll() {
    timer.cancel();
    keyedTimer.cancel();
  }

  static Map<Object, TimerTask> keyedTasks = Collections.synchronizedMap(new HashMap<>());
  private static Timer keyedTimer = new Timer(true);

  public static void scheduleKeyedDelayed(@NotNull Object key, Runnable runnable, long delay) {
    // Existierendes löschen
    TimerTask oldTask = keyedTasks.remove(key);
    // Keys here are matched by equals, unlike in replaceScheduled; a previous task that has not
    // yet run is cancelled.
    if(oldTask != null) {
      oldTask.cancel();
    }

    // Neues, zu erledigen
    KeyedRunnableTask newTask = new KeyedRunnableTask(runnable, key);
    synchronized(keyedTimer) {
      keyedTasks.put(key, newTask);
      keyedTimer.schedule(newTask, delay);
    }
  }
}
