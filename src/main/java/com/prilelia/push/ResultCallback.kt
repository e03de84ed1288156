/*
 * Receives the result of checkServer, on the background thread that made the check.
 */
package com.prilelia.push

/**
 * The outcome of a push server check: null when the server answered, else the error.
 */
fun interface ResultCallback {
    fun onResult(throwable: Throwable?)
}
