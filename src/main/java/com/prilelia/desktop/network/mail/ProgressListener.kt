/*
 * Single-method callback that reports progress as a float.
 */
package com.prilelia.desktop.network.mail

fun interface ProgressListener {
    fun progress(progress: Float)
}
