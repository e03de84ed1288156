/*
 * Centred column header that shows the given date in the settings' MMM yy format, styled as
 * monthcols-month-header.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.StackPane

class YearMonthColumnsViewSingleMonthHeader(date: Date, programSettings: ViewContext): StackPane() {
    init {
        val label = Label(programSettings.settings.getDateFormat("MMM yy", ConvertTranslations()).format(date))
        label.styleClass.add("monthcols-month-header")

        children.add(label)
        setAlignment(label, Pos.CENTER)
    }
}
