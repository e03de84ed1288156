/*
 * Adapts a list merge of local attendees to the attendee list of one GraphEvent and changes that
 * list in place; nothing is sent to the server here.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.GraphAttendee
import com.prilelia.common.exchange.json.GraphEmailAddress
import com.prilelia.common.exchange.json.GraphEvent
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Attendee

/**
 * Brings the attendee list of a Graph event in line with the local attendees before the upload:
 * matched by address (ignoring case), new ones added as required/optional/resource, removed ones
 * dropped. Attendees kept on both sides keep the server's response status.
 */
class EventUploadCallback(private val event: GraphEvent) : SyncCallback<Attendee, GraphAttendee> {

    /**
     * Creates an empty list and attaches it when the event has none, so that additions reach the
     * event.
     */
    private fun list(): MutableList<GraphAttendee> = event.attendees ?: mutableListOf<GraphAttendee>().also { event.attendees = it }

    /**
     * Anything other than OPTIONAL or RESOURCE, null included, is sent as required.
     */
    private fun type(attendee: Attendee): String = when (attendee.relationSubType) {
        Attendee.RelationSubType.OPTIONAL -> "optional"
        Attendee.RelationSubType.RESOURCE -> "resource"
        else -> "required"
    }

    override fun add(received: Attendee) {
        list().add(GraphAttendee().apply {
            type = type(received)
            emailAddress = GraphEmailAddress().apply {
                address = received.email
                name = received.value
            }
        })
    }

    override fun update(received: Attendee, inDb: GraphAttendee) {
        // Only attendees get their type updated; other relations, such as the organizer, stay as
        // they are on the server.
        if (received.relation == Attendee.RelationType.ATTENDEE) {
            inDb.type = type(received)
        }
    }

    override fun delete(inDb: GraphAttendee) {
        list().remove(inDb)
    }

    /**
     * A local attendee without an address matches nothing and is added. Case is ignored, so A@X
     * matches a@x.
     */
    override fun matches(received: Attendee, inDb: GraphAttendee): Boolean =
        received.email != null && received.email.equals(inDb.emailAddress?.address, ignoreCase = true)
}
