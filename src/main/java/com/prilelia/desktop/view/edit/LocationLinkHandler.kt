/*
 * Builds the map link and exposes, as container, what wrapInPlace makes of the location node and
 * the link, for the caller to place. On a click, the handler reads the text field, which is either
 * the node itself or the first text field directly inside an HBox, and opens that text through the
 * browser.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.Node
import javafx.scene.control.Hyperlink
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.layout.HBox
import org.apache.commons.lang.StringUtils

/**
 * Adds a link beside the location row that shows the entered location on a map.
 */
class LocationLinkHandler(node: Node, private val context: ViewContext, private val locationSelectedListener: LocationSelectedListener) {

    val container: HBox

    init {
        val link = Hyperlink("\uD83D\uDDFA")
        link.tooltip = Tooltip(context.bundle.getString("edit_location"))
        link.setOnAction { openMap(node) }
        container = wrapInPlace(node, link)
    }

    private fun openMap(node: Node) {
        val field = (node as? TextField) ?: (node as? HBox)?.children?.filterIsInstance<TextField>()?.firstOrNull()
        val location = field?.text
        // If no text field is found, or its text is blank, nothing opens.
        if (StringUtils.isNotBlank(location)) {
            Browser.openLocation(location)
        }
    }
}
