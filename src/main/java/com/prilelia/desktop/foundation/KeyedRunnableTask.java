/*
 * TimerTask for keyed scheduling, created by TimerManager.scheduleKeyedDelayed.
 */
package com.prilelia.desktop.foundation;

import java.util.TimerTask;

/**
 * Runs a {@link Runnable} scheduled for a certain key and removes the key's entry
 * from {@link TimerManager#keyedTasks} once the runnable has finished.
 */
final class KeyedRunnableTask extends TimerTask {
  private Runnable runnable;
  private Object key;

  KeyedRunnableTask(Runnable r, Object key) {
    this.runnable = r;
    this.key = key;
  }

  @Override
  public final void run() {
    // Catching here keeps an exception from ending the keyed timer's thread, which would stop
    // every other keyed task. After a throw, the key's map entry stays.
    try {
      runnable.run();
      TimerManager.keyedTasks.remove(key);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
