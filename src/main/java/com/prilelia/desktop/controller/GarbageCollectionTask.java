package com.prilelia.desktop.controller;

import java.util.TimerTask;

/**
 * Time task running the Garbage Collector.
 *
 */
final class GarbageCollectionTask extends TimerTask {

    /**
     * The controller.
     */
    private Controller controller;

    /**
     * @param controller the controller
     */
    GarbageCollectionTask(Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // System.gc() is only a hint; the JVM may skip the collection entirely.
        System.gc();
    }

}
