/*
 * Round-trips the settings export and import, and the keyword file, through in-memory writers and
 * readers on fresh databases. The settings test shows that the lstat key is left out of the export
 * and ignored when an imported file carries it. The keyword test shows that calendar links follow
 * calendar names from one database to another, and that an import replaces the keywords already
 * there.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.SettingsFile
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import java.io.StringReader
import java.io.StringWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/**
 * The settings file of the File menu and the keyword file of the General page.
 */
class SettingsFilesTest {

    @Test
    fun settingsFileRoundTripLeavesTheLicenceAlone() {
        ViewTestSupport.newDatabase()
        val data = ViewTestSupport.calendarData(ViewTestSupport.actionsManager())
        PropertyUtils.setBooleanValue("isoweek", true)
        PropertyUtils.setIntProperty("agendastyle", 2)
        PropertyUtils.setIntProperty("lstat", 1)

        val file = StringWriter()
        SettingsFile.exportSettings(data, file)
        assertFalse(file.toString().contains("lstat"), file.toString())

        // Every value is changed before the import, so the asserts below check values that the
        // import wrote back.
        PropertyUtils.setBooleanValue("isoweek", false)
        PropertyUtils.setIntProperty("agendastyle", 3)
        PropertyUtils.setIntProperty("lstat", 0)
        // An lstat line is appended to the exported text, yet the value set to 0 just above must
        // survive the import.
        SettingsFile.importSettings(StringReader(file.toString() + "lstat=1\n"), data, ViewTestSupport.bundle)

        // Clears the cached properties so the reads below come from the database.
        PropertyUtils.clearCache()
        assertEquals(true, PropertyUtils.getBooleanProperty("isoweek", false))
        assertEquals(2, PropertyUtils.getIntegerProperty("agendastyle", 3))
        assertEquals(0, PropertyUtils.getIntegerProperty("lstat", 0))
    }

    @Test
    fun keywordsMoveToTheCalendarsOfTheSameName() {
        ViewTestSupport.newDatabase()
        var data = ViewTestSupport.calendarData(ViewTestSupport.actionsManager())
        // Work is made before Home here, while in the second database Home comes after two other
        // calendars.
        TestData.calendar(data, "Work")
        val home = TestData.calendar(data, "Home")
        val keyword = Keyword()
        keyword.name = "Dentist"
        // Keyword calendars are stored as a text of calendar keys, here only Home's.
        keyword.fkCalendars = home.pk.toString()
        DatabaseAccess.getInstance().save(keyword)
        val action = KeywordAction()
        action.fkKeyword = keyword.pk
        action.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal
        // The action's integer parameter must come back unchanged after the import.
        action.parameteri = 0xff00ff00.toInt()
        DatabaseAccess.getInstance().save(action)
        val file = StringWriter()
        SettingsListViewDisplayAndUseGeneral.writeKeywordsIntoFile(data, file)

        // Another installation: Home has another pk there, and an own keyword that is replaced.
        ViewTestSupport.newDatabase()
        data = ViewTestSupport.calendarData(ViewTestSupport.actionsManager())
        TestData.calendar(data, "Spare")
        TestData.calendar(data, "Spare 2")
        val homeThere = TestData.calendar(data, "Home")
        val old = Keyword()
        old.name = "Old"
        // This keyword exists only in the target database, and the import must drop it.
        DatabaseAccess.getInstance().save(old)
        SettingsListViewDisplayAndUseGeneral.importKeywords(data, StringReader(file.toString()))

        val keywords = DatabaseAccess.getInstance().findWhere(Keyword::class.java, "1=1", null as List<*>?)
        assertEquals(listOf("Dentist"), keywords.map { it.name })
        // The link now points at Home's key in the second database, matched by calendar name.
        assertEquals(setOf(homeThere.pk), keywords[0].filteredFkCalendars)
        val actions = KeywordRegistry.getActionsForKeyword(keywords[0])!!
        assertEquals(listOf(0xff00ff00.toInt()), actions.map { it.parameteri })
        // The in-memory registry must also list only the imported keyword.
        assertEquals(listOf("Dentist"), KeywordRegistry.keywords.map { it.name })
    }
}
