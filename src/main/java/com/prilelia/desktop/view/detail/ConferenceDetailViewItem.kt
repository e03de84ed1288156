/*
 * Renders an event's conference data as rows of a FormBuilder attached to this VBox. buildContent
 * parses the entry points from the event's JSON, clears the rows and adds a clickable header. When
 * collapsed, the header also carries one link label per entry point type; when expanded, notes,
 * status and the fields of each entry point follow as separate rows. The header handler and the
 * entry point handlers change collapsed and then call buildContent again, so each rebuild starts
 * from an empty form.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.oauth2.EventListEntry
import com.prilelia.desktop.view.custom.FormBuilder
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.ResourceBundle
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.VBox

/**
 * Shows the conference data of an event. The rows are rebuilt whenever the header is toggled or an entry point
 * link is clicked.
 */
class ConferenceDetailViewItem(val event: Event, val resources: ResourceBundle) : VBox() {

    /**
     * Starts collapsed; buildContent reads it to choose the layout, and the handlers set it before
     * each rebuild.
     */
    var collapsed = true

    val paneRows = FormBuilder(this)

    init {
        buildContent()
    }

    /**
     * Internal so the click handlers can rebuild the rows after changing collapsed.
     */
    internal fun buildContent() {
        val om = ObjectMapper()
        // A collection type is needed because a plain class argument would give Jackson no element
        // type, and the list would hold maps instead of EntryPoints.
        val receivedTaskListType = om.typeFactory
            .constructCollectionType(MutableList::class.java, EventListEntry.ConferenceData.EntryPoints::class.java)
        val points: List<EventListEntry.ConferenceData.EntryPoints>? =
            om.readValue(event.conferenceEntryPointsJson, receivedTaskListType)

        // Clearing first makes each call replace the rows instead of appending a second copy.
        paneRows.clear()

        // The header with a toggle switch - show summary info or all details.
        paneRows.addNode(HBox(
            EventFormatter.createAdjustedIcon(if (collapsed) "icons_taskexpand.png" else "taskcollapse.png", null, 32) ?: javafx.scene.image.ImageView(),
            Label(event.conferenceName ?: resources.getString("conference")).apply { styleClass.add("detailBoldHeader") }
        ).apply {
            // Clicking anywhere in the header flips between the summary and the detailed layout.
            onMouseClicked = ConferenceToggleHandler(this@ConferenceDetailViewItem)
            alignment = Pos.CENTER_LEFT

            if (collapsed) {
                // Each entry point adds an 8-pixel spacer and a label with its type; clicking that
                // label opens the URI and expands the item.
                for (entryPoints in points!!) {
                    children.add(Pane().apply { minWidth = 8.0 })
                    children.add(Label(entryPoints.entryPointType ?: "unknown").apply {
                        onMouseClicked = EntryPointLinkHandler(entryPoints, this@ConferenceDetailViewItem)
                        styleClass.add("hyperlink")
                    })
                }
            }
        })

        if (!collapsed) {
            // Notes and status get a row only when they hold non-blank text.
            if (!event.conferenceNotes.isNullOrBlank()) {
                paneRows.addRow(resources.getString("notes"), event.conferenceNotes)
            }
            if (!event.conferenceStatusCode.isNullOrBlank()) {
                paneRows.addRow(resources.getString("status"), event.conferenceStatusCode)
            }
            for (entryPoint in points!!) {
                // Show entry point if present and if there's something to show in it.
                if (entryPoint.label != null || entryPoint.entryPointType != null) {
                    // For example, a missing label with type "video" gives " (video)".
                    paneRows.addPlainLabel("${entryPoint.label ?: ""} (${entryPoint.entryPointType})")
                }

                if (entryPoint.uri != null) {
                    paneRows.addNode(Label(entryPoint.uri).apply {
                        onMouseClicked = UriLinkHandler(entryPoint)
                        styleClass.add("hyperlink")
                    }.withIcon(event.conferenceIconUri))
                }
                // Each remaining field gets its own row only when it is non-null.
                if (entryPoint.accessCode != null) {
                    paneRows.addRow(resources.getString("accesscode"), entryPoint.accessCode)
                }
                if (entryPoint.pin != null) {
                    paneRows.addRow(resources.getString("pin"), entryPoint.pin)
                }
                if (entryPoint.passcode != null) {
                    paneRows.addRow(resources.getString("passcode"), entryPoint.passcode)
                }
                if (entryPoint.password != null) {
                    paneRows.addRow(resources.getString("password"), entryPoint.password)
                }
                if (entryPoint.meetingCode != null) {
                    paneRows.addRow(resources.getString("meetingcode"), entryPoint.meetingCode)
                }
            }
        }
    }


}
