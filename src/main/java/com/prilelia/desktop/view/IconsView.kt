/*
 * Builds a wrapping row of 16-pixel selectable icons: the fixed no-icon image first, then every
 * CachedWeblinkImage stored with systemIcon true. Views and images sit in two lists filled in
 * step, so index i in one matches index i in the other. Each click passes its own view and image
 * plus the whole view list to the callback.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.scene.layout.FlowPane

/**
 * The icons that can be given to an item: "none" first, then the stored system icons. A click
 * hands the clicked view, its image (null for none) and all views to the callback; the icon whose
 * URL equals the weblink starts selected.
 */
class IconsView(
    callback: (SelectableImageView, CachedWeblinkImage?, List<SelectableImageView>) -> Unit,
    weblink: String?
) : FlowPane(4.0, 4.0) {

    init {
        styleClass.add("icons-view")
        val views = ArrayList<SelectableImageView>()
        val images = ArrayList<CachedWeblinkImage?>()
        views.add(EventFormatter.createSelectableIcon("noicon.png", null, 16)!!)
        // The null entry pairs with the no-icon view, keeping both lists the same length and
        // order.
        images.add(null)
        // Only images whose systemIcon column matches true are offered; the result order is the
        // order shown.
        for (image in DatabaseAccess.getInstance().findWhere(CachedWeblinkImage::class.java, "systemIcon=?", true)) {
            val view = SelectableImageView(image._JavaFXImage)
            view.fitWidth = 16.0
            view.fitHeight = 16.0
            views.add(view)
            images.add(image)
        }
        for (i in views.indices) {
            val view = views[i]
            val image = images[i]
            // The no-icon view starts selected when weblink is null or empty; a weblink equal to a
            // stored icon's url selects that icon instead.
            view.isSelected = if (image == null) weblink.isNullOrEmpty() else image.url == weblink
            view.setOnMouseClicked { callback(view, image, views) }
            children.add(view)
        }
    }
}
