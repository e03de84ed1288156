/*
 * Tests the template tree's drag-and-drop moves, folder deletion, folder nesting checks and the
 * JSON sent to the phone. Each test starts from fresh calendar data and reloads the shared
 * TemplatesManager before creating templates, so earlier tests leave no templates behind. The JSON
 * test changes the shared ServerSession and resets it at the end.
 */
package com.prilelia.desktop.view.templates

import com.prilelia.desktop.model.db.ServerSession
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.model.db.TemplateFolder
import com.prilelia.desktop.persistency.CalendarDataTestSupport
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TemplatesTreeTest {

    /**
     * Lists the shown text of the entries directly in folder, or at the top level when folder is
     * null; folders are listed too, as "Work" shows.
     */
    private fun names(folder: TemplateFolder?) = TemplatesManager.getInstance().getTemplates(folder).map { TemplatesTree.text(it) }

    /**
     * Saving appends the template after the ones already there, which gives the A, B, C order
     * below.
     */
    private fun template(title: String): TemplateEvent {
        val t = TemplateEvent()
        t.title = title
        TemplatesManager.getInstance().save(t)
        return t
    }

    @Test
    fun draggingReordersTemplatesAndMovesThemIntoFolders() {
        CalendarDataTestSupport.newData()
        TemplatesManager.getInstance().reload()
        val a = template("A")
        val b = template("B")
        val c = template("C")
        val folder = TemplateFolder()
        folder.name = "Work"
        TemplatesManager.getInstance().saveFolder(null, folder)
        assertEquals(listOf("A", "B", "C", "Work"), names(null))

        // ABOVE places C before A, giving C, A, B.
        TemplatesTree.move(c, a, DragDropGraphicPos.ABOVE)
        assertEquals(listOf("C", "A", "B", "Work"), names(null))

        TemplatesTree.move(c, b, DragDropGraphicPos.BELOW)
        assertEquals(listOf("A", "B", "C", "Work"), names(null))

        // ONTO a folder takes A out of the top level and puts it inside the folder.
        TemplatesTree.move(a, folder, DragDropGraphicPos.ONTO)
        assertEquals(listOf("B", "C", "Work"), names(null))
        assertEquals(listOf("A"), names(folder))

        // A folder is deleted with the templates in it.
        TemplatesTree.delete(folder)
        assertEquals(listOf("B", "C"), names(null))
        // Checks the manager's whole template list, so A is gone entirely, not just moved.
        assertEquals(listOf("B", "C"), TemplatesManager.getInstance().templates.map { it.title })
    }

    @Test
    fun aFolderCannotBeDroppedIntoItself() {
        CalendarDataTestSupport.newData()
        TemplatesManager.getInstance().reload()
        val outer = TemplateFolder().also { it.name = "Outer" }
        TemplatesManager.getInstance().saveFolder(null, outer)
        val inner = TemplateFolder().also { it.name = "Inner" }
        TemplatesManager.getInstance().saveFolder(outer, inner)
        // Dropping a folder onto one inside it would make it its own parent.
        assertEquals(true, TemplatesTree.contains(outer, inner))
        // A folder counts as containing itself, so dropping it onto itself is caught too.
        assertEquals(true, TemplatesTree.contains(outer, outer))
        assertEquals(false, TemplatesTree.contains(inner, outer))
    }

    @Test
    fun aTemplateSentToThePhoneNamesTheOneItFollows() {
        val data = CalendarDataTestSupport.newData()
        CalendarDataTestSupport.calendar(data, "Work")
        TemplatesManager.getInstance().reload()
        val a = template("A")
        // A is saved again so that B's JSON has a stored sync ID to name.
        a.syncID = "id-a"
        TemplatesManager.getInstance().save(a)
        val b = template("B")
        val session = ServerSession.getInstance()
        // The session item gets a different ID, so the assertion shows prevSyncID comes from A.
        session.setSyncItem(TemplateEvent().also { it.syncID = "id-session" })

        val json = b.createJSON(session, ViewContext(ViewTestSupport.bundle, data, null))
        assertEquals("id-a", json["prevSyncID"].asText())
        session.reset()
    }
}
