/*
 * Jackson bean for a to-do task, mapped under both the Jackson 2 annotations and the older
 * codehaus Jackson ones.
 */
package com.prilelia.common.exchange.json

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

class GraphToDoTask {
	var id: String? = null
	var title: String? = null
	var importance: String? = null

	/**
	 * Written even when null under both libraries, so a cleared due date is sent as an explicit
	 * null.
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	@get:org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.ALWAYS)
	var dueDateTime: GraphDateTimeTimeZone? = null

	var status: String? = null

	/**
	 * Pins the JSON name to isReminderOn for both getter and setter under both libraries, whatever
	 * name bean rules would derive from the Kotlin accessors.
	 */
	@get:JsonProperty("isReminderOn")
	@set:JsonProperty("isReminderOn")
	@get:org.codehaus.jackson.annotate.JsonProperty(value = "isReminderOn")
	@set:org.codehaus.jackson.annotate.JsonProperty(value = "isReminderOn")
	var isReminderOn: Boolean? = null

	var reminderDateTime : GraphDateTimeTimeZone? = null
	var categories : List<String>? = null
	var body: GraphToDoTaskBody? = null
	var recurrence: GraphPatternedRecurrence? = null
	var error: GraphAPIError? = null

	var checklistItems: List<GraphCheckListItem>? = null
}
