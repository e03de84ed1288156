/*
 * Lets anything dragged inside the program fill a task created from the drop.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;

import java.util.ResourceBundle;

/**
 * Something dragged inside the program: it can fill a task that is created from the drop, and it
 * is told when its drag has ended.
 */
public interface DragDropContainer2 {

    void fillTask(GTasksTask task, ResourceBundle bundle);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void dragFinished() {
    }
}
