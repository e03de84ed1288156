/*
 * Accumulates text and, separately, style ranges over offsets in that text, kept in the order
 * addStyle is called.
 */
package com.prilelia.desktop.foundation

import java.util.ArrayList

class StyledTextBuilder {
   val text = StringBuilder()

   val ranges = ArrayList<StyleRange>()

   fun appendText(text: String): StringBuilder {
      return this.text.append(text)
   }

   fun endsWithText(text: String) : Boolean {
      return this.text.endsWith(text)
   }

   fun addStyle(span: TextStyle2, start: Int, end: Int) {
      ranges.add(StyleRange(span, start, end))
   }
}
