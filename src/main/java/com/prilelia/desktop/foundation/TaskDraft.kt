/*
 * Carries a task's optional title, due date, notes and post-save callback.
 */
package com.prilelia.desktop.foundation

import java.util.Date

class TaskDraft(
   @JvmField val title: String?,
   @JvmField val dueDate: Date?,
   @JvmField val notes: String?,
   @JvmField var afterSavingEvent: Runnable?,
)
