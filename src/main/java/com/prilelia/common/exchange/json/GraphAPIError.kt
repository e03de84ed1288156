/*
 * Mirrors the error object of Graph replies; any field the reply leaves out stays null.
 */
package com.prilelia.common.exchange.json

/**
 * The error object of a failed Graph request.
 */
class GraphAPIError {
	var code: String? = null
	var message: String? = null
	var requestId: String? = null
	var innerError: GraphInnerError? = null

	class GraphInnerError {
		var code: String? = null
		var requestId: String? = null
	}
}
