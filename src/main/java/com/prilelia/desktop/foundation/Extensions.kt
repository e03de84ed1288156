/*
 * Kotlin extension shorthands that forward to DialogUtils and StringFormatter, so call sites can
 * write color.toPaint() or pattern.formatWith(a, b).
 */
package com.prilelia.desktop.foundation

import javafx.scene.paint.Color
import javafx.scene.paint.Paint

/** The ARGB colour as a paint. */
fun Int.toPaint(): Paint = DialogUtils.toColor(this)

/** The "{0}"-style pattern filled with the arguments (see StringFormatter.format). */
fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)

/** "rrggbb" of the colour. */
fun Color.toHex(): String = DialogUtils.toHexString(this)

/**
 * A top-level function, not an extension; it passes possibly-null text on to DialogUtils.
 */
fun copyToClipboard(text: String?) = DialogUtils.copyToClipboard(text)
