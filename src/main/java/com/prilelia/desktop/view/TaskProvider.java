/*
 * Supplies a GTasksTask through a single getter.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.GTasksTask;

public interface TaskProvider {

    GTasksTask getTask();

}
