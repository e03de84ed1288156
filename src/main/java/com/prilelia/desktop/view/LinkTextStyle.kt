/*
 * Underlines text. The three-argument constructor also makes a mouse click on the button call
 * DialogUtils.openLink with the text and the target's primary and secondary values.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyle2
import javafx.scene.control.Button
import javafx.scene.text.Text

open class LinkTextStyle : TextStyle2 {

    constructor(button: Button, text: String, target: LinkTarget) {
        button.setOnMouseClicked { DialogUtils.openLink(text, target.primary(), target.secondary(), null) }
    }


    constructor()

    override fun applyStyle(text: Text) {
        text.style = "-fx-underline:true";
    }

}
