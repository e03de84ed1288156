package com.prilelia.desktop.view.detail;

import java.util.TimerTask;

import javafx.application.Platform;

final class DetailRefreshTask extends TimerTask {

    private DetailView view;

    DetailRefreshTask(DetailView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        // Runs on the timer thread; the save tells the views, so it is handed to the JavaFX thread.
        Platform.runLater(view::saveChanges);
    }
}
