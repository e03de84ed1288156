/*
 * Builds a module layout view with two registered view types and fills its main module. It saves
 * the layout to the database, then builds a second view from that store to check leaf order, pane
 * weights and which fixed views are in use. The second test edits the stored layout through the
 * static addViewOnTopOfOtherView calls before it loads. The views are made and used inside fx,
 * since they are JavaFX nodes.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.ModuleProperties
import com.prilelia.desktop.view.ViewTestSupport.fx
import com.prilelia.desktop.view.calendars.TreeCalendarView
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.modularlayout.ModuleLeaf
import com.prilelia.desktop.view.modularlayout.SplitContainer
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The main window's module layout is stored in the database and built again from it at the next
 * start.
 */
class ModularLayoutTest {

    /**
     * Each layout view gets the context and the same view types before loading, because a stored
     * layout names its leaves by these type keys; the main calendar is registered as fixed, so it
     * is the one that shows up in usedUniqueViews.
     */
    private fun layoutView(context: ViewContext): ModularLayoutView {
        val view = ModularLayoutView()
        view.setProgramSettings(context)
        view.viewsRegistry.registerFixed("mainCalendarView", "Calendar") { _, properties -> MainCalendarView(context, properties) }
        view.viewsRegistry.register("calendarList", "Calendars") { settings, properties -> TreeCalendarView(context, properties, settings) }
        return view
    }

    @Test
    fun layoutIsSavedAndRestored() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val context = ViewTestSupport.context(data, actions)

        fx {
            val first = layoutView(context)
            // A fresh database holds no layout yet, so loading reports false.
            assertFalse(first.loadLayoutFromDatabase())
            first.mainModule.addPane(ModuleLeaf<Nothing>(first, "mainCalendarView",
                first.viewsRegistry.createView("mainCalendarView", null, ModuleProperties())))
            // The list goes in front of the calendar at index 0 with weight 0.25; when it is
            // loaded back, the calendar keeps weight 1.0.
            first.mainModule.insertModule(0, ModuleLeaf<Nothing>(first, "calendarList",
                first.viewsRegistry.createView("calendarList", null, ModuleProperties()))).weight = 0.25f
            first.showHierarchy(false)
            first.saveLayoutIntoDatabase()
            assertTrue(first.usedUniqueViews.contains("mainCalendarView"))
        }

        fx {
            val second = layoutView(context)
            assertTrue(second.loadLayoutFromDatabase())
            // Leaves come back in their pane order, with the list first.
            assertEquals(listOf("calendarList", "mainCalendarView"), second.leaves.map { it.type })
            assertEquals(listOf(0.25f, 1.0f), second.mainModule.panes.map { it.weight })
            assertTrue(second.usedUniqueViews.contains("mainCalendarView"))
            assertTrue(second.containsModuleType(MainCalendarView::class.java))
        }
    }

    @Test
    fun aModuleIsPutAboveAnotherInTheStoredLayout() {
        ViewTestSupport.newDatabase()
        val actions = ViewTestSupport.actionsManager()
        val data = ViewTestSupport.calendarData(actions)
        val context = ViewTestSupport.context(data, actions)

        fx {
            val first = layoutView(context)
            first.mainModule.addPane(ModuleLeaf<Nothing>(first, "mainCalendarView",
                first.viewsRegistry.createView("mainCalendarView", null, ModuleProperties())))
            first.mainModule.insertModule(0, ModuleLeaf<Nothing>(first, "calendarList",
                first.viewsRegistry.createView("calendarList", null, ModuleProperties())))
            first.saveLayoutIntoDatabase()
        }
        ModularLayoutView.addViewOnTopOfOtherView("calendarList2", "mainCalendarView")
        ModularLayoutView.addViewOnTopOfOtherView("calendarList", "mainCalendarView")

        fx {
            val second = layoutView(context)
            // The stored layout now names calendarList2, so that type is registered before
            // loading.
            second.viewsRegistry.register("calendarList2", "Calendars") { settings, properties -> TreeCalendarView(context, properties, settings) }
            assertTrue(second.loadLayoutFromDatabase())
            assertEquals(listOf("calendarList", "calendarList2", "mainCalendarView"), second.leaves.map { it.type })
            // The main module's second pane now holds one vertical split, with calendarList2 above
            // the calendar.
            val split = second.mainModule.panes[1].children.single() as SplitContainer
            assertEquals(ModularLayoutView.Orientation.VERTICAL, split.orientation)
            assertEquals(listOf("calendarList2", "mainCalendarView"),
                split.panes.map { (it.children.single() as ModuleLeaf<*>).type })
        }
    }
}
