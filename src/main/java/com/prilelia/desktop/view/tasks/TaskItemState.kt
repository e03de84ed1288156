package com.prilelia.desktop.view.tasks

class TaskItemState(
  isCompleted: Boolean,
  text: String,
  internal val taskPk: String,
  isModified: Boolean,
) {
  /**
   * Completed and text start from the arguments and stay editable.
   */
  internal var completed: Boolean = isCompleted
  internal var text: String = text

  // Always starts unmodified, whatever is passed in.
  internal var modified: Boolean = false
}
