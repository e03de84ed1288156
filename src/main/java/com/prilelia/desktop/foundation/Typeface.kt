/*
 * Two text style flags, bold and italic.
 */
package com.prilelia.desktop.foundation

enum class Typeface { BOLD, ITALIC }
