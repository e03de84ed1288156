/*
 * Pairs a text style with the start and end offsets it covers.
 */
package com.prilelia.desktop.foundation

class StyleRange(
   val style: TextStyle2,
   val start: Int,
   val end: Int,
)
