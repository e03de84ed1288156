package com.prilelia.desktop.view.edit

import javafx.scene.control.ComboBox

/**
 * The time combo box skin of the event editor's start and end times.
 */
class TimePickerSkin(comboBox: ComboBox<String>) : TimeComboBoxSkin(comboBox)
