/*
 * Converts tasks both ways: the constructor reads a stored task plus its parent's identifier, and
 * copyIntoTask writes the plain fields back.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.persistency.CalendarData

/**
 * A task as the local sync server exchanges it with the phone app (JSON). The due date keeps the
 * stored text form, dueTime is the due moment in epoch milliseconds; a deleted task removes the
 * local one.
 */
class LocalSyncTask() {
    var identifier: String? = null
    var deleted: Boolean = false
    var title: String? = null
    var note: String? = null
    var completed: Boolean = false
    var dueDate: String? = null
    var hasDueTime: Boolean = false
    var dueHour: Int = 0
    var dueMinute: Int = 0
    var priority: Int = 0
    var parent: String? = null
    var dueTime: Long? = null

    constructor(task: GTasksTask, parent: GTasksTask?, calendarData: CalendarData) : this() {
        identifier = task.identifier
        deleted = task.isDeleted
        title = task.title
        note = task.note
        completed = task.isCompleted
        dueDate = task.dueDate
        hasDueTime = task.isHasDueTime
        dueHour = task.dueHour
        dueMinute = task.dueMinute
        priority = task.priority
        // A null parent gives a null parent identifier.
        this.parent = parent?.identifier
        // The due date and time as one moment in the calendar data's zone; null when the task
        // gives no moment.
        dueTime = task.getDueDateAndTimeAsDate(calendarData.timeZone)?.time
    }

    /**
     * parent, dueTime and deleted are not copied. The due moment travels only as dueDate,
     * hasDueTime, dueHour and dueMinute.
     */
    fun copyIntoTask(task: GTasksTask) {
        task.identifier = identifier
        task.title = title
        task.note = note
        task.isCompleted = completed
        task.dueDate = dueDate
        task.isHasDueTime = hasDueTime
        task.dueHour = dueHour
        task.dueMinute = dueMinute
        task.priority = priority
    }
}
