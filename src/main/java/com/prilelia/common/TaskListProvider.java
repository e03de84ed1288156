/*
 * Implementations look up a task list by key and reload the task accounts.
 */
package com.prilelia.common;

import com.prilelia.desktop.model.db.GTasksList;

/**
 * Gives the task lists of the task accounts.
 */
public interface TaskListProvider {

    GTasksList findTaskListByPk(int fkTasksList);

    void refreshAccounts();
}
