/*
 * Fills, when the class loads, a table from tasks account type ordinals to case numbers: EXCHANGE
 * 1, EXCHANGE_GRAPH_API 2.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.TasksAccount;

final class TasksAccountTypeSwitchMap {
    /**
     * Other account types keep 0.
     */
    static final int[] $SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType = new int[TasksAccount.TasksAccountType.values().length];

    static {
        try {
            // A type absent at run time throws NoSuchFieldError, swallowed so the other entry is
            // still set.
            TasksAccountTypeSwitchMap.$SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.EXCHANGE.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            TasksAccountTypeSwitchMap.$SwitchMap$com$prilelia$desktop$model$db$TasksAccount$TasksAccountType[TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
