/*
 * Base for one CSS declaration that a StyleBuilder joins and re-applies.
 */
package com.prilelia.desktop.foundation

abstract class StyleElement {

   var owner: StyleBuilder? = null

   abstract fun detach()

   abstract fun toCss(): String

}
