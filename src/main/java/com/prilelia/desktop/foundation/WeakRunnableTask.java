/*
 * Used by TimerManager.replaceScheduled so that a scheduled timer does not keep the runnable
 * alive.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Runs a weakly referenced {@link Runnable} if it has not been garbage collected yet.
 */
final class WeakRunnableTask extends TimerTask {
  private WeakReference reference;

  WeakRunnableTask(WeakReference r) {
    this.reference = r;
  }

  @Override
  public final void run() {
    // If the referent has been collected, this run does nothing.
    Runnable r = (Runnable) reference.get();
    if(r != null) {
      r.run();
    }
  }
}
