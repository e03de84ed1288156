/*
 * Mirrors a Graph event for Jackson, with subclasses for delta pages and write replies, a paged
 * list reply, and the small nested objects for body, location, people and responses.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * An event of a Graph calendar, as read and written by the calendar sync.
 */
open class GraphEvent {
	var id: String? = null
	var type: String? = null
	var seriesMasterId: String? = null
	var subject: String? = null
	var body: GraphItemBody? = null
	var location: GraphLocation? = null
	var start: GraphDateTimeTimeZone? = null
	var end: GraphDateTimeTimeZone? = null
	/**
	 * Kept as the string Graph sent, with its zone held separately in the next field.
	 */
	var originalStart: String? = null
	var originalStartTimeZone: String? = null
	var recurrence: GraphPatternedRecurrence? = null
	var categories: Array<String>? = null
	var showAs: String? = null
	var sensitivity: String? = null
	var reminderMinutesBeforeStart: Int? = null
	var createdDateTime: String? = null
	var lastModifiedDateTime: String? = null
	var organizer: GraphRecipient? = null
	/**
	 * A MutableList, unlike the other collections here, so attendees can be changed in place.
	 */
	var attendees: MutableList<GraphAttendee>? = null
	var responseStatus: GraphResponseStatus? = null
	var responseRequested: Boolean? = null
	var hasAttachments: Boolean? = null
	var attachments: Array<GraphAttachment>? = null

	/**
	 * The is-prefixed Kotlin names would not map to the isAllDay and isReminderOn keys by accessor
	 * naming alone, so both accessors carry the key.
	 */
	@get:JsonProperty("isAllDay")
	@set:JsonProperty("isAllDay")
	var isAllDay: Boolean? = null

	@get:JsonProperty("isReminderOn")
	@set:JsonProperty("isReminderOn")
	var isReminderOn: Boolean? = null
}

/**
 * An entry of a delta page: an event, or the id of a removed one.
 */
class DeltaGraphEvent : GraphEvent() {
	/**
	 * Non-null marks a removed entry, which is then known only by its id.
	 */
	@JsonProperty("@removed")
	var removed: Map<String, Any?>? = null
}

/**
 * The answer to creating, changing or deleting an event; error is set when Graph refused it.
 */
class ResultGraphEvent : GraphEvent() {
	var error: GraphAPIError? = null
}

class ResultGraphEventsList {
	/**
	 * Set while more pages follow; null on the last page.
	 */
	@JsonProperty("@odata.nextLink") var nextLink: String? = null
	var error: GraphAPIError? = null
	var value: List<GraphEvent>? = null
}

class GraphItemBody {
	var contentType: String? = null
	var content: String? = null
}

class GraphLocation {
	var displayName: String? = null
}

class GraphEmailAddress {
	var name: String? = null
	var address: String? = null
}

class GraphRecipient {
	var emailAddress: GraphEmailAddress? = null
}

class GraphResponseStatus {
	var response: String? = null
	var time: String? = null
}

class GraphAttendee {
	var type: String? = null
	var status: GraphResponseStatus? = null
	var emailAddress: GraphEmailAddress? = null
}
