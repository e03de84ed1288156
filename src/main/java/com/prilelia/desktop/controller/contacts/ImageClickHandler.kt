/*
 * Handles a single primary click on the contact image. It lets the user pick a JPEG or PNG file,
 * then stores the file's bytes and decoded image on the controller and shows the image. Double
 * clicks and other buttons are neither acted on nor consumed.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.FileChooserHelper
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.FileChooser

internal class ImageClickHandler(
    private val controller: ContactEditExchangeController,
    private val imageView: ImageView
) : EventHandler<Event> {

    override fun handle(event: Event) {
        event as MouseEvent
        if (event.clickCount == 1) {
            if (event.button == MouseButton.PRIMARY) {
                val fileChooser = FileChooserHelper().apply {
                    initialDirKey = "contactsopenimagedir"
                    title = controller.programSettings.bundle.getString("open")
                    val extensionFilters = this.fileChooser.extensionFilters
                    val imageBundleText = controller.programSettings.bundle.getString("image")
                    extensionFilters.add(
                        FileChooser.ExtensionFilter(
                            "$imageBundleText (*.jpg, *.png)",
                            "*.jpg", "*.png", "*.jpeg"
                        )
                    )
                }
                // Returns null when the user cancels, and then the current photo stays as it was.
                val file = fileChooser.showOpenDialog(null)

                if (file != null) {
                    FileInputStream(file).run {
                        controller.photoBytes = readBytes()
                        // The image is decoded from the stored bytes, not from the file again, so
                        // photo and photoBytes come from the same read.
                        controller.photo = Image(ByteArrayInputStream(controller.photoBytes))
                        controller.photoChanged = true
                        imageView.image = controller.photo
                    }
                }
                // The event is consumed even when no file was chosen, so the click does not reach
                // parent handlers.
                event.consume()
            }
            if (event.button == MouseButton.SECONDARY) {
                // Secondary clicks are not handled.
            }
        }
    }
}
