/*
 * Plain holder of body text and its content type, both nullable.
 */
package com.prilelia.common.exchange.json

class GraphToDoTaskBody {
	var content: String? = null
	var contentType: String? = null
}
