/*
 * Builds events in a fresh database and checks what EventFormatter derives from them: the
 * time-prefixed label, the ARGB colour and the status icons. Keyword rows are then saved and
 * KeywordRegistry is reloaded, to show a keyword's colour and icon taking over from the
 * calendar's. The second test changes the time-format property between labels, to show that labels
 * and CalendarData's date-time format follow the current setting.
 */
package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.model.db.Keyword
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.IconsView
import com.prilelia.desktop.view.TestData
import com.prilelia.desktop.view.ViewTestSupport
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * How an event is shown in the calendar views: title with its time, colour and icon (keywords
 * applied last) and status icons.
 */
class EventFormatterTest {

    @Test
    fun eventTitleTimeColourAndIcons() {
        ViewTestSupport.newDatabase()
        val calendarData = ViewTestSupport.calendarData(ViewTestSupport.actionsManager())
        val calendar = TestData.calendar(calendarData, "Work", 0x3366cc)
        val day = calendarData.getToday()
        // TestData.hours takes fractional hours, so 9.5 is 9:30 and 11.0 is 11:00.
        val event = TestData.event(calendarData, calendar, "Team review", TestData.hours(calendarData, day, 9.5),
            TestData.hours(calendarData, day, 11.0))
        event.visibility = SimpleEvent.VisibilityType.PRIVATE
        event.transparency = SimpleEvent.TransparencyType.TENTATIVE

        // Style 8: hours without ":00", start and end.
        assertEquals("9:30-11 Team review",
            EventFormatter.formatTitleWithTime(event, calendarData, day, calendarData.addDays(1, day), event.title, false, false, 8))

        // The calendar was made with 0x3366cc, and its colour comes back with a full alpha byte
        // added: 0xff3366cc, compared as a signed Int.
        assertEquals(0xff3366cc.toInt(), EventFormatter.getEventColor(event, false, calendar, false, calendarData))

        // Only the file name at the end of each image URL is compared. The private icon comes
        // before the tentative one.
        val icons = EventFormatter.getEventIcons(event, null).map { (it as ImageView).image.url.substringAfterLast('/') }
        assertEquals(listOf("icons_private.png", "icons_tentative.png"), icons)

        // A keyword on "review" with a colour action gives the event the keyword's colour.
        val keyword = Keyword()
        // The upper-case name "REVIEW" still matches "review" in the title "Team review".
        keyword.name = "REVIEW"
        DatabaseAccess.getInstance().save(keyword)
        val action = KeywordAction()
        action.fkKeyword = keyword.pk
        action.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal
        action.parameteri = 0x00cc3300
        DatabaseAccess.getInstance().save(action)
        // The registry is reloaded after saving, so the new keyword and its colour action take
        // effect.
        KeywordRegistry.loadFromDatabase()

        // The action's 0x00cc3300 has a zero alpha byte, yet the result is 0xffcc3300. The keyword
        // colour replaces the calendar colour and is given full alpha.
        assertEquals(0xffcc3300.toInt(), EventFormatter.getEventColor(event, false, calendar, false, calendarData))

        // Set icon: a click on one of the chooser's system icons (blank placeholders) picks it, and the
        // keyword's icon action gives the event the chosen icon.
        DatabaseAccess.getInstance().resetSystemIcons()
        var picked: CachedWeblinkImage? = null
        // The chooser is built on the FX thread. Its callback keeps the image passed as its second
        // argument.
        val chooser = ViewTestSupport.fx { IconsView({ _, image, _ -> picked = image }, null) }
        ViewTestSupport.show(chooser, 400.0, 100.0)
        // The robot moves to the centre of the chooser's second child and clicks, both on the FX
        // thread. waitUntil then polls until the callback has run.
        ViewTestSupport.fx { ViewTestSupport.robot.mouseMove(ViewTestSupport.center(chooser.children[1])); ViewTestSupport.robot.mouseClick(MouseButton.PRIMARY) }
        ViewTestSupport.waitUntil("an icon picked") { picked != null }
        val icon = KeywordAction()
        icon.fkKeyword = keyword.pk
        icon.type = KeywordAction.KEYWORD_ACTION_TYPE.KA_ICON.ordinal
        icon.parameters = picked!!.url
        DatabaseAccess.getInstance().save(icon)
        KeywordRegistry.loadFromDatabase()
        // After the reload, the event's icon URL is the one stored in the keyword's icon action.
        assertEquals(icon.parameters, event.getIconURL(calendarData))
    }

    @Test
    fun eventTimesFollowTheTimeFormatSetting() {
        ViewTestSupport.newDatabase()
        val calendarData = ViewTestSupport.calendarData(ViewTestSupport.actionsManager())
        val calendar = TestData.calendar(calendarData, "Sport")
        val day = calendarData.getToday()
        val event = TestData.event(calendarData, calendar, "Gym session", TestData.hours(calendarData, day, 14.5),
            TestData.hours(calendarData, day, 15.5))
        // A local function, so each call formats with the property value in force at that moment.
        // With style 0, only the start time precedes the title.
        fun label() = EventFormatter.formatTitleWithTime(event, calendarData, day, calendarData.addDays(1, day), event.title, false, false, 0)

        // "15:00" in the settings: event labels and the detail pane's date and time.
        PropertyUtils.setIntProperty("maintenanceforcetimeformat", 2)
        assertEquals("14:30 Gym session", label())
        assertTrue(calendarData.getDateTimeFormat().format(event.startTime).endsWith(" 14:30"))
        // Back to "03:00 PM": the formatters made for 24 hours are dropped.
        PropertyUtils.setIntProperty("maintenanceforcetimeformat", 1)
        assertEquals("2:30 PM Gym session", label())
    }
}
