/*
 * Ties a checkbox tree item to a CalendarFolder. Ticking or unticking the box writes the new state
 * to the folder and to each calendar it lists, and saves them all through the shared settings.
 */
package com.prilelia.desktop.view.calendars

import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.CheckBoxTreeItem

class CalendarFolderTreeItem(calendarFolder: CalendarFolder, private val programSettings: ViewContext): CheckBoxTreeItem<String>(calendarFolder.name)  {

    internal val folder : CalendarFolder = calendarFolder

    /**
     * The item copies the folder's stored flag before the listener is attached, so building the
     * item does not trigger a save.
     */
    init {
        isSelected = folder.isSelected
        selectedProperty().addListener(ChangeListener<Boolean> { value, old, new -> updateSelection(this, value, old, new) })
    }

    companion object {
        private fun updateSelection(item: CalendarFolderTreeItem, value: ObservableValue<out Boolean>, old: Boolean, new: Boolean) {
            // Nothing runs when the checkbox already matches the folder, so setting the same value
            // twice does not write again. Each primary key in calendarPksSet is looked up, that
            // calendar is updated and saved, and the folder is saved last.
            if (new != item.folder.isSelected) {
                item.folder.isSelected = new
                for (selectedcalendar in item.folder.calendarPksSet.map { item.programSettings.settings.getCalendar(it) }) {
                    selectedcalendar.isSelected = new
                    item.programSettings.settings.saveCalendar(selectedcalendar)
                }
                item.programSettings.settings.saveCalendarFolder(item.folder)
            }
        }
    }
}
