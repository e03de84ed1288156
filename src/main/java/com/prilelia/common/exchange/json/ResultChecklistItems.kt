/*
 * Result wrapper holding checklist items or an error; either may be null.
 */
package com.prilelia.common.exchange.json

class ResultChecklistItems {
	var value: List<GraphCheckListItem>? = null
	var error: GraphAPIError? = null
}
