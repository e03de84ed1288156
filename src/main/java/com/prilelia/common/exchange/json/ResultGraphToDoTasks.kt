/*
 * Result wrapper holding one page of tasks, its paging link, or an error.
 */
package com.prilelia.common.exchange.json

class ResultGraphToDoTasks {
	@org.codehaus.jackson.annotate.JsonProperty("@odata.nextLink") var nextLink: String? = null
	var value: List<GraphToDoTask>? = null
	var error: GraphAPIError? = null
}
