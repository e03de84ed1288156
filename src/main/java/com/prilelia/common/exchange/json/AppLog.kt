/*
 * Passes messages to the java.util.logging logger named by the tag, at INFO for logInfo and SEVERE
 * for logError.
 */
package com.prilelia.common.exchange.json

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Log of the Graph calls.
 */
object AppLog {
	@JvmStatic
	fun logInfo(tag: String, message: String) {
		Logger.getLogger(tag).info(message)
	}

	@JvmStatic
	fun logError(tag: String, message: String) {
		Logger.getLogger(tag).log(Level.SEVERE, message)
	}
}
