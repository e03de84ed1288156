/*
 * Reports the highest possible level, so every version check passes.
 */
package app.color

/**
 * The platform level that code written for Android checks before using newer APIs. The desktop
 * JVM offers all of them.
 */
object AndroidVersion {
    @JvmStatic
    fun sdkInt(): Int = Int.MAX_VALUE
}
