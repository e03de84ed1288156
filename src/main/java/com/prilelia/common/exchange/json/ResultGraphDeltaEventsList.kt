/*
 * One page of a delta event response: the events, the OData next-page and delta links, or an
 * error.
 */
package com.prilelia.common.exchange.json

class ResultGraphDeltaEventsList {
	@org.codehaus.jackson.annotate.JsonProperty("@odata.nextLink") var nextLink: String? = null
	@org.codehaus.jackson.annotate.JsonProperty("@odata.deltaLink") var deltaLink: String? = null
	var error: GraphAPIError? = null
	var value: List<DeltaGraphEvent>? = null
}
