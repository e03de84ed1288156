/*
 * Sets bold or italic on a Text by replacing its whole inline style, so applying both leaves only
 * the last.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

class TypefaceStyle(
   private val typeface: Typeface,
) : TextStyle2 {

   override fun applyStyle(text: Text) {
      when(typeface) {
         Typeface.BOLD -> text.style = "-fx-font-weight:bold"
         Typeface.ITALIC -> text.style = "-fx-font-style:italic"
      }
   }
}
