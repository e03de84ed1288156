/*
 * Callback that receives a string value together with its integer index.
 */
package com.prilelia.desktop.foundation

interface IndexedStringListener {
   fun accept(index: Int, value: String)
}
