/*
 * Wraps TaskView.isListMinimized as a (GTasksList) -> Boolean function that asks the view anew on
 * each call.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.model.db.GTasksList

/**
 * Tells a list header whether its list is minimized in the task view.
 */
class TaskViewCallback(private val view: TaskView) : (GTasksList) -> Boolean {
    override fun invoke(list: GTasksList): Boolean = view.isListMinimized(list)
}
