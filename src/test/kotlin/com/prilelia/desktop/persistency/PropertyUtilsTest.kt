/*
 * Checks that settings written through PropertyUtils are stored in the database and not only in
 * its cache. Each test opens a fresh in-memory Derby database, migrates it, hands it to
 * DatabaseAccess and clears the cache. Values of every supported kind are then written. The cache
 * is dropped again, and each value is read back with a default that differs from what was stored,
 * so a passing read can only come from the stored row.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.foundation.DialogUtils
import javafx.scene.paint.Color
import javafx.scene.text.FontWeight
import org.apache.derby.jdbc.EmbeddedDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Settings written through PropertyUtils are rows of DbProperty: they come back after the cache
 * is dropped (as after a restart) and tell their listeners of each change.
 */
class PropertyUtilsTest {

    private fun openDatabase() {
        val source = EmbeddedDataSource()
        // System.nanoTime makes each database name unique, so every call gets an empty in-memory
        // database instead of one left by an earlier test in the same JVM.
        source.databaseName = "memory:settings" + System.nanoTime()
        // With Derby's createDatabase set to create, the first connection creates the database;
        // without it, opening a new in-memory name fails.
        source.createDatabase = "create"
        // The schema is migrated before the source is installed, so the tables exist before any
        // code reaches them through DatabaseAccess.
        DbMigrator.migrate(source, 0)
        DatabaseAccess.getInstance().setDataSource(source)
        // Clearing the cache after switching databases stops values cached by an earlier test from
        // answering reads against the new database.
        PropertyUtils.clearCache()
    }

    @Test
    fun settingsSurviveARestartAndListenersAreTold() {
        openDatabase()
        val changes = ArrayList<String>()
        // The listener reads the setting back inside its callback, so the list records the value
        // visible at notification time, not just that a call happened.
        val listener = SettingChangeListener { changes.add(PropertyUtils.getPropertyOrDefault("tasksfont", "")) }
        PropertyUtils.registerRedrawListener(listener, "tasksfont")

        PropertyUtils.setBooleanValue("showweeknumbers", true)
        PropertyUtils.setIntProperty("weekcolnumweeks", 3)
        PropertyUtils.setLongProperty("lupdunt", 1_700_000_000_000L)
        PropertyUtils.setIntArrayProperty("dskwinpossize", intArrayOf(10, 20, 900, 600, 1))
        PropertyUtils.setStringCollectionProperty("editcheckconflictscalendar", listOf("Work", "Home"))
        PropertyUtils.setTimeOfDayProperty("dayworkstart", TimeOfDay(7, 30))
        PropertyUtils.createColorProperty("colorworktoday", 0).set(Color.rgb(10, 20, 30))
        PropertyUtils.createEnumProperty(PropertyUtils.EmailListDesign.values(), "emaillistdesign", 0).set(PropertyUtils.EmailListDesign.NARROW)
        PropertyUtils.setProperty("tasksfont", "14:0:Bold:Arial")
        // Writing the font twice checks that every write notifies, which gives two entries in
        // changes.
        PropertyUtils.setProperty("tasksfont", "15:0:Bold:Arial")

        assertEquals(listOf("14:0:Bold:Arial", "15:0:Bold:Arial"), changes)
        // reachabilityFence keeps the listener strongly reachable up to here, so the test does not
        // depend on whether the registry holds it strongly.
        java.lang.ref.Reference.reachabilityFence(listener)

        // From here on every read must come from the database; each default differs from the
        // written value, for example false for showweeknumbers and 1 for weekcolnumweeks.
        PropertyUtils.clearCache()
        assertTrue(PropertyUtils.getBooleanProperty("showweeknumbers", false))
        assertEquals(3, PropertyUtils.getIntegerProperty("weekcolnumweeks", 1))
        assertEquals(1_700_000_000_000L, PropertyUtils.getLongProperty("lupdunt", 0L))
        // The default string has the same five fields but different first two values, so getting
        // 10 and 20 back proves the stored value was used.
        assertEquals(listOf(10, 20, 900, 600, 1), PropertyUtils.getIntArrayProperty("dskwinpossize", "0;0;900;600;1", 5).toList())
        // The values are read back as a set, so the order in which the list was written is not
        // checked.
        assertEquals(setOf("Work", "Home"), PropertyUtils.getStringSetProperty("editcheckconflictscalendar", ""))
        val start = PropertyUtils.getTimeOfDayProperty("dayworkstart", "08:00")
        assertEquals(7 to 30, start.hour to start.minute)
        // The colour is stored as an int and turned back into a Color with DialogUtils.toColor, so
        // this checks the round trip through the int form.
        assertEquals(Color.rgb(10, 20, 30), DialogUtils.toColor(PropertyUtils.getIntColorProperty("colorworktoday", 0)))
        assertEquals(PropertyUtils.EmailListDesign.NARROW, PropertyUtils.getEnumProperty(PropertyUtils.EmailListDesign.values(), "emaillistdesign", 0))
        // Only the size, weight and family fields of the stored string are checked here.
        val font = PropertyUtils.getTextStyleProperty("tasksfont", "13:0")
        assertEquals(15, font.fontSize)
        assertEquals(FontWeight.BOLD, font.fontWeight)
        assertEquals("Arial", font.fontFamily)

        PropertyUtils.removeProperty("showweeknumbers")
        PropertyUtils.clearCache()
        // After removeProperty and a cache drop, the raw getter returns null and the typed getter
        // falls back to its default.
        assertNull(PropertyUtils.getProperty("showweeknumbers"))
        assertFalse(PropertyUtils.getBooleanProperty("showweeknumbers", false))
    }

    @Test
    fun boundPropertiesFollowAndWriteTheSetting() {
        openDatabase()
        val inverted = PropertyUtils.createBooleanProperty("hidecompleted", true, true)
        assertTrue(inverted.get())
        // Setting this property to false stores 1, so the stored flag is the opposite of the
        // property's value.
        inverted.set(false)
        assertEquals("1", PropertyUtils.getProperty("hidecompleted"))

        val count = PropertyUtils.createIntegerProperty("monthhours", 4)
        assertEquals(4, count.get())
        // A write through setIntProperty reaches the bound property created earlier, so bound
        // properties follow later writes, not only their starting value.
        PropertyUtils.setIntProperty("monthhours", 6)
        assertEquals(6, count.get())

        val flag = PropertyUtils.createIntBackedBooleanProperty("agendastyle", 3, 1)
        // Setting this flag to true stores its first int argument, 3, as the read after the cache
        // drop shows.
        flag.set(true)
        PropertyUtils.clearCache()
        assertEquals(3, PropertyUtils.getIntegerProperty("agendastyle", 0))
    }
}
