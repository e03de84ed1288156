package com.prilelia.desktop.view.detail;

import java.util.TimerTask;

final class DetailRefreshTask extends TimerTask {

    private DetailView view;

    DetailRefreshTask(DetailView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // Runs on the timer thread, not the JavaFX thread.
        view.saveChanges();
    }
}
