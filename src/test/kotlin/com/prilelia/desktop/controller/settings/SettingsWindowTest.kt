/*
 * Loads the settings window from FXML on a fresh database and works its pages through their own
 * controls. Pages are picked by key, and each must leave exactly one node in the content pane.
 * Controls are found by type and by label text from the resource bundle. Every stored value is
 * checked after clearing the property cache, so it comes from the database and not from memory.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.ViewTestSupport
import com.prilelia.desktop.view.ViewTestSupport.fx
import javafx.event.ActionEvent
import javafx.event.Event
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.paint.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The settings window as the main window's Settings command opens it: every page opens, and a
 * change made through a page's own controls is stored and read back from the database.
 */
class SettingsWindowTest {

    private val bundle = ViewTestSupport.bundle

    /**
     * The detail-pane flag is set before the program settings are handed over, and the window is
     * shown before the controller is returned.
     */
    private fun openSettings(): SettingsController {
        ViewTestSupport.newDatabase()
        AccountRepository.getInstance(bundle).reload()
        val actions = ViewTestSupport.actionsManager()
        val context = ViewTestSupport.context(ViewTestSupport.calendarData(actions), actions)
        return fx {
            val loader = FXMLLoader(SettingsController::class.java.getResource("/com/prilelia/desktop/controller/settings.fxml"), bundle)
            val root = loader.load<Parent>()
            val controller = loader.getController<SettingsController>()
            controller.setHasDetailPane(true)
            controller.setProgramSettings(context)
            ViewTestSupport.show(root)
            controller
        }
    }

    /**
     * After selecting, the content pane must hold exactly one child, or single() throws.
     */
    private fun page(settings: SettingsController, key: String): Node = fx {
        settings.selectPage(key)
        settings.paneContent.children.single()
    }

    /**
     * Returns the first descendant of that type that passes the test. A missing control throws, so
     * a bare call works as an assertion.
     */
    private inline fun <reified T : Node> find(root: Node, crossinline test: (T) -> Boolean): T =
        fx { ViewTestSupport.descendants(root).filterIsInstance<T>().first { test(it) } }

    /** Stored means it is still there when the settings are read from the database again. */
    private fun <T> stored(read: () -> T): T {
        PropertyUtils.clearCache()
        return read()
    }

    @Test
    fun everyPageOpensAndStoresItsChanges() {
        val settings = openSettings()
        // The Emails page labels the workaround from its setting (set in the new database).
        PropertyUtils.setBooleanValue("emailavast", false)

        // Every listed page must open visible.
        val keys = fx { settings.listViewPages.items.map { it.key } }
        for (key in keys) {
            assertTrue(fx { page(settings, key).isVisible }, key)
        }

        val general = page(settings, "general")
        // Firing toggles the box; the property starts false, so true must be stored.
        fx { find<CheckBox>(general) { it.text == bundle.getString("isoweek") }.fire() }
        assertTrue(stored { PropertyUtils.getBooleanProperty("isoweek", false) })

        val sync = page(settings, "sync_options")
        // The sync-at-startup box writes the autosyncstartup key. It starts ticked, so firing must
        // store false even though the read's default is true.
        fx { find<CheckBox>(sync) { it.text == bundle.getString("syncatstartup") }.fire() }
        assertFalse(stored { PropertyUtils.getBooleanProperty("autosyncstartup", true) })

        val emails = page(settings, "emails")
        // The lookup alone asserts that this label is shown, which follows from the setting made
        // false above.
        find<Label>(emails) { it.text == bundle.getString("workaroundnotactive") }
    }

    @Test
    fun agendaStyleBringsItsTextColors() {
        val settings = openSettings()
        val agenda = page(settings, "agendaview")
        // The design row is found by its label, and its combo box is taken from the same row.
        val row = find<HBox>(agenda) { box -> box.children.any { it is Label && it.text == bundle.getString("design") } }
        fx { (row.children.first { it is ComboBox<*> } as ComboBox<*>).selectionModel.select(4) }
        assertEquals(4, stored { PropertyUtils.getIntegerProperty("agendastyle", 3) })
        // Choosing a design also writes its title colour, which must equal this stored value.
        assertEquals(-16777216, stored { PropertyUtils.getIntegerProperty("agendacolortitle", -1) })
    }

    @Test
    fun aChangedColourShowsAResetMarkThatRestoresTheDefault() {
        val general = page(openSettings(), "general")
        val row = find<HBox>(general) { box -> box.children.any { it is Label && it.text == bundle.getString("backgroundtoday") } }
        val picker = fx { row.children.filterIsInstance<ColorPicker>().single() }
        // The reset mark is the row's last node, hidden while the colour is the default.
        val mark = fx { row.children.last() }
        assertFalse(fx { mark.isVisible })

        fx {
            picker.value = Color.rgb(200, 10, 10)
            // The handler is called directly with a new ActionEvent, as a user's pick would
            // trigger it.
            picker.onAction.handle(ActionEvent())
        }
        assertTrue(fx { mark.isVisible })

        // A synthetic primary single click is fired at the mark as a user's click.
        fx { Event.fireEvent(mark, MouseEvent(MouseEvent.MOUSE_CLICKED, 0.0, 0.0, 0.0, 0.0, MouseButton.PRIMARY, 1,
            false, false, false, false, true, false, false, true, false, false, null)) }
        // Restoring removes the stored key altogether rather than writing a default value, and the
        // mark hides again.
        assertEquals(null, stored { PropertyUtils.getProperty("colorbackgroundtoday") })
        assertFalse(fx { mark.isVisible })
    }
}
