/*
 * Stacks two labels in one cell, with label2 drawn above label1.
 */
package com.prilelia.desktop.view

import javafx.scene.control.Label
import javafx.scene.layout.StackPane

class TwoLabelsStackPane(val label1: Label = Label(),
                         val label2: Label = Label()): StackPane(label1, label2)
