/*
 * Result wrapper holding categories or an error; either may be null.
 */
package com.prilelia.common.exchange.json

class ResultGraphExchangeCategories {
	var value: List<GraphExchangeCategory>? = null
	var error: GraphAPIError? = null
}
