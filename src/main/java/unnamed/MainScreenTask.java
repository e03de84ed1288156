/*
 * A TimerTask whose every run calls the static PrileLia.reportDeadlocks. How often it runs is
 * decided by the Timer that schedules it.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Runs every ten seconds while the program is open: looks for deadlocked threads.
 */
final class MainScreenTask extends TimerTask {
    private final PrileLia prileLia;

    MainScreenTask(PrileLia prileLia) {
        this.prileLia = prileLia;
    }

    @Override
    public void run() {
        PrileLia.reportDeadlocks();
    }
}
