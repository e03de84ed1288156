/*
 * Packs and unpacks 32-bit ARGB colour integers, turns hex colour strings into integers, and sends
 * log messages to stdout, stack traces or the global java.util.logging logger. All members are
 * static companion functions that keep no state.
 */
package app.color

import java.util.logging.Level
import java.util.logging.Logger

import org.apache.commons.lang.StringUtils

/**
 * The context handed to credential and sync calls (the key for stored passwords and tokens), and
 * the ARGB colour helpers.
 */
open class ColorUtils {

    companion object {

        @JvmStatic
        fun rgb(r: Int, g: Int, b: Int): Int {
            // The constant is 0xFF000000, so alpha is always opaque. Channels are not masked, so
            // values must be 0..255 or they spill into neighbouring bytes. For example, rgb(255,
            // 0, 0) gives 0xFFFF0000.
            return -0x1000000 or (r shl 16) or (g shl 8) or b
        }

        @JvmStatic
        fun alpha(c: Int): Int {
            // ushr keeps the sign bit of an opaque colour from spreading into the result.
            return (c ushr 24) and 0xff
        }

        @JvmStatic
        fun red(c: Int): Int {
            return (c shr 16) and 0xff
        }

        @JvmStatic
        fun green(c: Int): Int {
            return (c shr 8) and 0xff
        }

        @JvmStatic
        fun argb(alpha: Int, red: Int, green: Int, blue: Int): Int {
            return (alpha shl 24) or (red shl 16) or (green shl 8) or blue
        }

        @JvmStatic
        fun parseHexColor(s: String): Int {
            var color = s
            if (StringUtils.startsWith(color, "#")) {
                color = color.substring(1)
            }
            // Only the first six hex digits are read, so the result has alpha 0. For example,
            // "#ff0000" gives 0x00FF0000. Non-hex text throws NumberFormatException.
            return Integer.parseInt(StringUtils.substring(color, 0, 6), 16)
        }

        @JvmStatic
        fun logInfo(msg: String?) {
            println(msg)
            Logger.getGlobal().info(msg)
        }

        @JvmStatic
        fun logThrowable(t: Throwable?) {
            if (t != null) {
                t.printStackTrace()
            }
        }

        /** Logs an error that a background connection reported. */
        @JvmStatic
        fun handleException(t: Throwable?) {
            if (t != null) {
                Logger.getGlobal().log(Level.WARNING, t.localizedMessage, t)
            }
        }
    }
}
