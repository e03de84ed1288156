/*
 * Holds attachment metadata, a file attachment with Base64 content for posting, and the Graph
 * replies and upload-session request built around them.
 */
package com.prilelia.common.exchange.json

import org.codehaus.jackson.annotate.JsonProperty

/**
 * An attachment of an event (metadata only; the bytes come from its $value).
 */
open class GraphAttachment {
	var id: String? = null
	var name: String? = null
	var contentType: String? = null
	var size: Long? = null
}

/**
 * A file attachment as it is posted, with its bytes in Base64.
 */
class GraphFileAttachment : GraphAttachment() {
	/**
	 * The JSON key starts with @, which no Kotlin name can, so both getter and setter are mapped
	 * to it by hand.
	 */
	@get:JsonProperty("@odata.type")
	@set:JsonProperty("@odata.type")
	var type: String? = null
	var contentBytes: String? = null
}

class ResultGraphAttachment : GraphAttachment() {
	/**
	 * Set when Graph refused the request instead of returning the attachment.
	 */
	var error: GraphAPIError? = null
}

class ResultGraphAttachmentsList {
	var value: List<GraphAttachment>? = null
	var error: GraphAPIError? = null
}

class GraphAttachmentItem {
	var attachmentType: String? = null
	var name: String? = null
	var size: Long? = null
}

class GraphCreateUploadSession {
	var attachmentItem: GraphAttachmentItem? = null
}

class ResultGraphCreateUploadSession {
	var uploadUrl: String? = null
	var expirationDateTime: String? = null
	var error: GraphAPIError? = null
}
