/*
 * Wraps the dragged notes so that a task dropped from them takes its name from the notes.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.Note
import java.util.ResourceBundle

/**
 * Notes dragged from the note list.
 */
class DragItemGroup(val notes: List<Note>) : DragDropContainer2 {

    /**
     * Returns the same list as notes, under the name items.
     */
    val items: List<Note>
        get() = notes

    /** A task made from the notes is named after their titles. */
    override fun fillTask(task: GTasksTask, bundle: ResourceBundle?) {
        // A null title counts as empty, so notes titled "A" and null give the name "A, ".
        task.setName(notes.joinToString(", ") { it.title ?: "" })
    }
}
