/*
 * Plain holder; ExchangeCalendarUploader turns its color into a number, -1 for none.
 */
package com.prilelia.common.exchange.json

/**
 * A category of the mailbox's master category list; color is "none" or "preset0" to "preset24".
 */
class GraphExchangeCategory {
	var id: String? = null
	var displayName: String? = null
	var color: String? = null
}
