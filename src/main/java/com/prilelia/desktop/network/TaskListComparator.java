/*
 * Sorts task lists across accounts for display; ties in sort position are broken by the account's
 * place in the TaskManager's account list, then by name.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.TasksAccount;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Orders task lists by their sort position, then by the order of their accounts, then by name.
 */
final class TaskListComparator implements Comparator<TaskList> {
    private final TaskManager taskManager;

    TaskListComparator(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public int compare(TaskList o1, TaskList o2) {
        int c = Integer.compare(o1.getSortpos(), o2.getSortpos());
        if (c == 0) {
            c = Integer.compare(accountIndex(o1), accountIndex(o2));
        }
        if (c == 0) {
            // Null names count as empty, and case is ignored.
            c = StringUtils.defaultString(o1.getName()).compareToIgnoreCase(StringUtils.defaultString(o2.getName()));
        }
        return c;
    }

    private int accountIndex(TaskList list) {
        TasksAccount account = taskManager.findAccountByPk(list.getFkAccount());
        // A list whose account is not found sorts after the lists of all known accounts.
        return account != null ? taskManager.getAccountList().indexOf(account) : Integer.MAX_VALUE;
    }
}
