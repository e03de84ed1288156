package com.prilelia.desktop.foundation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Node;

/**
 * Keeps listeners that are told, without details, that something has changed.
 */
public class ChangeListenerManager {

    private final List<CalendarFilterListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CalendarFilterListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public void removeListener(CalendarFilterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps the listener only while the node is in a scene, so views dropped on a refresh are not
     * kept here; shown again, the listener is told once of the changes it missed.
     */
    public void listenWhileShown(Node node, CalendarFilterListener listener) {
        node.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                removeListener(listener);
            } else {
                addListener(listener);
                listener.changed();
            }
        });
    }

    public void notifyListeners() {
        for (CalendarFilterListener listener : listeners) {
            listener.changed();
        }
    }

    public void update() {
        notifyListeners();
    }
}
