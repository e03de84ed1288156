/*
 * Supplies one CSS declaration to a StyleBuilder, taken either from a fixed string or from a bound
 * color property. In the bound case, each color change makes the owning builder re-apply its whole
 * style.
 */
package com.prilelia.desktop.foundation

import javafx.beans.property.ObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.paint.Color

class ColorStyleElement: StyleElement, ChangeListener<Color> {

   private val styleClassName: String
   private val colorProperty: ObjectProperty<Color>?
   private var fixedValue: String? = null

   constructor(styleClassName: String, bindPropertyColor: ObjectProperty<Color>?) {
      this.styleClassName = styleClassName
      this.colorProperty = bindPropertyColor
      bindPropertyColor?.addListener(this)
   }

   /**
    * Delegates with a null property, so no listener is added and toCss uses the fixed string; for
    * example, name -fx-fill with value red gives -fx-fill:red.
    */
   constructor(styleClassName: String, fixedValue: String) : this(styleClassName, null) {
      this.fixedValue = fixedValue
   }


   override fun detach() {
      colorProperty?.removeListener(this)
      owner = null
   }

   override fun toCss(): String {
      return if (colorProperty != null) {
         "${styleClassName}:#${colorProperty.value.toHex()}"
      } else
         "${styleClassName}:${fixedValue}"
   }

   /**
    * Does nothing until addElement sets owner, and nothing after detach clears it.
    */
   override fun changed(value: ObservableValue<out Color>?, oldValue: Color?, newValue: Color?) {
      owner?.apply()
   }


}
