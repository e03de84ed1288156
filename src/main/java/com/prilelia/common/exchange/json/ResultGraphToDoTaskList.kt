/*
 * Result wrapper holding task lists or an error; either may be null.
 */
package com.prilelia.common.exchange.json

class ResultGraphToDoTaskList {
	var value: List<GraphToDoTaskList>? = null
	var error: GraphAPIError? = null
}
