/*
 * Holds calendars and calendar groups as Graph lists them, together with the list replies that
 * carry either their value or an error.
 */
package com.prilelia.common.exchange.json

class GraphCalendar {
	var id: String? = null
	var name: String? = null
	var canEdit: Boolean? = null
}

class GraphCalendarGroup {
	var id: String? = null
	var name: String? = null
}

class ResultGraphCalendarList {
	var value: List<GraphCalendar>? = null
	var error: GraphAPIError? = null
}

class ResultGraphCalendarGroupList {
	var value: List<GraphCalendarGroup>? = null
	var error: GraphAPIError? = null
}
