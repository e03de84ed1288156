/*
 * Draws an agenda event for a light background: it passes black as the text color to
 * AgendaViewTextEventView and replaces the background styling with a bordered, shadowed card that
 * keeps the calendar color only on its left edge.
 */
package com.prilelia.desktop.view.agenda

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import java.util.ResourceBundle
import javafx.scene.paint.Color
import javafx.scene.text.Font

open class AgendaViewTextEventViewWhite(simpleEvent: SimpleEvent, calendarData: CalendarData, calendarActionsManager: CalendarActionsManager, date: Date?, endDate: Date?, weekView: Boolean, font: Font?, resourceBundle: ResourceBundle, compact: Boolean, allowHide: Boolean, programSettings: ViewContext) : AgendaViewTextEventView(simpleEvent, calendarData, calendarActionsManager, date, endDate, weekView, font, resourceBundle, Color.BLACK, compact, allowHide, programSettings) {

    /**
     * The style stacks two background layers: the calendar color underneath and
     * background-black-white on top. Only the upper layer is inset on the left, so the color shows
     * at that edge. The method is final, so subclasses keep this look.
     */
    final override fun setBackgroundStyleCSS(color: Int) {
        backgroundPane.style =
        "\n" +
        "  -fx-border-width: 1 1 1 1;\n" +
        "  -fx-border-color: background-lightgray-on-white;\n" +
        "  -fx-border-radius: 3;\n" +
        "  -fx-border-insets: 0;\n" +
        "  -fx-padding: 5 5 5 10;\n" +
        "  -fx-effect: dropshadow(gaussian, lightgray, 4, 0, 1, 1);\n" +
        "  -fx-background-color: ${DialogUtils.toCssColor(color)}, background-black-white;\n" +
        // the calendar color stays visible as a 6px stripe on the left
        "  -fx-background-insets: 0 0 0 0, 0 0 0 6;\n" +
        "  -fx-background-radius: 3, 3;" +
        "\n"
    }
}
