/*
 * Wraps a TextArea in a StackPane with a corner icon at the bottom right, whose press, drag and
 * release handlers all receive this pane. applyDragSize fixes a size on the text area and the pane
 * together, along only the axes enabled by changeWidth and changeHeight. When sizePersist has a
 * location, it is applied the same way once the constructor has returned.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.EventFormatter
import javafx.application.Platform
import javafx.beans.property.StringProperty
import javafx.geometry.Point2D
import javafx.geometry.Pos
import javafx.scene.control.TextArea
import javafx.scene.image.ImageView
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import kotlin.math.max

class ResizableTextArea(val textArea: TextArea,
                        val changeWidth: Boolean = false,
                        val changeHeight: Boolean = true,
                        val sizePersist: Locatable? = null) : StackPane() {

    companion object {

        /**
         * Clamps each enabled axis to at least 30 and sets min equal to max on both nodes, so
         * layout can neither stretch nor shrink them; a requested width of 12 becomes 30, while
         * 200 stays 200.
         */
        private fun applyDragSize(area: ResizableTextArea, size: Point2D) {
            if (area.changeWidth) {
                area.textArea.minWidth = max(30.0, size.x)
                area.textArea.maxWidth = area.textArea.minWidth
                area.minWidth = area.textArea.minWidth
                area.maxWidth = area.textArea.maxWidth
            }
            if (area.changeHeight) {
                area.textArea.minHeight = max(30.0, size.y)
                area.textArea.maxHeight = area.textArea.minHeight
                area.minHeight = area.textArea.minHeight
                area.maxHeight = area.textArea.maxHeight
            }
        }

    }

    /**
     * Builds the TextArea from the text; with the defaults only the height can be resized.
     */
    constructor(text: String?, sizePersist: Locatable? = null): this(TextArea(text), sizePersist = sizePersist)

    /**
     * The pointer position where the resize drag began, and the area's size at that moment.
     */
    var dragStart: Point2D? = null
    var dragEnd: Point2D? = null

    init {
        this.children += textArea

        val img = ImageView(EventFormatter.loadIcon("resizecorner.png"))
        img.isMouseTransparent = false
        setAlignment(textArea, Pos.TOP_LEFT)
        setAlignment(img, Pos.BOTTOM_RIGHT)
        children += img

        sizePersist?.location?.let { size -> Platform.runLater { applyDragSize(this, size) } }

        img.setOnMousePressed(ResizableTextAreaMouseHandler(this))
        img.setOnMouseDragged(ResizeDragHandler<MouseEvent>(this))
        img.setOnMouseReleased(ResizePersistHandler<MouseEvent>(this))

    }

    fun textProperty(): StringProperty = textArea.textProperty()

}
